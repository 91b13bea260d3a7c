/*
 * Turns raw resource bytes into images, sprite sheets or trees of DataNode objects read from a
 * small text format. decodeResource picks the decoder by entry type; text data goes through
 * parseAll, which repeatedly reads a token with readToken and hands it to the recursive
 * parseBlock. Parsing state (current line, end-of-input flag, pushed-back brace and the scratch
 * key/value pair) lives in fields shared by every parse call, so one loader should run one parse
 * at a time. Top-level nodes are kept in a name-keyed table that outlives each call and can be
 * fetched with getResource.
 */
package app.cache.store;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import unnamed.DataNode;
import unnamed.ImageRef;
import unnamed.LazyData;
import unnamed.Menu;
import unnamed.SpriteSheet;
import unnamed.StringPair;

public class ResourceLoader {
	
	/**
	 * Scratch output of parseKeyValue, overwritten on every key/value line.
	 */
	private StringPair pair;
  /**
   * Current token, shared between parseBlock frames so a nested block can hand an unconsumed token
   * back to its caller.
   */
  private String line;
  private boolean eof;
  /**
   * A brace held back by readToken to be returned as the next token; 0 means nothing is held.
   */
  private char pushback;
  /**
   * Top-level nodes from every parse so far, keyed by node name; a later node with the same name
   * replaces the earlier one.
   */
  private Hashtable resources;
  
  public static ResourceLoader instance;
  
	public ResourceLoader() {
		this.pair = new StringPair();
		this.eof = false;
		this.pushback = 0;
		
		this.resources = new Hashtable();
		// The static field always points at the most recently constructed loader.
		instance = this;
	}

	public DataNode getResource(String name) {
    return (DataNode) this.resources.get(name);
  }
	
	/**
	 * Types: 0 image, 4 sprite sheet, 2 data definitions; 3 and unknown types give null. Preloaded
	 * entries store the result even when it is null.
	 */
	public Object decodeResource(CacheEntry ent, byte[] bytes) {
		Object s = null;
		switch (ent.type) {
			case 0: // image
				s = Image.createImage(bytes, 0, bytes.length);
				break;
			case 4: // sprite sheet, suffix "rows.columns"
				int idx  = -1;
				// Suffix "1.3" gives 1 row of 3 tiles; with no '.' after the first char no sheet
				// is made.
				if ((idx = ent.suffix.indexOf('.')) > 0) {
					// A non-numeric part makes Integer.parseInt throw NumberFormatException, which
					// leaves this method undecoded.
					int f = Integer.parseInt(ent.suffix.substring(0, idx));
					int q = Integer.parseInt(ent.suffix.substring(idx + 1));
					s = new SpriteSheet(bytes, f, q);
				}
				break;
			case 2: // data definitions
				s = this.parseAll(bytes, ent, null);
				break;
			case 3:
				break;
			default:
				Object curr = null;
				switch (ent.type) {
					case 0:
						curr = Image.createImage(bytes, 0, bytes.length);
						if (ent.preload) {
							ent.cached = true;
							ent.cachedValue = curr;
						}
						break;
					case 1:
						curr = new Placeholder();
						if (ent.preload) {
							ent.cached = true;
							ent.cachedValue = curr;
						}
						break;
						
				}
				s = curr;
		}
		
		if (ent.preload) {
			ent.cached = true;
			ent.cachedValue = s;
		}
		return s;
	}

	public Object decodeImage(int offset, byte[] bytes) {
		Image s = Image.createImage(bytes, 0, bytes.length);
		return s;
	}
	
	public Hashtable parseAll(byte[] bytes, CacheEntry ent, Hashtable flash) {
    Hashtable parsed = new Hashtable();
    try {
      ByteArrayInputStream bs = new ByteArrayInputStream(bytes);
      InputStreamReader reader = new InputStreamReader(bs, "UTF-8");
      
      // Resetting here keeps an end-of-input flag or held brace from an earlier parse from cutting
      // this one short.
      this.eof = false;
      this.pushback = 0;
      while (!this.eof) {
        this.line = readToken(reader);
        // A stray top-level '}' makes parseBlock return at once, and the next loop pass simply
        // reads past it.
        this.parseBlock(ent, null, reader, parsed, false);
      }
      
      reader.close();
      bs.close();
    }
    catch (Exception e) {
    }
    
    return parsed;
  }
	
