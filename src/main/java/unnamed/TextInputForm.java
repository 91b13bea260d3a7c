/*
 * Shows a 25-character text field for editing the value of one StringPair. Done copies the text
 * into field.value and, like Cancel, switches the display back to the main canvas's app model.
 */
package unnamed;

import app.cache.store.StylezMainMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Form that edits one StringPair's value as text; Cancel and Done both return to the main menu.
 */
public final class TextInputForm extends Form implements CommandListener {
    StylezMainMidlet midlet;
    private Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
    private Command doneCommand = new Command("Done", Command.OK, 1);
    TextField input;
    StringPair field;

    public TextInputForm(String inputText, StylezMainMidlet midlet) {
        super(inputText);
        this.midlet = midlet;
        this.setCommandListener(this);
        // Any change to the field is routed as the Done command, so an edit stores the value and
        // leaves the form without Done being pressed.
        this.setItemStateListener(new ItemChangeHandler(this, this.doneCommand, this));
        this.addCommand(this.cancelCommand);
        this.addCommand(this.doneCommand);
        // The field accepts at most 25 characters.
        this.input = new TextField("", "", 25, TextField.ANY);
        this.append(this.input);
    }

    public final void commandAction(Command c, Displayable s) {
        if (c == this.cancelCommand) {
            Display.getDisplay(this.midlet).setCurrent(MainCanvas.instance.appModel);
        } else if (c == this.doneCommand) {
            // field must be assigned before Done runs, since its value is written directly.
            this.field.value = this.input.getString();
            Display.getDisplay(this.midlet).setCurrent(MainCanvas.instance.appModel);
        }
    }
}
