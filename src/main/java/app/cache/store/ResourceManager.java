/*
 * Keeps a name-keyed table of resource entries and stores each entry's bytes and a metadata record
 * in two record stores, which are read back at startup. The constructor opens storage, parses a
 * bundled splash list and shows the splash. continueStartup then registers if setup is needed,
 * loads every stored entry, shows the main menu and starts a background sync. The sync reads a
 * server listing line by line, updates changed entries through parseEntryLine and loadEntry, and
 * deletes stored entries the listing no longer names. The static instance gives other classes the
 * same tables and message arrays.
 */
package app.cache.store;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.MainCanvas;
import unnamed.Menu;

public final class ResourceManager
{
  private MainCanvas canvas;
  private String cldcConfig;
  private String midpProfiles;
  public boolean chineseMode;
  private String language;
  private RecordStore languageStore;
  public static ResourceManager instance;
  public SplashLoader splashLoader;
  private byte[] signKey;
  private byte[] cipherKey;
  public String sessionKey;
  private String storedVersion;
  /**
   * Stays -1 until continueStartup or the server listing sets how many entries a complete sync
   * must load.
   */
  private int expectedCount;
  /**
   * Counts only entries from non-setup listing lines that end up loaded; a sync is complete only
   * when this equals expectedCount.
   */
  private int loadedCount;
  /**
   * These arrays are indexed by position (statusMessages[1] is the success text, [2] the failure
   * text), and showSplash may replace them, so any replacement must keep the same order.
   */
  public String[] progressMessages, statusMessages, errorMessages;
  private Hashtable entries;
  /**
   * Holds the translations of the current language, filled by loadLanguage.
   */
  private Hashtable strings;
  /**
   * The key store's metadata record and the data store's byte record for one entry share the same
   * record id.
   */
  private RecordStore keyStore;
  private RecordStore dataStore;
  /**
   * Holds the stored listing name, sign key and cipher key records that initStorage reads back.
   */
  private RecordStore infoStore;
  public Hashtable variables;
  private String statusLog;
  public boolean needsSetup, ready;
  
  public ResourceManager(StylezMainMidlet midlet, MainCanvas canvas)
  {
    languageStore = null;
    cipherKey = null;
    storedVersion = "";
    expectedCount = -1;
    progressMessages = new String[]{
      "First time setup complete",
      "Registering with server ...",
      "Connect to resource server...", "Initial application patching",
      "Updating resources ...",
      "Loading resources ..."
    };
    statusMessages = new String[]{"Error: ", "done", "fail"};
    errorMessages = new String[]{"invalid serial key", "service offline", "software expired", "invalid client serial"};
    entries = new Hashtable();
    strings = new Hashtable();
    variables = new Hashtable();
    statusLog = "";
    needsSetup = false;
    ready = false;
    this.canvas = canvas;
    cldcConfig = System.getProperty("microedition.configuration");
    midpProfiles = System.getProperty("microedition.profiles");
    // Must be set before the splash list is parsed, because showSplash reaches this object through
    // the static field.
    instance = this;
    splashLoader = new SplashLoader(this.canvas);
    // True when the info store was empty or opening storage failed.
    needsSetup = initStorage();
    try
    {
      String name = "file://splashdefault.txt";
      ConnectionCloser con = openSource(name);
      // Setup-mode lines add or update entries without counting toward loadedCount, and reading
      // stops once readLine marks the closer closed.
      while(!con.closed)
        parseEntryLine(Menu.readLine(con), true);
      splashLoader.showSplash();
      con.close();
    }
    catch(Exception exception) {}
  }
  
  public final void continueStartup()
  {
    boolean ok = true;
    // Registration runs only on first setup. In that case ready is not set here but later, by a
    // complete sync.
    if(needsSetup)
      ok = register();
    if(!needsSetup)
      ready = true;
    // If setup was needed and registration failed, nothing is loaded or shown.
    if(!needsSetup || ok)
    {
      appendStatus(progressMessages[5], false);
      expectedCount = entries.size();
      CacheEntry entry;
      for(Enumeration en = entries.elements();
        en.hasMoreElements();)
      {
        entry = (CacheEntry) en.nextElement();
        // Reads each entry's bytes from the data store; only preload entries not yet cached are
        // decoded.
        loadEntry(entry, false, true, false, false);
        entry.loaded = true;
      }
      appendStatus(statusMessages[1], true);
      System.gc();
      canvas.loadImages();
      splashLoader.showMainMenu();
      try
      {
        // The server sync runs on a new thread after the menu is shown; a failure to start it is
        // ignored.
        new Thread(new StartupTask(this)).start();
      }
      catch(Exception exception1) {}
    }
  }

