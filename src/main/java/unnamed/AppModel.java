/*
 * Loads a page by address, turns it into word-wrapped text lines plus an ItemGroup of input
 * fields, and paints them under a title bar, with soft-key labels in a bottom bar. open resets
 * lines and group, fetches the bytes through ResourceManager and hands the text to parsePage.
 * parsePage collects the title and the fields and passes the tag-free text to wrap. paint reads
 * lines and group afresh on every call. keyPressed moves group.index, hands the selected
 * StringPair to a TextInputForm, returns to MainCanvas on key -7, or on -6, only when
 * downloadable, passes downloadUrl to platformRequest and ends the MIDlet.
 */
package unnamed;

import app.cache.store.ResourceManager;
import app.cache.store.StylezMainMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Shows one plain HTML page: its text wrapped to the screen, and its input fields as an ItemGroup
 * whose selected field is edited in a TextInputForm.
 */
public final class AppModel extends Canvas {
	StylezMainMidlet midlet;
	String url;
	String downloadUrl;
	boolean downloadable;
	Vector lines = new Vector();
	/**
	 * Replaced by a fresh group on every open, so fields and the selection never carry over from
	 * an earlier page.
	 */
	ItemGroup group = new ItemGroup();

	public AppModel(StylezMainMidlet midlet) {
		this.midlet = midlet;
		this.setFullScreenMode(true);
	}

	/**
	 * Reads "resource://NAME" from the jar's "/NAME" and "http://" pages from the server; a page
	 * that cannot be read is shown empty.
	 */
	public final void open(String url, String downloadUrl, boolean downloadable) {
		this.url = url;
		this.downloadUrl = downloadUrl;
		this.downloadable = downloadable;
		this.lines.removeAllElements();
		this.group = new ItemGroup();
		// The address stays the title unless a title tag sets one in parsePage.
		this.group.title = url;
		String page = "";
		try {
			// "file://NAME" is how ResourceManager reads the jar's "/NAME"
			String path = url.startsWith("resource://") ? "file://" + url.substring(11) : url;
			page = new String(ResourceManager.instance.fetchBytes(path), "UTF-8");
		} catch (Exception ex) {
		}
		this.parsePage(page);
	}

	// Tags are dropped from the text; <title> names the group and each <input> adds a field.
	private void parsePage(String page) {
		StringBuffer text = new StringBuffer();
		String lower = page.toLowerCase();
		int pos = 0;
		while (pos < page.length()) {
			int open = page.indexOf('<', pos);
			if (open == -1) {
				open = page.length();
			}
			// The space after each run of text keeps words on both sides of a tag apart. Once no
			// '<' is left, the rest of the page is text, and the '>' search below then finds
			// nothing and ends the loop.
			text.append(page.substring(pos, open)).append(' ');
			int close = page.indexOf('>', open);
			if (close == -1) {
				// A '<' with no '>' after it drops the rest of the page.
				break;
			}
			String tag = page.substring(open + 1, close);
			// name comes from the lower-cased copy, so tag names match in any case, while tag
			// keeps attribute values as written.
			String name = lower.substring(open + 1, close);
			pos = close + 1;
			if (name.startsWith("title")) {
				int end = lower.indexOf("</title>", pos);
				if (end == -1) {
					end = page.length();
				}
				this.group.title = page.substring(pos, end).trim();
				// Title text goes to the group, not the body. pos stops at "</title>", which the
				// next pass reads as a tag and drops. Without a closing tag the title runs to the
				// end of the page.
				pos = end;
			} else if (name.startsWith("input")) {
				StringPair field = new StringPair();
				// Missing attributes give "". Any tag other than title and input is dropped.
				field.name = attribute(tag, "name");
				field.value = attribute(tag, "value");
				this.group.addItem(field);
			}
		}
		this.wrap(text.toString());
	}

	/**
	 * Returns the text between key=" and the next double quote, or to the end of the tag if there
	 * is none. The first match anywhere in the tag counts, the match is case-sensitive, and only
	 * double-quoted values are found. For input name="Phone" and key "name" the result is Phone.
	 */
	private static String attribute(String tag, String key) {
		int start = tag.indexOf(key + "=\"");
		if (start == -1) {
			return "";
		}
		start += key.length() + 2;
		int end = tag.indexOf('"', start);
		return end == -1 ? tag.substring(start) : tag.substring(start, end);
	}

