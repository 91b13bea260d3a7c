/*
 * Runs the server sync, then shows the main menu again and requests garbage collection.
 */
package app.cache.store;

final class StartupTask
implements Runnable
{
  private ResourceManager owner;
  
  StartupTask(ResourceManager manager)
  {
    owner = manager;
  }
  
  public final void run()
  {
    owner.syncWithServer();
    owner.splashLoader.showMainMenuSafe();
    System.gc();
  }
}