  public final void loadLanguage(String lang)
  {
    chineseMode = false;
    Enumeration en = entries.elements();
    // The tables are rebuilt, keyed by the running index as text ("0", "1", ...), in Hashtable
    // enumeration order.
    MainCanvas.languageNames.clear();
    MainCanvas.languageCodes.clear();
    int langCount = 0;
    CacheEntry entry;
    while(en.hasMoreElements())
      try
      {
        // type 5 entries are language packs named "code|display name"
        if((entry = (CacheEntry) en.nextElement()).type == 5)
        {
          String s = entry.name;
          int sep = s.indexOf('|');
          // For example, a name "fr|Francais" gives code "fr" and display name "Francais". A name
          // without '|' makes substring throw, and the per-entry catch skips it.
          String code = s.substring(0, sep);
          MainCanvas.languageNames.put(String.valueOf(langCount),
          s.substring(sep + 1, s.length()));
          MainCanvas.languageCodes.put(String.valueOf(langCount), code);
          langCount++;
          if(lang.equals(code))
          {
            if(lang.equals("zh"))
              chineseMode = true;
            // Translations are replaced only when a pack matches; if none does, the previous
            // strings stay.
            strings.clear();
            byte data[] = dataStore.getRecord(entry.recordId);
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            ConnectionCloser con = new ConnectionCloser();
            con.stream = bis;
            while(!con.closed)
            {
              String line = Menu.readLine(con);
              int idx = line.indexOf('=');
              // Lines without '=' are skipped, and the value keeps everything after the first '=',
              // so "a=b=c" maps "a" to "b=c".
              if(idx < 0)
                continue;
              String key = line.substring(0, idx);
              String value = line.substring(idx + 1);
              strings.put(key, new String(value.getBytes(), "UTF-8"));
            }

            con.close();
          }
        }
      }
      catch(Exception except)
      {
        except.printStackTrace();
      }
  }

  /**
   * Returns the fallback s when the key is absent or its translation is the empty string.
   */
  public final String translate(String key, String s)
  {
    if(strings.containsKey(key))
    {
      if(((String) strings.get(key)).equals(""))
        return s;
      return (String) strings.get(key);
    }
    return s;
  }
  
  /**
   * Returns true only when the server's first line has two non-empty hex fields. These become the
   * sign and cipher keys, and the cipher key's hex text is kept as sessionKey. Any exception gives
   * false, and "fail" status is logged either way on failure.
   */
  private boolean register()
  {
    boolean flag = false;
    try
    {
      String dummyKey = SplashLoader.getDummyKey();
      appendStatus(progressMessages[1], false);
      // The query carries the value from getDummyKey, the screen size and the platform properties
      // read in the constructor.
      String url = new StringBuffer("http://wap.brightline.example/index.php?m=client&c=init&client_id=YOUR_CLIENT_ID&pin=")
      .append(dummyKey).append("&screen_height=").append(MainCanvas.screenHeight)
      .append("&screen_width=").append(MainCanvas.screenWidth).append("&os=Java&midp=").append(midpProfiles)
      .append("&cldc=").append(cldcConfig).toString();
      ConnectionCloser con = openSource(url);
      String parts[];
      // the server answers "signKey:cipherKey"
      if(!con.closed && (parts = Menu.split(Menu.readLine(con), ':'))[0].length() > 0
        && parts[1].length() > 0)
      {
        signKey = Menu.hexToBytes(parts[0]);
        cipherKey = Menu.hexToBytes(parts[1]);
        sessionKey = parts[1];
        flag = true;
      }
      con.close();
    }
    catch(Exception ex)
    {
      System.out.println("register fail");
      ex.printStackTrace();
    }
    appendStatus(statusMessages[flag ? 1 : 2], true);
    return flag;
  }
  
