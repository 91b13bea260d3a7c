/*
 * Shows an exclusive choice list of the languages held in MainCanvas, with the one saved in the
 * "Language" record store preselected. show must run before commandAction, because it opens the
 * store and records the current language that commandAction compares against and writes back. On
 * OK, a changed choice is loaded into ResourceManager, the canvas strings are reloaded and the new
 * code is written to record 1. After either command the store is closed, the form is emptied and
 * the full-screen canvas returns with the main menu and screenState 2.
 */
package unnamed;

import app.cache.store.ResourceManager;
import app.cache.store.StylezMainMidlet;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

// Form-based language picker; this persists the selected language and applies it through the main canvas.
public final class LanguageForm
  implements CommandListener
{
  private Display display = StylezMainMidlet.display;
  private Form form = new Form("");
  private ChoiceGroup languageChoice = new ChoiceGroup(ResourceManager.instance.translate("LANGTEXT", "Language"), Choice.EXCLUSIVE);
  private Command exitCommand = new Command(ResourceManager.instance.translate("EXIT", "Exit"), Command.EXIT, 1);
  private Command okCommand = new Command(ResourceManager.instance.translate("OK", "OK"), Command.SCREEN, 2);
  private RecordStore store;
  private String savedLanguage;
  private int selectedIndex;
  private String currentLanguage;
  private static String chosenLanguage = null;
  
  public LanguageForm()
  {
    form.addCommand(exitCommand);
    form.addCommand(okCommand);
    form.setCommandListener(this);
  }

  public final void show()
  {
    try
    {
      // The store is opened with create set to false, so it must already exist with record 1;
      // otherwise the form is not shown, and a store that did open is closed again.
      store = RecordStore.openRecordStore("Language", false);
      savedLanguage = new String(store.getRecord(1));
      
      for( int i = 0; i < MainCanvas.languageNames.size(); i++)
      {
    	  // Names and codes are both keyed by the index as a decimal string, so choice position i
    	  // maps back to code i. If no code matches the saved one, selectedIndex keeps its earlier
    	  // value, which is 0 the first time.
    	  if( MainCanvas.languageCodes.get(String.valueOf(i)).equals(savedLanguage) )
    	  {
    		  selectedIndex = this.languageChoice.append( (String) MainCanvas.languageNames.get(String.valueOf(i)), null );
    	  }
    	  else
    	  {
    		  this.languageChoice.append( (String) MainCanvas.languageNames.get(String.valueOf(i)), null );
    	  }
    	  
      }
      
      currentLanguage = savedLanguage;
      this.languageChoice.setSelectedIndex(this.selectedIndex, true);
      
      form.append(this.languageChoice);
      display.setCurrent(form);
      
    }
    catch (Exception e)
    {
      try
      {
        store.closeRecordStore();
      }
      catch (Exception closeFailed) {}
    }
  }
  
  public final void commandAction(Command c, Displayable displayable)
  {
    try
    {     
      if ( c == okCommand )
      {
    	  // The group is exclusive, so only the selected entry's code is left in chosenLanguage.
    	  for( int i = 0; i < this.languageChoice.size(); i++ )
    	  {
    		  if( this.languageChoice.isSelected(i) )
    		  {
    			  chosenLanguage = (String)MainCanvas.languageCodes.get(String.valueOf(i));
    		  }
    	  }
    	  if (!currentLanguage.equals(chosenLanguage))
          {
            ResourceManager.instance.loadLanguage(chosenLanguage);
            MainCanvas.instance.loadStrings();
            byte[] rawLang = chosenLanguage.getBytes();
            store.setRecord(1, rawLang, 0, rawLang.length);
            
          }
      }
      // Clearing the form and the choice group lets the next show append a fresh list without
      // duplicating entries.
      store.closeRecordStore();
      form.deleteAll();
      this.languageChoice.deleteAll();
      MainCanvas.screenState = 2;
      MainCanvas.instance.openMainMenu(false);
      
      StylezMainMidlet.canvas.setFullScreenMode(true);
      StylezMainMidlet.display.setCurrent(StylezMainMidlet.canvas);
    }
    catch (Exception e) {}
  }
}
