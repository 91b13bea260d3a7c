/*
 * Shows one category as a scrolling list whose rows are either folders or downloadable items,
 * parsed by load from a DataNode tree into two Hashtables keyed by the row index as a string.
 * paint draws the rows, then the two-entry Download Now / View Detail menu when detailOpen is set,
 * then the options menu through Menu. keyPressed works in three modes: list navigation, the detail
 * menu and the options list. Selecting a folder hands its label to the shared ItemListScreen and
 * sets MainCanvas.screenState to 9. The keyboard scroll step is derived from itemY, which only
 * paint sets, so a paint must come before scrolling keys take effect.
 */
package unnamed;

import app.cache.store.ResourceManager;
import app.cache.store.StylezMainMidlet;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CategoryScreen {

	/**
	 * Instance of the class
	 */
	public static CategoryScreen instance;

	/** folder icon */
	private Image folderIcon;
	private Image arrowImage;

	private Image selectedBackground;
	private Image itemBackground;
	/** star rating */
	private SpriteSheet ratingImages;

	/** icon list */
	private SpriteSheet typeImages;
	private int screenHeight;
	private int headerHeight;
	/**
	 * Position of the selected row in the whole list, while firstVisible is the on-screen row that
	 * gets the highlighted background.
	 */
	private int selectedIndex = 0;
	private int itemY;
	private int itemHeight;
	private int detailY;
	private boolean detailOpen = false;
	private boolean loadFailed = false;
	private StylezMainMidlet midlet;
	private int selectedY;
	private int itemCount;
	/**
	 * Vertical shift added to row contents when drawing; it becomes negative as the list scrolls
	 * down and positive steps bring it back.
	 */
	private int scrollOffset;
	private DataNode selectionNode;
	private String[] itemTypes;
	private DataNode itemNode;
	private DownloadItem currentItem;
	private Hashtable products = new Hashtable();
	private Hashtable folders = new Hashtable();
	private int visibleCount;
	private int firstVisible = 0;
	private int rating;
	private int starIndex;
	private int buttonIndex = 0;
	private int optionIndex = 0;
	private ItemListScreen itemListScreen;
	/**
	 * Both labels are translated once, when the screen is built, with the given English defaults.
	 */
	private String totalLabel = ResourceManager.instance.translate("folder1", "Total");
	private String resourceLabel = ResourceManager.instance.translate("folder2", "resource");
	private boolean optionsOpen = false;
	private String[] optionLabels;
	private String[] buttonLabels;

	/** construct a new folders screen */
	public CategoryScreen(int headerHeight, Image selectedBackground,
			Image itemBackground,StylezMainMidlet midlet,String[] optionLabels,
			String[] buttonLabels,ItemListScreen itemListScreen,
			Image arrowImage, SpriteSheet ratingImage,Image folderIcon) {
		instance = this;
		this.midlet=midlet;
		this.screenHeight = MainCanvas.screenHeight;
		// Rows are laid out below a fixed 40-pixel header.
		this.headerHeight = 40;
		this.selectedBackground=selectedBackground;
		this.itemBackground=itemBackground;
		// Every row is as tall as the selected background image, and paint adds 3 pixels between
		// rows.
		this.itemHeight = this.selectedBackground.getHeight();
		this.arrowImage=arrowImage;
		
		this.ratingImages=ratingImage;
		this.folderIcon=folderIcon;
		// The type icon sheet comes from the resource named "iAppLogo" through ResourceManager, and
		// the cast fails if that resource is not a SpriteSheet.
		this.typeImages = (SpriteSheet) ResourceManager.instance.getResource("iAppLogo");
		this.optionLabels=optionLabels;
		this.buttonLabels=buttonLabels;
		this.itemListScreen= itemListScreen;
		// With screenHeight 320, the 40-pixel header, 26 pixels kept at the bottom and itemHeight
		// 40, (320 - 40 - 26) / 40 = 6 rows fit.
		visibleCount = (screenHeight - this.headerHeight - 26) / itemHeight;

	}

	/** load folders from a data node */
	public final void load(DataNode data) {
		try {
			// Selection and scrolling reset on each load, but products, folders and loadFailed are
			// only emptied or reset by clear().
			this.selectedIndex = 0;
			firstVisible = 0;
			scrollOffset = 0;
			selectionNode = data.resolve();
			selectionNode = selectionNode.getChild("selection");
			itemCount = selectionNode.childCount();
			// itemTypes keeps each row's "tp" tag; "f" marks a folder and any other tag is parsed
			// as a downloadable item.
			itemTypes = new String[selectionNode.childCount()];
			for (int i = 0; i < itemCount; i++) {
				itemNode = selectionNode.getChildAt(i);
				DataNode child = itemNode.getChild("tp");
				itemTypes[i] = child.tag;
				if (itemTypes[i].equals("f")) {
					child = child.resolve();
					LabeledCount curFolder = new LabeledCount();
					curFolder.label = child.getChild(".tt").tag;
					// The folder's item count is the first value of its .ct node.
					curFolder.count = child.getChild(".ct").values[0];
					folders.put(String.valueOf(i), curFolder);
				} else {
					child = child.resolve();
					currentItem = new DownloadItem();
					currentItem.title = child.getChild(".tt").tag;
					currentItem.size = child.getChild(".fs").values[0];
					currentItem.genre = child.getChild(".ge").tag;
					currentItem.rating = child.getChild(".rt").values[0];
					currentItem.type = child.getChild(".tp").tag;
					currentItem.downloadUrl = child.getChild(".dnu").tag;
					currentItem.detailUrl = child.getChild(".dtu").tag;
					currentItem.price = child.getChild(".pr").tag;

					products.put(String.valueOf(i), currentItem);
				}
			}
		} catch (Exception ex) {
			// A missing child node or an empty values array stops parsing here, leaving the tables
			// partly filled, and paint then skips the list.
			loadFailed = true;
		}
	}

	/** clean the display screen */
	public final void clear() {
		itemTypes = null;
		products.clear();
		folders.clear();
		this.loadFailed = false;
		this.selectedIndex = 0;
		this.optionsOpen = false;
		this.optionIndex = 0;
		this.buttonIndex = 0;
		this.detailOpen = false;
		// clean dialog and its index
		MainCanvas.instance.dialogVisible = false;
		MainCanvas.instance.dialogSelection = 0;
	}

	/** paints the screen */
	public final void paint(Graphics g) {
		
		if (!loadFailed) {
			// All itemCount rows are drawn on each paint; row i starts at headerHeight + 5 + i *
			// (itemHeight + 3), so row 2 with 40-pixel rows starts at 40 + 5 + 86 = 131.
			for (int i = 0; i < itemCount; i++) {
				itemY = headerHeight + 5 + i * itemHeight + i
						* 3;
				detailY = headerHeight + 7 + i * itemHeight + i
						* 3;
				// Backgrounds are placed without scrollOffset, so the highlight bar stays at
				// screen row firstVisible while the row contents slide under it.
				if (firstVisible == i) {
					selectedY = itemY;
					g.drawImage(selectedBackground, 5, selectedY,
							0);
				} else {
					g.drawImage(itemBackground, 5, itemY, 0);
				}
				if (itemTypes[i].equals("f")) {
					LabeledCount curFolder = (LabeledCount) folders
							.get(Integer.toString(i));
					// Text colouring follows selectedIndex, the row's place in the data, rather
					// than the screen row.
					if (selectedIndex == i) {

						g.setColor(255, 255, 255);
						BitmapFont.drawText(curFolder.label, 7
								+ folderIcon.getWidth() + 5, itemY + 2
								+ scrollOffset, 3, 0, g,
								3);
						g.setColor(0xcccccc);
						BitmapFont.drawText(this.totalLabel + " "
								+ String.valueOf(curFolder.count) + " "
								+ this.resourceLabel, 7 + folderIcon.getWidth()
								+ 5, itemY + 2 + 15, 3, 0, g,
								4);
						
						
					} else {
						g.setColor(0x000000);
						BitmapFont.drawText(curFolder.label, 7
								+ folderIcon.getWidth() + 5, itemY
								+ scrollOffset, 3, 0, g,
								5);
						
						// In chineseMode the count line is drawn with Graphics.drawString and the
						// current font instead of BitmapFont.
						if(!ResourceManager.instance.chineseMode){
						BitmapFont.drawText(this.totalLabel + " "
								+ String.valueOf(curFolder.count) + " "
								+ this.resourceLabel, 7 + folderIcon.getWidth()
								+ 5, itemY + 2 + 15 + scrollOffset, 3,
								0, g, 6);
						}else{
							g.setColor(70,70,70);
							g.drawString(this.totalLabel +" "
					+ String.valueOf(curFolder.count) + " "
					+ this.resourceLabel,  7 + folderIcon.getWidth()
							+ 5, itemY + 2 + 15 + scrollOffset,  Graphics.TOP
					| Graphics.LEFT);
						}
					}
					g.drawImage(folderIcon, 7, detailY + scrollOffset,
							0);

				} else {
					paintItem(g, i);

				}
			}
		}
		// The detail menu is drawn next to the highlighted screen row, even when the list failed
		// to load.
		if(detailOpen){
			String s = ResourceManager.instance.translate("DOWNLOADNOW",
			"Download Now");
			String s2 = ResourceManager.instance.translate("VIEWDETAIL",
										"View Detail");
			int y = selectedY + 10;
			// boxY selects the 30-pixel band of the highlighted entry: buttonIndex 0 for Download
			// Now, 1 for View Detail.
			int boxY = y + this.buttonIndex * 30;
			
			int w = 96;
			// menu y too long
			if (y + 30 * 2 > (screenHeight - itemHeight)) {
				boxY = boxY - itemHeight;
				y = y - itemHeight;
			}
			g.setColor(0x000000);
			g.fillRect(130, y, w, 30 * 2);
			g.setColor(48, 110, 231);
			g.fillRect(130, boxY, w, 30);
			g.setColor(255, 255, 255);
			g.drawRect(130, y, w, 30 * 2);
			if(!ResourceManager.instance.chineseMode){
			BitmapFont.drawText(s, 135, y + 10,
					3,
					0, g, 3);
			BitmapFont.drawText(s2, 140, y + 40,
					3,
					0, g, 3);
			}else{
				 g.drawString(s,135, y + 10,
									Graphics.TOP | Graphics.LEFT);
				   g.drawString(s2,140, y + 40,
									Graphics.TOP | Graphics.LEFT);
			}
		}
		
			// Menu.instance.draw gets optionsOpen and optionIndex on every paint, whether or not
			// the list loaded.
			Menu.instance.draw(g,this.optionsOpen,this.optionIndex);

	}

	/** draw an item */
	private void paintItem(Graphics g, int index) {
		DownloadItem item = (DownloadItem) products
				.get(Integer.toString(index));
		String title = item.title;
		StringBuffer sb = new StringBuffer();
		int sbw = 0;
		// shorten long titles and end them with "..."
		if (BitmapFont.measureWidth(title, 3) > 130) {
			int k = 0;
			while (sbw < 130) {
				sb.append(title.charAt(k));
				sbw = BitmapFont.measureWidth(sb.toString(),
						3);
				k++;
			}
			title = sb.toString() + "...";
		}

		String price = item.price;
		String genre = item.genre;
		String type = item.type;
		// count file unit
		int fileSize = item.size;
		int kb = fileSize / 1024;
		int mb = fileSize / 1024 / 1024;
		float size = -1;
		String unit = "";
		if (mb > 0) {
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
		if (index == this.selectedIndex) {
			BitmapFont.drawText(title, 7 + this.folderIcon.getWidth() + 5,
					itemY + 2 + this.scrollOffset, 3, 0, g,
					3);
			BitmapFont.drawText(price, 205, itemY + 2 + scrollOffset,
					1, 0,
					g, 8);
			BitmapFont.drawText(size + unit, 235, detailY + 17
					+ scrollOffset, 1,
					2, g, 8);
			BitmapFont.drawText(genre, 125, detailY + 17 + scrollOffset,
					3, 2, g,
					4);
			BitmapFont.drawText(type, 7 + this.folderIcon.getWidth() + 5,
					detailY + 17 + this.scrollOffset, 3, 0, g,
					4);
		} else {
			BitmapFont.drawText(title, 7 + this.folderIcon.getWidth() + 5,
					itemY + 2 + this.scrollOffset, 3, 0, g, 5);
			BitmapFont.drawText(size + unit, 235, detailY + 17
					+ scrollOffset, 1,
					2, g, 8);
			BitmapFont.drawText(genre, 125, detailY + 17 + scrollOffset,
					3, 2, g, 6);
			BitmapFont.drawText(type, 7 + this.folderIcon.getWidth() + 5,
					detailY + 17 + this.scrollOffset, 3, 0, g, 6);
		}
		// The type icon is drawn from the column that iconIndexFor picks, in tile row 0.
		int iconIndex = CategoryScreen.iconIndexFor(type);
		g.drawImage(typeImages.getTile(0, iconIndex), 7,
				detailY + scrollOffset, 0);
		g.drawImage(arrowImage, 198, detailY - 2 + scrollOffset,
				0);
		paintRating(g, index, item.rating);

	}

	/**
	 * Maps a resource type to a tile column in the type icon sprite sheet.
	 */
	public static int iconIndexFor(String type) {
		// Comparisons use String.equals, so they are exact and case-sensitive.
		if (type.equals("Software")) {
			return 1;
		}
		if (type.equals("Ebook")) {
			return 8;
		}
		if (type.equals("Game")) {
			return 3;
		}
		if (type.equals("Photo")) {
			return 2;
		}
		if (type.equals("Music")) {
			return 4;
		}
		return 0;
	}

	/** draw rating stars */
	public final void paintRating(Graphics g, int index, int rate) {
		this.rating = rate;
		starIndex = 0;
		// rate counts tenths of a star: 37 gives 3 full and remainder 7, rounded to 4 full and 1
		// empty; 32 gives 3 full, one half star and 1 empty.
		int full = this.rating / 10;
		int half = this.rating % 10;
		if (half >= 5) {
			full++;
			half = 0;
		}
		int width = ratingImages.getTile(0, 0).getWidth();
		for (int j = 0; j < full; j++) {
			g.drawImage(ratingImages.getTile(0, 0),
					125 + starIndex * width, headerHeight + 7 + index
							* itemHeight + index * 3 + 15
							+ scrollOffset, 0);
			starIndex++;
		}
		// A remainder below 5 tenths draws one half star.
		if (half > 0) {
			g.drawImage(ratingImages.getTile(0, 1),
					125 + starIndex * width, headerHeight + 7 + index
							* itemHeight + index * 3 + 15
							+ scrollOffset, 0);
			starIndex++;
		}
		// Empty stars fill the row up to five drawn stars; starIndex carries the x position
		// through all three loops.
		for (int j = starIndex; j < 5; j++) {
			g.drawImage(ratingImages.getTile(0, 2),
					125 + starIndex * width, headerHeight + 7 + index
							* itemHeight + index * 3 + 15
							+ scrollOffset, 0);
			starIndex++;
		}
	}

	/** Handles keys pressed */
	public final void keyPressed(int action, int keyCode) {
		// With neither menu open the keys move through the list; with only detailOpen they drive
		// the download menu; with optionsOpen they drive the options list.
		if (!detailOpen && !this.optionsOpen) {
			if (action == Canvas.UP) {
				selectedIndex--;
				// Moving up first moves the highlight within the window, and only at the top
				// screen row does the content scroll by one step.
				if (firstVisible > 0) {
					firstVisible--;
				} else {
					if (selectedIndex >= 0)
						scrollOffset += itemY / itemCount;
				}

				if (selectedIndex < 0) {
					selectedIndex = itemCount - 1;
					// Wrapping from the first row to the last scrolls so the last visibleCount
					// rows fill the screen. For example 10 items, 6 visible and a step of 20 gives
					// -(4) * 20 = -80. A list no longer than visibleCount is not scrolled, and its
					// last row is highlighted.
					scrollOffset = itemCount > visibleCount ? -(itemCount - visibleCount) * (itemY / itemCount) : 0;
					firstVisible = Math.min(itemCount, visibleCount) - 1;
				}
			}
			if (action == Canvas.DOWN) {
				selectedIndex++;
				// Moving down moves the highlight until the last visible row, then scrolls the
				// content up by one step while items remain.
				if (firstVisible < visibleCount - 1) {
					firstVisible++;
				} else {
					if (selectedIndex < itemCount)
						scrollOffset -= itemY / itemCount;
				}

				// Going past the last item wraps to the top and resets the scroll and the
				// highlight row.
				if (selectedIndex > itemCount - 1) {
					selectedIndex = 0;
					scrollOffset = 0;
					firstVisible = 0;
				}
			}
			if (action == Canvas.FIRE) {
				if (itemTypes[selectedIndex].equals("f")) {

					LabeledCount curFolder = (LabeledCount) folders
							.get(Integer.toString(selectedIndex));
					// The folder's items are loaded by the name "tab" followed by its label, and
					// this screen's images are handed on for drawing them.
					itemListScreen.load("tab" + curFolder.label, this.arrowImage,this.ratingImages,this.typeImages,this.folderIcon);								
					MainCanvas.screenState = 9;
												
				} else {
					// A downloadable item opens the two-entry detail menu instead of leaving the
					// screen.
					if (!detailOpen)
						detailOpen = true;
				}
			}
		} else {
			if (this.detailOpen && !this.optionsOpen) {
				if (action == Canvas.UP) {
					// UP stops at the upper entry, while DOWN from the lower entry wraps back to
					// 0.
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
					DownloadItem item = (DownloadItem) products
							.get(Integer.toString(selectedIndex));
					// Download Now hands the URL to the platform, records the item in history and
					// ends the MIDlet; any exception is swallowed and the menu still closes.
					if (buttonIndex == 0) {
						try {
							midlet.platformRequest(item.downloadUrl);
							MainCanvas.instance
									.saveHistoryEntry(item);
							midlet.destroyApp(true);
						} catch (Exception ex) {
						}
					} else {
						// View Detail marks MainCanvas as loading and opens the detail page along
						// with the download URL.
						MainCanvas.instance.loading = true;
						MainCanvas.instance.setPage(item.detailUrl, item.downloadUrl, true);
					}
					detailOpen = false;
					buttonIndex = 0;
				}

			} else if (this.optionsOpen) {
				if (action == Canvas.UP) {
					optionIndex--;
					if (optionIndex < 0)
						optionIndex = this.optionLabels.length - 1;
				}
				if (action == Canvas.DOWN) {
					optionIndex++;
					if (optionIndex > this.optionLabels.length - 1)
						optionIndex = 0;
				}
				if (action == Canvas.FIRE) {

				
					// Entries are matched by their text against positions 1 to 4, so the entry at
					// position 0 only closes the menu, and equal labels would all run the first
					// matching action.
					if (optionLabels[optionIndex]
							.equals(optionLabels[1])) {
						MainCanvas.screenState = 8;
						MainCanvas.instance.languageForm.show();
					} else if (optionLabels[optionIndex]
							.equals(optionLabels[2])) {
						// open the feedback page
						try {
							// The feedback page gets the session key appended, and the MIDlet then
							// exits.
							midlet.platformRequest("http://wap.store.example/index.php?c=show_feedback&key="
											+ ResourceManager.instance.sessionKey);
							midlet.destroyApp(true);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					} else if (optionLabels[optionIndex]
							.equals(optionLabels[3])) {
						MainCanvas.instance.setPage(
								"resource://help.htm", null, false);
						MainCanvas.instance.loading = true;
					} else if (optionLabels[optionIndex]
							.equals(optionLabels[4])) {
						// Quitting only shows a confirmation dialog here; the dialog's own
						// handling decides whether to exit.
						MainCanvas.instance
								.showDialog(
										ResourceManager.instance
												.translate(
														"QUIT",
														"Are you sure you want to exit?"),
										true);
						MainCanvas.instance.dialogVisible = true;
					}
					// Whichever entry fired, both menus close and their indices reset.
					optionsOpen = false;
					detailOpen = false;
					optionIndex = 0;
					buttonIndex = 0;

				}
			}
		}
		// keyCode -6 opens the options menu; it is checked after the mode branches above, so the
		// same press is first handled by them.
		if (keyCode == -6 && !this.optionsOpen) {
			optionsOpen = true;
		}
		// keyCode -7 returns to screenState 2 from any mode, setting scrollingLeft and resetting
		// menuIndex on MainCanvas.
		if (keyCode == -7) {
			MainCanvas.instance.scrollingLeft = true;
			MainCanvas.instance.menuIndex = 0;
			MainCanvas.screenState = 2;
		}

	}
}