  /**
   * reloadData picks the data-store record at entry.recordId over fetching entry.path. useCache,
   * or a preload entry not yet cached, decodes the bytes through the resource loader. Bytes and
   * metadata are written only when both writeStore and writeKey are set. Returns the decoded
   * object, or null when nothing was decoded, data was missing or any exception occurred.
   */
  private Object loadEntry(CacheEntry entry, boolean useCache, boolean reloadData,
    boolean writeStore, boolean writeKey)
  {
    Object obj = null;
    try
    {
      byte data[];
      if(reloadData)
      {
        if(entry == null) return null;
        data = dataStore.getRecord(entry.recordId);
        entry.loaded = true;
      }
      else
      {
        data = fetchBytes(entry.path);
      }
      if(data == null) return null;
      if(useCache || entry.preload && !entry.cached)
      {
        obj = splashLoader.getCache().decodeResource(entry, data);
      }
      if(writeKey && writeStore)
      {
        // A recordId of -1 marks an entry never stored, so its records are added rather than
        // overwritten.
        boolean newKey = entry.recordId == -1;
        entry.recordId = writeRecord(dataStore, entry.recordId, data,
        newKey);
        int id = entry.recordId;
        // This layout must match the read order in initStorage: name, version, type, preload,
        // suffix, recordId.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        dos.writeUTF(entry.name);
        dos.writeUTF(entry.version);
        dos.writeInt(entry.type);
        dos.writeBoolean(entry.preload);
        dos.writeUTF(entry.suffix);
        dos.writeInt(entry.recordId);
        byte keyData[] = bos.toByteArray();
        dos.close();
        bos.close();
        // The key record is added or set together with the data record so both stores keep the
        // same id, which the purge in syncWithServer deletes by.
        writeRecord(keyStore, id, keyData, newKey);
        entry.loaded = true;
      }
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
    return obj;
  }
  
  /**
   * An unknown name gives null. A cached value is returned directly; otherwise the entry is
   * decoded again from its stored record.
   */
  public final Object getResource(String key)
  {
    Object d = null;
    CacheEntry entry;
    if((entry = (CacheEntry) entries.get(key)) != null)
    {
      if(entry.cached && entry.cachedValue != null)
        d = entry.cachedValue;
      else
        d = loadEntry(entry, true, true, false, false);
    }
    return d;
  }

  /**
   * Fetches the bytes and decodes them as an image with mode 0; any failure gives null.
   */
  public final Object loadDecoded(String path)
  {
    Object obj = null;
    try
    {
      byte bytes[] = fetchBytes(path);
      obj = splashLoader.getCache().decodeImage(0, bytes);
    }
    catch(Exception ex) {}
    return obj;
  }

  /**
   * Returns a closer holding the stream and its length. A path without "://" makes substring
   * throw. Protocols other than http and file leave the stream null and the length 0.
   */
  private ConnectionCloser openSource(String path)
  throws IOException
  {
    ConnectionCloser con = new ConnectionCloser();
    InputStream istream = null;
    int idx = path.indexOf("://");
    String protocols = path.substring(0, idx);
    int len1 = 0;
    if(protocols.equals("http"))
    {
      int respCode = 0;
      HttpConnection httpConn = null;
      try
      {
        httpConn = (HttpConnection) Connector.open(path);
        respCode = httpConn.getResponseCode();
      }
      catch(Exception exception) {}
      // If Connector.open or getResponseCode throws, respCode stays 0, so the connection is closed
      // and an IOException reporting code 0 is thrown.
      if(respCode != HttpConnection.HTTP_OK || respCode == -1)
      {
        if(httpConn != null)
          httpConn.close();
        throw new IOException("HTTP response code: " + respCode);
      }
      con.conn = httpConn;
      istream = httpConn.openInputStream();
      // getLength yields -1 when the server sends no length.
      len1 = (int) httpConn.getLength();
    }
    else if(protocols.equals("file"))
    {
      // "file://" paths are read from the application's own resources
      String filename = path.substring(idx + 2);
      int i = filename.indexOf('?');
      if(i != -1)
        filename = filename.substring(0, i);
      istream = getClass().getResourceAsStream(filename);
      // A missing resource gives a null stream, so available throws a NullPointerException to the
      // caller.
      len1 = istream.available();
    }
    con.stream = istream;
    con.length = len1;
    return con;
  }
  
  /**
   * File paths go through copyFile, which returns null instead of throwing. Other paths read
   * exactly the reported length, so an unknown length (-1) makes readFully throw. The connection
   * is closed in the finally block in every case.
   */
  public final byte[] fetchBytes(String path)
  throws IOException
  {
    byte data[] = null;
    String protocol = path.substring(0, path.indexOf("://"));
    if(protocol.equals("file"))
      data = copyFile(path);
    else
    {
      ConnectionCloser con = openSource(path);
      int length = con.length;
      InputStream is;
      try
      {
        if((is = con.stream) != null)
          data = readFully(is, length);
      }
      finally
      {
        try
        {
          con.close();
        }
        catch(Exception exception) {}
      }
    }
    return data;
  }
  
  /**
   * Repeats the file branch of openSource but prints and swallows any failure, returning null.
   */
  private byte[] copyFile(String filename)
  {
    InputStream is = null;
    byte data[] = null;
    try
    {
      int i = filename.indexOf("://");
      String protocol = filename.substring(0, i);
      int len1 = 0;
      if(protocol.equals("file"))
      {
        String localName = filename.substring(i + 2);
        int q = localName.indexOf('?');
        if(q != -1)
          localName = localName.substring(0, q);
        is = getClass().getResourceAsStream(localName);
        len1 = is.available();
      }
      data = readFully(is, len1);
      is.close();
    }
    catch(Exception exception)
    {
      exception.printStackTrace();
    }
    return data;
  }
  
  /**
   * Reads exactly len bytes in chunks of at most 4096. For example, len 10000 takes at least three
   * reads (4096, 4096, 1808). An early end throws EOFException, a negative len throws IOException
   * and len 0 gives an empty array. The stream is closed in all cases.
   */
  private static byte[] readFully(InputStream stream, int len)
  throws IOException
  {
    DataInputStream dis = new DataInputStream(stream);
    try
    {
      if(len < 0)
        throw new IOException("Invalid length: " + len);
      byte buf[] = new byte[4096];
      ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(len, buf.length));
      int remaining = len;
      while(remaining > 0)
      {
        int n = dis.read(buf, 0, Math.min(remaining, buf.length));
        if(n == -1)
          throw new EOFException();
        bos.write(buf, 0, n);
        remaining -= n;
      }
      return bos.toByteArray();
    }
    finally
    {
      dis.close();
    }
  }
  
