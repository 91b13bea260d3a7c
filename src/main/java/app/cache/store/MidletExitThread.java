/*
 * Thread that acts on the mode code given at construction. Only code 903 destroys the midlet; any
 * other code does nothing, and exceptions are ignored.
 */
package app.cache.store;

final class MidletExitThread
extends Thread
{
  private int code;
  private StylezMainMidlet midlet;
  
  MidletExitThread(StylezMainMidlet main, int mode)
  {
    midlet = main;
    code = mode;
  }
  
  public final void run()
  {
    try
    {
      switch(code)
      {
        case 903:
          midlet.notifyDestroyed();
          break;
        default:
          break;
      }
    }
    catch(Exception exception) {}
  }
}
