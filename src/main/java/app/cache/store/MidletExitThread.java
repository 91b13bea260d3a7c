package app.cache.store;

final class MidletExitThread
extends Thread
{
  private int code;
  private StylezMainMidlet midlet;
  
  private MidletExitThread(StylezMainMidlet main, int mode, byte b)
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
  
  MidletExitThread(StylezMainMidlet main, int mode)
  {
    this(main, mode, (byte) 0);
  }
}