  /**
   * For a new record, adds it and returns the store-assigned id, ignoring id. Otherwise overwrites
   * id and returns it. Null data is written with length 0.
   */
  private static int writeRecord(RecordStore store, int id, byte data[], boolean newRecord)
  throws RecordStoreException
  {
    int i = data != null ? data.length : 0;
    if(newRecord)
      return store.addRecord(data, 0, i);
    store.setRecord(id, data, 0, i);
    return id;
  }
  
  /**
   * Takes up to three dot-separated integers and fills missing parts with 0, so "2.5" gives {2, 5,
   * 0}. Extra parts are ignored, and a non-numeric part throws NumberFormatException.
   */
  private static int[] parseVersion(String s)
  {
    int version[] = new int[3];
    String sa[] = Menu.split(s, '.');
    for(int i = 0; i < sa.length && i < version.length; i++)
      version[i] = Integer.parseInt(sa[i]);

    return version;
  }
  
  // true when the given version is not newer than this client's version
  private boolean isVersionCompatible(String s)
  {
    // Compares against the fixed "1.0.0" one component at a time: "1.0.0" gives true, "1.2.0"
    // gives false (minor 0 is below 2) and "0.9.5" gives true.
    int remote[] = parseVersion(s);
    int local[] = parseVersion("1.0.0");
    if(local[0] == remote[0])
    {
      if(local[1] == remote[1])
      {
        if(local[2] >= remote[2])
          return true;
        return false;
      }
      return local[1] > remote[1];
    }
    return local[0] > remote[0];
  }
  
