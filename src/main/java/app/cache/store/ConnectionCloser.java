package app.cache.store;

import java.io.InputStream;

import javax.microedition.io.HttpConnection;

public final class ConnectionCloser {

  public boolean closed = false;
  public InputStream stream;
  public HttpConnection conn;
  public int responseCode;
  public int length;


  /**
   * Closes the stream before the connection; a failure is rethrown unchecked and skips closing the
   * connection.
   */
  public final void close() {
    try {
      if (stream != null)
        stream.close();
      if (conn != null)
        conn.close();
    }
    catch (Throwable t) {
      throw rethrow(t);
    }
  }

  // passes the caught exception on unchanged without declaring it
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The unchecked cast lets a checked exception pass without a throws clause; no
    // RuntimeException is ever returned.
    throw (T) thrown;
  }
}

/*---   E n d   o f   S o u r c e   ---*/
