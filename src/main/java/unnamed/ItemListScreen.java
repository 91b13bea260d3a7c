/*
 * Shows the items of one folder. load fetches a named data set through LazyData and parses each
 * row into a DownloadItem, kept in items under its index as a string. paint draws the title bar,
 * the rows, the Download Now / View Detail menu and a footer with two soft-key labels, and
 * keyPressed moves the selection or drives the menu. The images come from the caller of load, so
 * load must run before paint. Leaving with keyCode -7 sets MainCanvas.screenState to 2, and View
 * Detail sets it to 4.
 */
package unnamed;

import app.cache.store.ResourceManager;
import app.cache.store.StylezMainMidlet;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemListScreen {

	private Image itemIcon;
	private Image arrowImage;
	private Image selectedBackground;
	private Image itemBackground;
	private Image footerImage;
	private int screenHeight;
	private int screenWidth;
	private int topMargin;
	private int selectedIndex = 0;
	private int itemY;
	private int itemHeight;
	private int detailY;
	private int selectedY;
	private int itemCount;
	private int scrollOffset;
	private SpriteSheet ratingImages;
	private SpriteSheet typeImages;
	private int visibleCount;
	/**
	 * Screen row, from 0 to visibleCount - 1, that gets the highlighted background; selectedIndex
	 * is the item's place in the whole list.
	 */
	private int visibleRow = 0;
	private int rating;
	private int starIndex;
	private int buttonIndex = 0;
	private DataNode selectionNode;
	private DataNode currentNode;
	private DownloadItem currentItem;
	private boolean loadFailed = false;
	private Hashtable items = new Hashtable();
	/**
	 * Footer labels are translated once; index 1 is drawn at the left and index 0 at the right.
	 */
	private String[] buttonLabels = new String[] {
			ResourceManager.instance.translate("BACK", "Back"),
			ResourceManager.instance.translate("CANCEL", "Cancel") };
	private StylezMainMidlet midlet;
	private boolean menuOpen = false;

	public ItemListScreen(Image selectedBackground, Image itemBackground, Image footerImage,
			StylezMainMidlet midlet) {
		this.screenHeight = MainCanvas.screenHeight;
		this.screenWidth = MainCanvas.screenWidth;
		// Rows start 15 pixels from the top.
		this.topMargin = 15;
		this.selectedBackground = selectedBackground;
		this.itemBackground = itemBackground;
		this.footerImage = footerImage;
		this.midlet = midlet;
		itemHeight = selectedBackground.getHeight();
		// With screenHeight 320, the 15-pixel margin, 26 pixels kept at the bottom and 40-pixel
		// rows, (320 - 15 - 26) / 40 = 6 rows fit.
		visibleCount = (screenHeight - topMargin - 26) / itemHeight;
	}

	/**
	 * Resets selection, scrolling and the items of the last load, then fills items keyed by the row
	 * index as a string. Any exception, such as a missing child node, sets loadFailed and paint then
	 * skips the list.
	 */
	public final void load(String name, Image arrowImage, SpriteSheet ratingImages,
			SpriteSheet typeImages, Image itemIcon) {
		this.arrowImage = arrowImage;
		this.ratingImages = ratingImages;
		this.itemIcon = itemIcon;
		this.typeImages = typeImages;
		try {
			LazyData data = new LazyData();
			data.path = name;
			// The fetch comes before any state is reset, so if it throws, the previous selection
			// and items stay while loadFailed is set.
			DataNode root = data.getData();
			this.selectedIndex = 0;
			visibleRow = 0;
			scrollOffset = 0;
			this.loadFailed = false;
			this.items.clear();
			selectionNode = root.resolve();
			selectionNode = selectionNode.getChild("selection");
			itemCount = selectionNode.childCount();
			for (int i = 0; i < itemCount; i++) {
				currentNode = selectionNode.getChildAt(i);
				// Each row keeps its fields under a "type" node with long field names, unlike the
				// short names CategoryScreen reads.
				DataNode child = currentNode.getChild("type");
				child = child.resolve();
				currentItem = new DownloadItem();
				currentItem.title = child.getChild(".title").tag;
				currentItem.size = child.getChild(".filesize").values[0];
				currentItem.genre = child.getChild(".genre").tag;
				currentItem.rating = child.getChild(".rating").values[0];
				currentItem.type = child.getChild(".type").tag;
				currentItem.downloadUrl = child.getChild(".downloadurl").tag;
				currentItem.detailUrl = child.getChild(".detailurl").tag;
				currentItem.price = child.getChild(".price").tag;
				this.items.put(String.valueOf(i),
						currentItem);
			}
		} catch (Exception ex) {
			this.loadFailed = true;
		}
	}

	public final void paint(Graphics g) {
		// The title bar is drawn even when the load failed.
		MainCanvas.instance.drawTitleBar(g);
		if (!this.loadFailed) {
			for (int i = 0; i < itemCount; i++) {
				itemY = topMargin + 5 + i * itemHeight + i
						* 3;
				detailY = topMargin + 7 + i * itemHeight + i
						* 3;
				// The highlight follows visibleRow and is placed without scrollOffset, so it stays
				// fixed on screen while the row text scrolls.
				if (visibleRow == i) {
					selectedY = itemY;
					g.drawImage(selectedBackground, 5, selectedY,
							0);
				} else {
					g.drawImage(itemBackground, 5, itemY, 0);
				}
				DownloadItem item = (DownloadItem) items
						.get(Integer.toString(i));
				String title = item.title;
				String price = item.price;
				StringBuffer sb = new StringBuffer();
				int sbw = 0;
				// shorten long titles and end them with "..."
				if (BitmapFont.measureWidth(title, 3) > 130) {
					int k = 0;
					while (sbw < 130) {
						sb.append(title.charAt(k));
						sbw = BitmapFont.measureWidth(sb
								.toString(), 3);
						k++;
					}
					title = sb.toString() + "...";
				}
				String genre = item.genre;
				// count file unit
				int fileSize = item.size;
				int kb = fileSize / 1024;
				int mb = fileSize / 1024
						/ 1024;
				float size = -1;
				String unit = "";
				// 5,000,000 bytes gives mb 4 and prints 4.0MB, while 2,047 bytes gives kb 1, which
				// is not above 1, so it prints 2047.0B.
				if (mb != 0) {
					size = mb;
					unit = "MB";
				} else if (kb > 1) {
					size = kb;
					unit = "KB";
				} else {
					size = fileSize;
					unit = "B";
				}
				// Only the selected row shows the price.
				if (i == selectedIndex) {
					BitmapFont
							.drawText(
									title,
									7 + itemIcon.getWidth()
											+ 5,
									itemY + 2 + scrollOffset,
									3,
									0, g,
									3);
					BitmapFont.drawText(price, 205,
							itemY + 2 + scrollOffset,
							1,
							0, g, 8);
					BitmapFont
							.drawText(
									size + unit,
									235,
									detailY + 17
											+ scrollOffset,
									1,
									2,
									g,
									8);
					BitmapFont.drawText(genre, 125, detailY
							+ 17 + scrollOffset,
							3,
							2, g, 4);
				} else {
					g.setColor(0x000000);
					BitmapFont
							.drawText(
									title,
									7 + itemIcon.getWidth()
											+ 5,
									itemY + 2 + scrollOffset,
									3,
									0, g,
									5);
					BitmapFont
							.drawText(
									size + unit,
									235,
									detailY + 17
											+ scrollOffset,
									1,
									2,
									g,
									8);
					BitmapFont.drawText(genre, 125, detailY
							+ 17 + scrollOffset,
							3,
							2, g, 6);
				}
				// Only the five known types draw an icon; any other type leaves the icon slot
				// empty.
				if (item.type.equals("Software")) {
					g.drawImage(typeImages.getTile(0, 1), 7,
							detailY + scrollOffset, 0);
				} else if (item.type.equals("Ebook")) {
					g.drawImage(typeImages.getTile(0, 8), 7,
							detailY + scrollOffset, 0);
				} else if (item.type.equals("Game")) {
					g.drawImage(typeImages.getTile(0, 3), 7,
							detailY + scrollOffset, 0);
				} else if (item.type.equals("Photo")) {
					g.drawImage(typeImages.getTile(0, 2), 7,
							detailY + scrollOffset, 0);
				} else if (item.type.equals("Music")) {
					g.drawImage(typeImages.getTile(0, 4), 7,
							detailY + scrollOffset, 0);
				}
				g.drawImage(arrowImage, 198, detailY - 2
						+ scrollOffset, 0);

				// rating
				paintRating(g, i, item.rating);
			}
			// display option menu and dialog
			String s = ResourceManager.instance.translate("DOWNLOADNOW",
					"Download Now");
			String s2 = ResourceManager.instance.translate("VIEWDETAIL",
					"View Detail");
			// The menu is drawn only after a successful load: a 60-pixel box, with a 30-pixel band
			// chosen by buttonIndex, moved up by one row when it would reach the last itemHeight
			// pixels of the screen.
			if (menuOpen) {
				int y = selectedY + 10;
				int boxY = y + buttonIndex * 30;

				// menu y too long
				if (y + 30 * 2 > screenHeight - itemHeight) {
					boxY = boxY - itemHeight;
					y = y - itemHeight;
				}

				g.setColor(0x000000);
				g.fillRect(130, y, 96, 30 * 2);
				g.setColor(48, 110, 231);
				g.fillRect(130, boxY, 96, 30);
				g.setColor(255, 255, 255);
				g.drawRect(130, y, 96, 30 * 2);
				if(!ResourceManager.instance.chineseMode){//english mode
				BitmapFont.drawText(s, 135, y + 10,
						3,
						0, g, 3);
				BitmapFont.drawText(s2, 140, y + 40,
						3,
						0, g, 3);
				}else{//chinese mode
					g.drawString(s, 135, y + 10, Graphics.TOP | Graphics.LEFT);
					g.drawString(s2, 140, y + 40, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		// draw footer background
		for (int k = 0; k < screenWidth; k++) {
			// The footer image is drawn at every x from 0 to screenWidth - 1, one pixel apart, to
			// cover the bottom edge.
			g.drawImage(footerImage, k, screenHeight
					- footerImage.getHeight(),
					Graphics.TOP | Graphics.LEFT);
		}

		// draw button lable
		
		if(!ResourceManager.instance.chineseMode){
			BitmapFont
			.drawText(
					buttonLabels[1],
					10,
					screenHeight - footerImage.getHeight()
							+ 10, 4,
					0, g,
					1);
	BitmapFont
			.drawText(
					buttonLabels[0],
					screenWidth - 10,
					screenHeight - footerImage.getHeight()
							+ 10, 4,
					2, g,
					1);
		}else{
			g.setColor(255, 255, 255);
			g.drawString(buttonLabels[1],
					10, screenHeight - footerImage.getHeight()
					+ 10, Graphics.LEFT| Graphics.TOP
					);
	// In chineseMode the right label is right-aligned by subtracting its width, measured with
	// MainCanvas.instance.font.
	int buttonWidth = MainCanvas.instance.font
					.stringWidth(buttonLabels[0]);
	g.drawString(buttonLabels[0],
			screenWidth - 10
			- buttonWidth,
			screenHeight - footerImage.getHeight()
							+ 10, Graphics.LEFT| Graphics.TOP
							
					);	
		}

	}

	private void paintRating(Graphics g, int i, int rating) {
		this.rating = rating;
		starIndex = 0;
		// rating counts tenths of a star: 45 rounds up to 5 full stars, while 41 gives 4 full
		// stars and one half star.
		int full = this.rating / 10;
		int half = this.rating % 10;
		if (half >= 5) {
			full++;
			half = 0;
		}
		int width = ratingImages.getTile(0, 0).getWidth();
		for (int j = 0; j < full; j++) {
			g.drawImage(ratingImages.getTile(0, 0),
					125 + starIndex * width, topMargin + 7
							+ i * itemHeight + i * 3 + 15
							+ scrollOffset, 0);
			starIndex++;
		}
		// half is zeroed after rounding, so a remainder below 5 tenths draws one half star.
		if (half > 0) {
			g.drawImage(ratingImages.getTile(0, 1),
					125 + starIndex * width, topMargin + 7
							+ i * itemHeight + i * 3 + 15
							+ scrollOffset, 0);
			starIndex++;
		}
		for (int j = starIndex; j < 5; j++) {
			g.drawImage(ratingImages.getTile(0, 2),
					125 + starIndex * width, topMargin + 7
							+ i * itemHeight + i * 3 + 15
							+ scrollOffset, 0);
			starIndex++;
		}
	}

	/**
	 * action is the game action and keyCode the raw key code. While the menu is open, UP and DOWN
	 * move between its two entries and FIRE runs the chosen one. Otherwise UP and DOWN move the list
	 * selection with wraparound.
	 */
	protected final void keyPressed(int action, int keyCode) {
		boolean wasOpen = menuOpen;
		if (menuOpen) {
			if (action == Canvas.UP) {
				// UP stops at the upper entry, while DOWN from the lower entry wraps back to 0.
				buttonIndex--;
				if (buttonIndex < 0)
					buttonIndex = 0;
			}
			if (action == Canvas.DOWN) {
				buttonIndex++;
				if (buttonIndex > 1)
					buttonIndex = 0;
			}
			if (action == Canvas.FIRE) {
				DownloadItem item = (DownloadItem) items
						.get(Integer
								.toString(selectedIndex));
				// Download Now hands the URL to the platform, records the item in history and ends
				// the MIDlet; any exception is swallowed and the menu still closes.
				if (buttonIndex == 0) {
					try {
						midlet.platformRequest(item.downloadUrl);
						MainCanvas.instance
								.saveHistoryEntry(item);
						midlet.destroyApp(true);
					} catch (Exception ex) {
					}
				} else if (item != null) {
					// View Detail opens the page only when an item is stored at selectedIndex, and
					// switches to screenState 4.
					MainCanvas.instance.setPage(item.detailUrl, item.downloadUrl, true);
					MainCanvas.screenState = 4;
				}
				menuOpen = false;
				buttonIndex = 0;
			}
		} else {
			if (action == Canvas.UP) {
				selectedIndex--;

				// At the top screen row the content scrolls down by one row pitch, itemHeight + 3,
				// which is 43 pixels for 40-pixel rows.
				if (visibleRow > 0)
					visibleRow--;
				else {
					if (selectedIndex >= 0)
						scrollOffset += itemHeight + 3;
				}

				if (selectedIndex < 0) {
					selectedIndex = itemCount - 1;
					// Wrapping from the first item to the last scrolls so the last visibleCount rows
					// fill the screen, with the last row highlighted.
					scrollOffset = -Math.max(itemCount - visibleCount, 0) * (itemHeight + 3);
					visibleRow = Math.min(itemCount, visibleCount) - 1;
				}
			}
			if (action == Canvas.DOWN) {
				selectedIndex++;

				// At the last visible row the content scrolls up by one row pitch while items
				// remain below.
				if (visibleRow < visibleCount - 1)
					visibleRow++;
				else {
					if (selectedIndex < itemCount)
						scrollOffset -= itemHeight + 3;
				}

				// Going past the last item wraps to the top and resets the scroll and the
				// highlight row.
				if (selectedIndex > itemCount - 1) {
					selectedIndex = 0;
					scrollOffset = 0;
					visibleRow = 0;
				}
			}
		}
		// This check runs after the menu branch above. Pressing FIRE in the list opens the menu, and
		// pressing FIRE inside the menu only closes it.
		if (action == Canvas.FIRE) {
			if (!wasOpen)
				menuOpen = true;
		}
		// keyCode -7 resets the selection, menu and button index before returning to screenState
		// 2.
		if (keyCode == -7) {
			menuOpen = false;
			selectedIndex = 0;
			buttonIndex = 0;
			MainCanvas.screenState = 2;

		}
		// keyCode -6 closes the menu and leaves the list position as it is.
		if (keyCode == -6) {
			menuOpen = false;
			buttonIndex = 0;
		}
	}
}