  // line format: name:version:op:type[.suffix]:preload:path
  private void parseEntryLine(String line, boolean setupMode)
  {
    // Empty lines are ignored. A line missing a ':' makes substring throw, and the catch skips
    // that line.
    if(line.length() == 0)
      return;
    try
    {
      int idx = line.indexOf(":");
      String name = line.substring(0, idx);
      int start = idx + 1;
      idx = line.indexOf(":", start);
      String version = line.substring(start, idx);
      start = idx + 1;
      idx = line.indexOf(":", start);
      int op = Integer.parseInt(line.substring(start, idx));
      start = idx + 1;
      idx = line.indexOf(":", start);
      String typeName = line.substring(start, idx);
      String suffix;
      int dotPos;
      // "3.png" gives type 3 and suffix "png"; a dot at position 0 is not split off.
      if((dotPos = typeName.indexOf('.')) > 0)
      {
        suffix = typeName.substring(dotPos + 1);
        typeName = typeName.substring(0, dotPos);
      }
      else
        suffix = "";
      start = idx + 1;
      idx = line.indexOf(":", start);
      String preloadFlag = line.substring(start, idx);
      String path = line.substring(idx + 1, line.length());
      CacheEntry entry = (CacheEntry) entries.get(name);
      boolean newEntry = false;
      boolean equalVersion;
      // A new name starts unstored (recordId -1, not persisted). A changed version marks an
      // existing entry uncached; both cases count as changed.
      if(entry == null)
      {
        entry = new CacheEntry();
        entry.name = name;
        entry.version = version;
        entry.recordId = -1;
        entries.put(name, entry);
        equalVersion = false;
        newEntry = true;
        entry.persisted = false;
      }
      else if(!(equalVersion = entry.version.equals(version)))
      {
        newEntry = true;
        entry.version = version;
        entry.cached = false;
      }
      entry.type = Integer.parseInt(typeName);
      entry.suffix = suffix;
      entry.preload = preloadFlag.equals("1");
      entry.path = path;
      // An unchanged version reloads the bytes from the data store; otherwise they are fetched
      // from path. They are stored only when the entry is new or changed and op is 1.
      loadEntry(entry, false, equalVersion, newEntry, op == 1);
      if(setupMode || !entry.loaded)
        return;
      loadedCount++;
    }
    catch(Exception ex) {}
  }

  /**
   * Returns true when setup is needed: the info store is empty, in which case the bundled default
   * list is parsed, or any storage call failed. Each readable key record rebuilds one persisted
   * entry, and unreadable ones are skipped.
   */
  private boolean initStorage()
  {
    try
    {
      loadedCount = 0;
      keyStore = RecordStore.openRecordStore("MobeepJ2MELite.KEY", true);
      dataStore = RecordStore.openRecordStore("MobeepJ2MELite.DAT", true);
      RecordEnumeration enu = keyStore.enumerateRecords(null, null, false);
      int i;
      while(enu.hasNextElement())
      {
        i = enu.nextRecordId();
        try
        {
          ByteArrayInputStream bis = new ByteArrayInputStream(keyStore.getRecord(i));
          DataInputStream dis = new DataInputStream(bis);
          CacheEntry entry = new CacheEntry();
          entry.persisted = true;
          entry.name = dis.readUTF();
          entry.version = dis.readUTF();
          entry.type = dis.readInt();
          entry.preload = dis.readBoolean();
          entry.suffix = dis.readUTF();
          entry.recordId = dis.readInt();
          entries.put(entry.name, entry);
          dis.close();
          bis.close();
        }
        catch(Exception ex) { }
      }
      infoStore = RecordStore.openRecordStore("MobeepJ2MELite.INF", true);
      if(infoStore.getNumRecords() == 0)
      {
        String name = "file://default.txt";
        ConnectionCloser con = openSource(name);
        while(!con.closed)
          parseEntryLine(Menu.readLine(con), true);
        con.close();
        appendStatus(progressMessages[0], true);
        return true;
      }
      // Info records are read only when more than one exists: 1 is the listing name, 2 the sign
      // key and 3 the cipher key.
      if(infoStore.getNumRecords() > 1)
      {
        byte data[];
        if((data = infoStore.getRecord(1)).length > 0)
          storedVersion = new String(data);
        signKey = infoStore.getRecord(2);
        cipherKey = infoStore.getRecord(3);
        sessionKey = Menu.bytesToHex(cipherKey);
      }
      return false;
    }
    catch(Exception exception)
    {
      return true;
    }
  }
  
  /**
   * Returns the code stored in record 1 of the language store. If that fails, the store is created
   * holding "en" and "en" is returned; if creating it also fails, the field's previous value
   * (initially null) is returned.
   */
  public final String readLanguage()
  {
    try
    {
      languageStore = RecordStore.openRecordStore("Language", false);
      language = new String(languageStore.getRecord(1));
      languageStore.closeRecordStore();
    }
    catch(Exception exception)
    {
      try
      {
        languageStore = RecordStore.openRecordStore("Language", true);
        language = "en";
        byte bytes[] = language.getBytes();
        languageStore.addRecord(bytes, 0, bytes.length);
        languageStore.closeRecordStore();
      }
      catch(Exception exception1) {}
    }
    return language;
  }
  
