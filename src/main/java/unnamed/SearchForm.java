/*
 * Collects a search keyword in one text field of up to 30 characters and hands it to MainCanvas.
 * Submit starts the search and sets screenState to 6. Back reopens the main menu with screenState
 * 2. After either command the form is emptied and both commands are removed, so show can rebuild
 * it the next time it is called.
 */
package unnamed;

import app.cache.store.ResourceManager;
import app.cache.store.StylezMainMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

// Form-based keyword entry screen for searches.
public final class SearchForm implements CommandListener
{
	private Display display;
	private Form form = new Form(ResourceManager.instance.translate("SEARCH","Search"));
	private Command submitCommand;
	private Command backCommand;
	private TextField searchField;

	public SearchForm()
	{
		this.submitCommand = new Command(ResourceManager.instance.translate("sumbit","Sumbit"), Command.SCREEN, 1);
		this.backCommand = new Command(ResourceManager.instance.translate("BACK","Back"), Command.BACK, 1);
		this.searchField = new TextField(new StringBuffer(String.valueOf(ResourceManager.instance.translate("SEARCH","Search"))).append(" :").toString(),"", 30, TextField.ANY);
		this.display = StylezMainMidlet.display;
	}

	public final void show()
	{
		this.form.addCommand(this.backCommand);
		this.form.addCommand(this.submitCommand);
		this.form.append(this.searchField);
		this.form.setCommandListener(this);
		this.display.setCurrent(this.form);
	}

	public final void commandAction(Command command, Displayable s)
	{
		// searchShown is set false after showSearchResult returns, and the result screen's paint
		// draws its rows only while that flag is true.
		if (command == this.submitCommand) {
			String searchKeyword = this.searchField.getString();
			MainCanvas.instance.showSearchResult(searchKeyword);
			MainCanvas.screenState = 6;
			MainCanvas.instance.searchShown = false;
		}
		if (command == this.backCommand) {
			StylezMainMidlet.canvas.openMainMenu(false);
			MainCanvas.screenState = 2;
			StylezMainMidlet.display.setCurrent(StylezMainMidlet.canvas);
		}
		this.form.deleteAll();
		this.form.removeCommand(this.backCommand);
		this.form.removeCommand(this.submitCommand);		
	}
}
