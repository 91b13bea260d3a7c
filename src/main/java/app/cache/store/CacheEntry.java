package app.cache.store;

/**
 * One resource entry: its name, version, type and where its bytes come from and are stored.
 */
public final class CacheEntry
{
  /**
   * All fields are public and set directly by their users; this class has no logic.
   */
  public String name;
  public String version;
  public int type;
  public String suffix;
  public boolean preload;
  public String path;
  public int recordId;
  public boolean persisted;
  public boolean loaded;
  public boolean cached;
  public Object cachedValue;
  public boolean signed;
  public boolean persistent;
}