  /**
   * Returns true when the listing was processed, even with a count mismatch, or when the stored
   * listing is already current. Returns false on rejection or any exception. Only non-empty lines
   * not starting with '#' are numbered, from 0.
   */
  boolean syncWithServer()
  {
    try
    {
      String name = "";
      appendStatus(progressMessages[2], false);
      String url = new StringBuffer("http://wap.brightline.example/?m=client&client_id=YOUR_CLIENT_ID&v=1.0.0&l=")
      .append(language).toString();
      ConnectionCloser con = openSource(url);
      appendStatus(statusMessages[1], true);
      int lineCount = 0;
      while(!con.closed)
      {
        String data = Menu.readLine(con);
        if(data.length() > 0 && data.charAt(0) != '#')
        {
          switch(lineCount)
          {
            case 0:
              if(!"MobeepJ2MELite".equals(data))
              {
                appendStatus(new StringBuffer(String.valueOf(statusMessages[0]))
                .append(errorMessages[0]).toString(), true);
                con.close();
                return false;
              }
              break;
            case 1:
              // Status 0 continues. A positive code ends the sync with the matching error message,
              // or with the number itself when it lies beyond the table: 1 gives errorMessages[1],
              // 7 gives "7".
              int id = Integer.parseInt(data);
              if(id > 0)
              {
                appendStatus(new StringBuffer(String.valueOf(statusMessages[0]))
                .append(id < errorMessages.length ? errorMessages[id] : String.valueOf(id)).toString(), true);
                con.close();
                return false;
              }
              break;
            case 2:
              int idx = data.indexOf(':');
              // The text before ':' is the required version. An incompatible one shows the upgrade
              // dialog, but the sync continues.
              if(idx > 0 && !isVersionCompatible(data.substring(0, idx)))
              {
                appendStatus(progressMessages[3], true);
                MainCanvas.instance.showDialog(translate("ChangeVersion",
                "Brightline requires upgrade to continue."), false);
                MainCanvas.instance.dialogVisible = true;
              }
              break;
            case 3:
              // "name:count" names the listing and gives the number of entries a complete sync
              // must load. A name equal to the stored one ends the sync early with true.
              int p = data.indexOf(':');
              if(p > 0)
              {
                name = data.substring(0, p);
                expectedCount = Integer.parseInt(data.substring(p + 1));
              }
              if(storedVersion.equals(name))
              {
                con.close();
                return true;
              }
              // The first sync after registration adds the info records that initStorage reads
              // back.
              if(storedVersion.equals(""))
              {
                writeRecord(infoStore, 1, storedVersion.getBytes(), true);
                writeRecord(infoStore, 2, signKey, true);
                writeRecord(infoStore, 3, cipherKey, true);
              }
              appendStatus(progressMessages[4], false);
              break;
            default:
              // All later lines are entry lines, parsed in non-setup mode so they count toward
              // loadedCount.
              parseEntryLine(data, false);
              break;
          }
          lineCount++;
        }
      }
      try
      {
        con.close();
      }
      catch(ArrayIndexOutOfBoundsException aioobe) {}
      // Only a complete sync stores the new listing name, purges stale entries and sets ready.
      // Otherwise "fail" is logged and the stored name is kept, so the next sync processes the
      // listing again.
      if(loadedCount == expectedCount)
      {
        writeRecord(infoStore, 1, name.getBytes(), false);
        storedVersion = name;
        CacheEntry entry;
        // drop stored entries that the server no longer lists
        for(Enumeration en = entries.elements(); en.hasMoreElements();)
          if(!(entry = (CacheEntry) en.nextElement()).loaded && entry.persisted)
          {
            dataStore.deleteRecord(entry.recordId);
            keyStore.deleteRecord(entry.recordId);
            entries.remove(entry.name);
          }

        ready = true;
      }
      else
      {
        appendStatus(statusMessages[2], true);
      }
      System.gc();
      return true;
    }
    catch(Exception exception) {}
    return false;
  }
  
  /**
   * For example, appending progressMessages[5] without a newline and then "done" with one gives
   * the single line "Loading resources ...done".
   */
  private void appendStatus(String s, boolean newLine)
  {
    statusLog = new StringBuffer(String.valueOf(statusLog)).append(s).toString();
    if(newLine)
      statusLog = new StringBuffer(String.valueOf(statusLog)).append("\n").toString();
  }
}
