/*
 * Builds the splash and main menu screens from cached resource data, and owns the ResourceLoader
 * that ResourceManager decodes entries through. showSplash takes message overrides and the splash
 * image from the "dSplash" resource. showMainMenu copies host variables and parses the main menu
 * screen.
 */
package app.cache.store;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import unnamed.DataNode;
import unnamed.LazyData;
import unnamed.MainCanvas;
import unnamed.Menu;

public final class SplashLoader
{
  public ResourceLoader cache;
  private MainCanvas host;

  static
  {
    String defaultSubscribeValues[] =
    {
      ".closeApp", ".canTel", ".canHTTP"
    };
  }
  
  public SplashLoader(MainCanvas main)
  {
    host = main;
    cache = new ResourceLoader();
  }
  
  public final ResourceLoader getCache()
  {
    return cache;
  }
  
  /**
   * Requires "dSplash" to decode to a Hashtable holding a "Splash" node; if either is missing, an
   * exception is thrown. The optional override nodes split comma-separated text into message
   * arrays, replacing ResourceManager's defaults by position.
   */
  public final void showSplash()
  {
    Hashtable dataNode = (Hashtable) ResourceManager.
    instance.getResource("dSplash");
    DataNode defsNode = (DataNode) dataNode.get(".ec");
    if(defsNode != null)
      ResourceManager.instance.errorMessages = Menu.split(defsNode.tag, ',');
    defsNode = (DataNode) dataNode.get(".mc");
    if(defsNode != null)
      ResourceManager.instance.progressMessages = Menu.split(defsNode.tag, ',');
    defsNode = (DataNode) dataNode.get(".ps");
    if(defsNode != null)
      ResourceManager.instance.statusMessages = Menu.split(defsNode.tag, ',');
    defsNode = (DataNode) dataNode.get("Splash");
    DataNode content = defsNode.getChild(".content").resolve();
    DataNode bgNode = content.getChild(".bg").resolve();
    Image image = bgNode.getImage();
    content.getChild(".lb").resolve();
    host.setSplashImage(image);
    MainCanvas.screenState = 1;
  }
  
  /**
   * Each child of ".varHosts" becomes a name-to-tag variable before the menu is parsed.
   * screenState 2 is set only after parsing succeeds.
   */
  public final void showMainMenu()
  {
    DataNode defsNode = cache.getResource(".varHosts");
    if(defsNode != null)
    {
      for(int i = 0; i < defsNode.childCount(); i++)
      {
        DataNode child = defsNode.getChildAt(i);
        ResourceManager.instance.variables.put(child.getName(), child.tag);
      }

    }
    LazyData dataPrefetch = new LazyData();
    dataPrefetch.path = "Main Menu";
    host.parseScreen(dataPrefetch.getData());
    MainCanvas.screenState = 2;
  }
  
  /**
   * Shows the main menu screen rather than parsing it, and any exception is swallowed.
   */
  public final void showMainMenuSafe()
  {
    try
    {
      LazyData dataPrefetch = new LazyData();
      dataPrefetch.path = "Main Menu";
      DataNode mainMenu = dataPrefetch.getData();
      host.showScreen(mainMenu);
    }
    catch(Exception except)
    {
      return;
    }
  }
  
  public static String getDummyKey()
  {
    return "blablabla";
  }
}