	private boolean parseBlock(CacheEntry ent, DataNode parent, InputStreamReader reader, Hashtable parsed, boolean flash) throws IOException {
		outer:
		while (true) {
      // A last line read with end of input is still handled; the loop returns on '}' or once input
      // is used up.
      if (eof && this.line.length() == 0) {
        return false;
      }
      
      if (this.line.length() > 0) {
      switch (this.line.charAt(0)) {
      case '}':
        return false;
      case '$':
        DataNode d = parent;
        this.parseKeyValue(this.line, this.pair);
        if (this.pair.name.equals("$data")) {
          DataNode n = (this.pair.value != null && this.pair.value.length() > 0 && this.pair.value.charAt(0) == '@')
              ? DataNode.parse(this.pair.value.substring(1 /* @ */), true)
              : DataNode.parse(this.pair.value, false);
          // Nested nodes only become children of their parent, while top-level ones go into both
          // the shared table and this call's result.
          if (d != null) d.addChild(n);
          else {
            this.resources.put(n.getName(), n);
            parsed.put(n.getName(), n);
          }
          d = n;
          
          // attributes and nested blocks of the new node
          this.line = this.readToken(reader).trim();
          while (true) {
            boolean done;
            if (this.eof && this.line.length() <= 0) {
              done = false;
            }
            else if (this.line.length() <= 0) {
              this.line = this.readToken(reader).trim();
              continue;
            }
            else {
            // On '}' or '$' the token is left in place for the outer loop: '}' then closes this
            // block and '$' starts a sibling node.
            switch (this.line.charAt(0)) {
              case '}':
              case '$':
                done = true;
                break;
              case '{':
                // The recursive call returns false on its closing '}', so this loop breaks and the
                // code below reads past that brace.
                done = this.parseBlock(ent, d, reader, parsed, flash);
                break;
              case '.':
                done = false;
                this.parseKeyValue(this.line, this.pair);
                if (d instanceof DataNode) {
                  DataNode data = d;
                  if (this.pair.name.equals(".ref")) {
                    data.setLinkPath(this.pair.value);
                  }
                  else
                    if (this.pair.name.equals(".str")) {
                      // Keeps the text between the first and last quote, so .str = "Hi" sets tag
                      // to Hi.
                      data.tag = this.pair.value.substring(this.pair.value.indexOf('"') + 1 /* " */, this.pair.value.lastIndexOf('"') /* " */);
                    }
                    else
                      if (this.pair.name.equals(".image")) {
                        String[] tok = Menu.split(this.pair.value, ',');
                        // One token is a plain image name, three are a name and two integers; any
                        // other count leaves imageRef unchanged.
                        if (tok.length == 1) {
                          data.imageRef = new ImageRef(this.pair.value);
                        }
                        else if (tok.length == 3) {
                          data.imageRef = new ImageRef(tok[0], Integer.parseInt(tok[1]), Integer.parseInt(tok[2]));
                        }
                      }
                      else 
                        if (this.pair.name.equals(".int")) {
                          data.values = ResourceLoader.parseIntList(this.pair.value);
                        }
                        else 
                          if (this.pair.name.equals(".show")) {
                            String shows = this.pair.value.substring(this.pair.value.indexOf('"') + 1 /* " */, this.pair.value.lastIndexOf('"') /* " */);
                          }
                          else if (this.pair.name.equals(".link")) {
                            LazyData ld = new LazyData();
                            int comma = this.pair.value.indexOf(',');
                            this.pair.value.substring(0, comma).trim();
                            ld.path = this.pair.value.substring(comma + 1).trim();
                          }
                            else done = flash;
                }
                if (flash && done) break;
                this.line = this.readToken(reader).trim(); 
                continue;
              default:
                this.line = this.readToken(reader).trim(); 
                continue;
            }
            }
            // when done, the current line is handled by the outer loop
            if (!done) break;
            continue outer;
          }
        }
      // Reached after a $data node ends too, so the token that ended it is skipped before the loop
      // goes on.
      default:
        line = this.readToken(reader).trim(); 
      }
      }
      else {
        this.line = this.readToken(reader).trim(); 
      }
    }
	}
	
	/**
	 * Returns one token per call, ending at a newline, an unquoted ';' (dropped) or an unquoted
	 * brace. The brace is held back and returned alone on the next call, so "$data=x{" gives
	 * "$data=x" and then "{".
	 */
	private String readToken(InputStreamReader reader) throws IOException {
    StringBuffer sb = new StringBuffer();
    if (this.pushback != 0) {
      sb.append(this.pushback);
      this.pushback = 0;
    }
    else {
      boolean eot = false;
      int c = 0;
      boolean quoted = false;
      int quoteImpact = 0;
      boolean firstQ = true;
      boolean willSkipQ = false;
      // Inside quotes, braces and ';' are ordinary characters.
      while (!eot && (c = reader.read()) != -1 && c != '\n') {
        if (!quoted && (c == '{' || c == '}')) {
          eot = true;
          this.pushback = (char)c;
        }
        if (!quoted && c == ';') {
          eot = true;
        }
        if (c != '\r' && !eot) {
          if (c == '"') {
            quoted = !quoted;
            if (firstQ) {
              firstQ = false;
            }
            else if (++quoteImpact == 2) {
              quoteImpact = 0;
              willSkipQ = true;
            }
            else {
              willSkipQ = false;
            }
          } 
          else {
            quoteImpact = 0;
            willSkipQ = false;
          }
          if (!willSkipQ) {
            sb.append((char)c);
          }
        }
      }
      // Calls that return a held brace skip this, so eof keeps its earlier value.
      this.eof = c == -1;
    }
    return sb.toString();
  }
  
	/**
	 * Splits at the first '='; ".int = 1, 0x1F" gives name ".int" and value "1, 0x1F". Without '='
	 * the whole trimmed line is the name and the value is null.
	 */
	private static void parseKeyValue(String line, StringPair output) {
    int equal = 0;
    String name = null;
    String value = null;
    if ((equal = line.indexOf('=')) == -1) {
      name = line;
      equal = line.length();
    }
    else {
      name = line.substring(0, equal);
      value = line.substring(equal + 1, line.length()).trim();
    }
    
    output.name = name.trim();
    output.value = value;
  }
	
	private static int[] parseIntList(String s) {
    String[] tok = Menu.split(s, ',');
    int[] values = new int[tok.length];
    for (int i = 0; i < tok.length; ++i) {
      String value = tok[i].trim();
      int radix = 10;
      // Any item containing "0x" is read as hex from after that marker, so "1, 0x1F" gives {1,
      // 31}.
      if (value.indexOf("0x") >= 0) {
        value = value.substring(value.indexOf("0x") + 2 /* hex */);
        radix = 16;
      }
      try {
        values[i] = Integer.parseInt(value, radix);
      }
      catch (NumberFormatException e) {
      }
    }
    return values;
  }
	
	
}
