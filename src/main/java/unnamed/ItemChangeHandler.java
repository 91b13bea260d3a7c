/*
 * Turns an item change into a command: itemStateChanged queues this object with callSerially on
 * the form's display, and run then calls the form's commandAction with the stored command.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

final class ItemChangeHandler implements Runnable, ItemStateListener {
    private Command command;
    private TextInputForm form;

    ItemChangeHandler(TextInputForm owner, Command command, TextInputForm form) {
        this.command = command;
        this.form = form;
    }

    public final void run() {
        this.form.commandAction(this.command, this.form);
    }

    public final void itemStateChanged(Item item) {
        Display.getDisplay(this.form.midlet).callSerially(this);
    }
}