	// Words are added to a line while it fits the screen less a 10 pixel margin.
	private void wrap(String text) {
		String line = "";
		int start = 0;
		for (int i = 0; i <= text.length(); i++) {
			// Any character up to ' ', control characters included, separates words, so a run of
			// blanks gives no empty words. The pass with i equal to text.length() flushes the last
			// word.
			if (i < text.length() && text.charAt(i) > ' ') {
				continue;
			}
			if (i > start) {
				String word = text.substring(start, i);
				String next = line.length() == 0 ? word : line + " " + word;
				// A word starts a new line only when the current line already has text, so a
				// single word wider than the limit stays whole on a line of its own. On a 240
				// pixel screen the limit is 230.
				if (line.length() > 0 && this.textWidth(next) > MainCanvas.screenWidth - 10) {
					this.lines.addElement(line);
					next = word;
				}
				line = next;
			}
			start = i + 1;
		}
		if (line.length() > 0) {
			this.lines.addElement(line);
		}
	}

	private int textWidth(String s) {
		// Must pick the same font as drawLine, or wrapping and the right-aligned Back label would
		// not match what is drawn.
		return ResourceManager.instance.chineseMode ? MainCanvas.instance.font.stringWidth(s) : BitmapFont.measureWidth(s, 3);
	}

	private void drawLine(Graphics g, String s, int x, int y, int mode) {
		if (ResourceManager.instance.chineseMode) {
			g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			BitmapFont.drawText(s, x, y, 3, 0, g, mode);
		}
	}

	protected final void paint(Graphics g) {
		int width = this.getWidth();
		int height = this.getHeight();
		g.setFont(MainCanvas.instance.font);
		g.setColor(138, 211, 239);
		g.fillRect(0, 0, width, height);
		g.setColor(0, 91, 174);
		g.fillRect(0, 0, width, 18);
		g.setColor(255, 255, 255);
		this.drawLine(g, this.group.title, 5, 3, 3);
		int y = 24;
		g.setColor(0, 0, 0);
		// Body lines start at y 24, below the 18 pixel title bar, and are 15 pixels apart. Field
		// rows follow at 20 pixel steps, so after three lines the first field sits at 69.
		for (int i = 0; i < this.lines.size(); i++, y += 15) {
			this.drawLine(g, (String) this.lines.elementAt(i), 5, y, 5);
		}
		for (int i = 0; i < this.group.items.size(); i++, y += 20) {
			StringPair field = this.group.getItem(i);
			if (i == this.group.index) {
				g.setColor(48, 110, 231);
				// The highlight starts 2 pixels above the text and is 18 high. The selected row is
				// drawn with mode 3, like the bars, and the others with 5.
				g.fillRect(3, y - 2, width - 6, 18);
				g.setColor(255, 255, 255);
			} else {
				g.setColor(0, 0, 0);
			}
			this.drawLine(g, field.name + ": " + field.value, 5, y, i == this.group.index ? 3 : 5);
		}
		g.setColor(0, 91, 174);
		g.fillRect(0, height - 20, width, 20);
		g.setColor(255, 255, 255);
		if (this.downloadable) {
			this.drawLine(g, ResourceManager.instance.translate("DOWNLOADNOW", "Download Now"), 5, height - 16, 3);
		}
		String back = ResourceManager.instance.translate("BACK", "Back");
		// Back is right-aligned: its left edge is the width less 5, less its measured width.
		this.drawLine(g, back, width - 5 - this.textWidth(back), height - 16, 3);
	}

	protected final void keyPressed(int keyCode) {
		int action = this.getGameAction(keyCode);
		int count = this.group.items.size();
		if (action == UP && count > 0) {
			// UP and DOWN wrap around. With three fields, UP from index 0 gives (0 + 3 - 1) % 3 =
			// 2. The count > 0 tests keep the modulo and getItem off an empty group.
			this.group.index = (this.group.index + count - 1) % count;
		} else if (action == DOWN && count > 0) {
			this.group.index = (this.group.index + 1) % count;
		} else if (action == FIRE && count > 0) {
			StringPair field = this.group.getItem(this.group.index);
			TextInputForm form = new TextInputForm(field.name, this.midlet);
			// The form gets the group's own StringPair, so the value it stores shows on this page
			// when it returns.
			form.field = field;
			form.input.setString(field.value);
			Display.getDisplay(this.midlet).setCurrent(form);
		} else if (keyCode == -7) {
			// back to the main menu, as the language form's OK does
			MainCanvas.screenState = 2;
			MainCanvas.instance.openMainMenu(false);
			Display.getDisplay(this.midlet).setCurrent(MainCanvas.instance);
		} else if (keyCode == -6 && this.downloadable) {
			try {
				// If platformRequest throws, destroyApp is skipped and the page stays up.
				this.midlet.platformRequest(this.downloadUrl);
				this.midlet.destroyApp(true);
			} catch (Exception ex) {
			}
		}
		// Every key repaints, even one that changed nothing.
		this.repaint();
	}
}
