package app.cache.store;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.AppModel;
import unnamed.MainCanvas;

public class StylezMainMidlet extends MIDlet {

  public static StylezMainMidlet instance;
  public static Display display;
  private AppModel appModel;

  public static MainCanvas canvas;

  public StylezMainMidlet() {
    // Static fields are set in the constructor so other classes can reach the MIDlet, display and
    // canvas before startApp runs.
    instance = this;

    display = Display.getDisplay(this);
    canvas = new MainCanvas(this);
    // The model is built after the canvas, so the canvas constructor must not call getModel.
    appModel = new AppModel(this);


  }

  public final AppModel getModel() {
    return this.appModel;
  }



  protected void startApp() {
    Display.getDisplay(this).setCurrent(canvas);
  }

  protected void pauseApp() {
  }
  
/**
 *
 * @param unconditional If <code>true</code>, then the MIDlet has
 * to be unconditionally destroyed and all of its resources has to be
 * released. If <code>false</code>, then the MIDlet may throw
 * MIDletStateChangeException to indicate it does not want to be
 * destroyed at this time.
 *
 * @exception MIDletStateChangeException Thrown if the MIDlet wishes
 * to continue to execute (Not enter the Destroyed state).
 * This exception is ignored if unconditional is equal to true.
 */
  public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    // Exit is handed to a separate thread only on forced destroy; otherwise the MIDlet refuses to
    // be destroyed.
    if (unconditional)
      new MidletExitThread(this, 903).start();
    else
      throw new MIDletStateChangeException();
  }
  
}

/*---   E n d   o f   S o u r c e   ---*/
