/*
 * Runs the app's main full-screen UI: a background thread started by the constructor loops about
 * every 100 ms, advances timers and moves between states held in the static screenState, then
 * calls repaint. paint draws the body for the current state into an off-screen buffer (1 splash, 2
 * settings menu, 3 categories, 6 search, 7 history, 9 item list), copies it to the screen, and
 * draws the dialog and loading box on top. keyPressed routes keys by the same state, but a visible
 * dialog takes every key first, and LEFT or RIGHT change menuIndex, which the loop and drawMenuBar
 * turn into an animated tab switch. Tabs come from a DataNode tree read by parseScreen, so it must
 * run before states 2 and 3 are painted. Download history lives in the "History" record store,
 * written and read as pairs of UTF strings.
 */
package unnamed;

import app.cache.store.ResourceManager;
import app.cache.store.StylezMainMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends Canvas implements Runnable {
	StylezMainMidlet midlet;
	/**
	 * Set by the constructor; the menu key handling and the splash painting reach this canvas
	 * through it.
	 */
	public static MainCanvas instance;
	private long frameStart;
	private long frameTime;
	/**
	 * Target frame length in milliseconds; run sleeps for whatever is left, so a frame that took
	 * 30 ms sleeps 70.
	 */
	private long frameDelay = 100;
	public static int screenWidth;
	public static int screenHeight;
	private Random random;
	/**
	 * Starts at 8, a state with no body and no key handling; the run loop, keyPressed, loadHistory
	 * and outside callers move it on.
	 */
	public static int screenState = 8;

	/* MENU GAMBAR */
	private Image mainBgImage;
	private Image navBgImage;
	private Image itemSelectImage;
	private Image itemBgImage;
	private Image magnifierImage;
	private Image navBarImage;
	private Image folderImage;

	private SpriteSheet[] tabIcons;
	private SpriteSheet starSprite;

	private boolean hintVisible;

	private boolean hintPaused = false;
	/**
	 * Ad lines from loadAds, keyed by their zero-based line number as a string.
	 */
	private Hashtable adTexts = new Hashtable();
	private int adCount;
	private int hintFrameCount;
	/**
	 * Y position of the scrolling hint; drawHintBar lowers it by one per painted frame from the
	 * start value of 20 set in run.
	 */
	private int hintOffsetY;
	private int hintAdIndex;

	private PromoBanner splashBanner;
	private Menu settingsMenu;
	private CategoryScreen categoryScreen;
	public AppModel appModel;
	/**
	 * Full-screen off-screen image; every state body is drawn here before one copy to the screen.
	 */
	private Image backBuffer;
	private Graphics backBufferGraphics;

	private SearchForm searchForm;
	private SearchResultCanvas searchCanvas;
	private ItemListScreen itemListScreen;
	LanguageForm languageForm;
	private int hintTimer;
	boolean searchShown = false;

	int menuIndex = 0;
	/**
	 * Fixed 330 by 35 strip that holds the tab icons; it is drawn shifted by the two scroll
	 * offsets.
	 */
	private Image navBarBuffer = null;
	private Graphics navBarGraphics = null;
	private boolean scrollingRight = false;
	boolean scrollingLeft = false;
	private int rightScrollOffset = 0;
	private int leftScrollOffset = 0;
	/**
	 * Pixels scrolled so far; a scroll adds 8 per frame and ends on reaching 32, so it lasts 4
	 * frames.
	 */
	private int rightScrollDistance;
	private int leftScrollDistance;
	private int tabSlot;
	private int rightScrollStep = 0;
	private int leftScrollStep = 0;
	/**
	 * Tab that drawMenuBar lays out around; it only catches up with menuIndex when a scroll
	 * finishes.
	 */
	private int firstVisibleTab;
	private Thread loaderThread;
	private Image searchBarBg;
	private Image titleLogo;
	private String searchQuery = "";
	private boolean stopped = false;

	private DataNode screenData;
	/**
	 * Parallel to tabIcons: entry i holds the node whose icon is tabIcons[i].
	 */
	private DataNode[] tabNodes;
	boolean categoriesEnabled = false;
	/**
	 * Keyed "0" to "2"; filled once by the first canvas built, so a later one does not refill
	 * them.
	 */
	public static Hashtable languageNames = new Hashtable();
	public static Hashtable languageCodes = new Hashtable();
	private Image leftArrow;
	private Image rightArrow;
	Font font;
	private int loadingTicks = 0;
	private int splashTicks = 0;
	/**
	 * Five translated labels, Cancel first and Exit last, handed to Menu and CategoryScreen.
	 */
	private String[] menuLabels = new String[5];
	private String[] loadingTexts = new String[2];
	private ProgressPanel historyPanel;
	private String debugText = "";
	public boolean dialogVisible = false;
	int dialogSelection = 0;
	private String dialogMessage;
	private boolean quitDialog;
	/**
	 * When set, states 2 and 3 count 5 frames, about half a second, and then call finishLoading.
	 */
	boolean loading = false;
	private boolean resourcesStarted = false;
	private boolean pageDownloadable;
	private String pageUrl;
	private String pageDownloadUrl;
	private RecordStore historyStore = null;
	private int adLineCount = 0;

	/**
	 * Images loaded here are null if loading fails; the exception is swallowed.
	 */
	public MainCanvas(StylezMainMidlet midlet) {
		try {
			this.itemSelectImage = Image.createImage("/data/img/item_select.png");
			this.itemBgImage = Image.createImage("/data/img/item_bg.png");
		} catch (Exception ex) {
		}

		// Menginisialisasi variabel
		this.midlet = midlet;	
		instance = this;
		// Full-screen mode is switched on before reading the size, so the buffer covers the whole
		// display.
		this.setFullScreenMode(true);
		screenWidth = this.getWidth();
		screenHeight = this.getHeight();
		this.backBuffer = Image.createImage(screenWidth, screenHeight);
		this.backBufferGraphics = this.backBuffer.getGraphics();
		this.navBarBuffer = Image.createImage(330, 35);
		this.navBarGraphics = this.navBarBuffer.getGraphics();
		// Made only for its side effects; the object itself is not kept, and later code reaches it
		// through ResourceManager.instance.
		new ResourceManager(this.midlet, this);
		new BitmapFont(screenWidth, screenHeight);
		appModel = new AppModel(midlet);
		this.random = new Random();
		this.languageForm = new LanguageForm();
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		this.backBufferGraphics.setFont(this.font);
		this.loadAds();
		// Snapshot of the number of ad lines; state 3 uses it as the bound for picking a hint.
		this.adCount = this.adTexts.size();
		String language = ResourceManager.instance.readLanguage();
		ResourceManager.instance.loadLanguage(language);
		if (languageNames.size() <= 0) {
			languageNames.put("0", "English");
			languageNames.put("1", "Chinese");
			languageNames.put("2", "B.Indonesia");
			languageCodes.put("0", "en");
			languageCodes.put("1", "zh");
			languageCodes.put("2", "id");
		}

		// Loader STYLEZ
		this.loaderThread = new Thread(this);
		// Started last, so every field the loop reads is set; in the starting state 8 the loop
		// only repaints.
		this.loaderThread.start();
	}

	/**
	 * Each label is looked up by key with an English fallback; this must run before menuLabels is
	 * handed to a screen or the loading box is drawn.
	 */
	public final void loadStrings() {
		this.menuLabels[0] = ResourceManager.instance.translate("CANCEL", "Cancel");
		this.menuLabels[1] = ResourceManager.instance.translate("SETTING", "Settings");
		this.menuLabels[2] = ResourceManager.instance.translate("FEEBACK", "Feeback");
		this.menuLabels[3] = ResourceManager.instance.translate("HELP", "Help");
		this.menuLabels[4] = ResourceManager.instance.translate("EXIT", "Exit");
		this.loadingTexts[0] = ResourceManager.instance.translate("PLEASEWAIT", "Please wait...");
		this.loadingTexts[1] = ResourceManager.instance.translate("LOADCONTACT", "Loading...");
	}

	public final void loadImages() {
		// Strings come first so CategoryScreen below gets filled labels.
		this.loadStrings();
		this.searchBarBg = (Image) ResourceManager.instance.getResource("iSearchBarBg");
		this.mainBgImage = (Image) ResourceManager.instance.getResource("iMainBg");
		this.magnifierImage = (Image) ResourceManager.instance.getResource("iSearchMagnifier");
		this.navBgImage = (Image) ResourceManager.instance.getResource("iNavBg");
		this.leftArrow = (Image) ResourceManager.instance.getResource("iLeftArrow");
		this.rightArrow = (Image) ResourceManager.instance.getResource("iRightArrow");
		this.titleLogo = (Image) ResourceManager.instance.getResource("iTitleLogo");
		// The nav bar and the nav background use the same resource key.
		this.navBarImage = (Image) ResourceManager.instance.getResource("iNavBg");
		this.folderImage = (Image) ResourceManager.instance.getResource("iFolder");
		this.searchForm = new SearchForm();
		this.searchCanvas = new SearchResultCanvas(this.itemSelectImage, this.itemBgImage, this.navBarImage,
				this.starSprite, this.folderImage, this.navBgImage);
		this.itemListScreen = new ItemListScreen(this.itemSelectImage, this.itemBgImage, this.navBgImage, this.midlet);
		// Without ready resources the category screen is not built here; parseScreen builds it
		// later if categoriesEnabled is set.
		if (ResourceManager.instance.ready) {
			this.starSprite = (SpriteSheet) ResourceManager.instance.getResource("iStar");
			this.categoryScreen = new CategoryScreen(40, this.itemSelectImage, this.itemBgImage, this.midlet,
					this.menuLabels, null, this.itemListScreen, this.navBarImage, this.starSprite, this.folderImage);
			this.categoriesEnabled = true;
		}

	}

	public final void setSplashImage(Image image) {
		this.splashBanner = new PromoBanner(image, screenWidth, screenHeight);
	}

	/**
	 * Builds a new ProgressPanel and fills its entries from the store, keyed by record id as a
	 * string, then shows it by switching to state 7.
	 */
	public final void loadHistory() {
		this.historyPanel = new ProgressPanel(this.itemSelectImage, this.itemBgImage, this.navBgImage);
		ProgressPanel panel = this.historyPanel;

		try {
			try {
				// Opening with create set to false fails when the store does not exist; the catch
				// then creates it empty, so the panel shows no entries.
				panel.store = RecordStore.openRecordStore("History", false);

				// Record ids are read from 1 up to the record count; each holds a title and a size
				// written as decimal text by saveHistoryEntry.
				for(int index = 1; index <= panel.store.getNumRecords(); ++index) {
					byte[] record = panel.store.getRecord(index);
					DownloadItem item = new DownloadItem();
					ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
					DataInputStream dataStream = new DataInputStream(byteStream);
					item.title = dataStream.readUTF();
					item.size = Integer.parseInt(dataStream.readUTF());
					// selected ends up holding the last record read.
					panel.selected = item;
					panel.entries.put(Integer.toString(index), panel.selected);
				}
			} catch (Exception ex) {
				panel.store = RecordStore.openRecordStore("History", true);
			}
		} catch (Exception ex) {
		} finally {
			// Runs on both paths, so the store is closed whether it was read or just created.
			try {
				panel.store.closeRecordStore();
			} catch (Exception ex) {
			}

		}

		screenState = 7;
	}

	protected final void paint(Graphics graphics) {
		this.backBufferGraphics.setColor(138, 211, 239);
		this.backBufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
		// The splash draws over a plain fill; every other state tiles the main background one
		// pixel apart across the width.
		if (screenState != 1) {
			for(int x = 0; x < screenWidth; ++x) {
				this.backBufferGraphics.drawImage(this.mainBgImage, x, 0, 0);
			}
		}

		switch(screenState) {
		case 1: {
			PromoBanner banner = this.splashBanner;
			Graphics target = this.backBufferGraphics;
			// The image is centred on the banner: with banner width 240 and image width 100 it is
			// drawn at x 120 - 50 = 70.
			banner.halfWidth = banner.image.getWidth() >> 1;
			banner.halfHeight = banner.image.getHeight() >> 1;
			String version = ResourceManager.instance.translate("AppVer", "Pocketon Lite Ver.1.0.0");
			target.drawImage(banner.image, (banner.width >> 1) - banner.halfWidth,
					(banner.height >> 1) - banner.halfHeight, 0);
			target.setColor(0, 0, 0);
			banner.textX = banner.width >> 1;
			banner.textY = (banner.height >> 1) + banner.halfHeight;
			// In Chinese mode the system font is used and centred by hand with stringWidth;
			// otherwise BitmapFont draws the text.
			if (ResourceManager.instance.chineseMode) {
				int versionWidth = instance.font.stringWidth(version);
				target.drawString(version, banner.textX - (versionWidth >> 1), banner.textY, 0);
				int featureWidth = instance.font.stringWidth(banner.features[banner.featureIndex]);
				target.drawString(banner.features[banner.featureIndex], banner.textX - (featureWidth >> 1),
						banner.textY + 50, 0);
			} else {
				BitmapFont.drawText(version, banner.textX, banner.textY, 3, 1, target, 5);
				BitmapFont.drawText(banner.features[banner.featureIndex], banner.textX, banner.textY + 50, 3, 1,
						target, 5);
			}
			break;
		}
		case 2: {
			Menu menu = this.settingsMenu;
			Graphics target = this.backBufferGraphics;
			// Row y is top + 5 + row * (rowHeight + 5); with top 40 and rowHeight 30, row 2 starts
			// at 40 + 5 + 60 + 10 = 115.
			int rowHeight = menu.selectedBg.getHeight();
			target.setColor(0, 0, 0);
			for(int row = 0; row < menu.itemTitles.length; ++row) {
				if (menu.selectedIndex == row) {
					target.drawImage(menu.selectedBg, 5, menu.top + 5 + row * rowHeight + row * 5, 0);
					target.setColor(255, 255, 255);
					// Text starts 5 px right of the icon, which is drawn at x 7.
					BitmapFont.drawText(menu.itemTitles[row], 7 + menu.icons[row].getWidth() + 5,
							menu.top + 9 + row * rowHeight + row * 5, 3, 0, target, 3);
					if (row == 0) {
						// Row 0 adds the live history count, so the record store is opened on
						// every frame this menu is shown.
						BitmapFont.drawText(menu.itemDetails[row] + instance.getHistoryCount(),
								7 + menu.icons[row].getWidth() + 5, menu.top + 7 + row * rowHeight + row * 5 + 17,
								3, 0, target, 4);
					} else {
						BitmapFont.drawText(menu.itemDetails[row], 7 + menu.icons[row].getWidth() + 5,
								menu.top + 7 + row * rowHeight + row * 5 + 17, 3, 0, target, 4);
					}
				} else {
					target.drawImage(menu.itemBg, 5, menu.top + 5 + row * rowHeight + row * 5, 0);
					BitmapFont.drawText(menu.itemTitles[row], 7 + menu.icons[row].getWidth() + 5,
							menu.top + 9 + row * rowHeight + row * 5, 3, 0, target, 5);
					target.setColor(70, 70, 70);
					if (row == 0) {
						BitmapFont.drawText(menu.itemDetails[row] + instance.getHistoryCount(),
								7 + menu.icons[row].getWidth() + 5, menu.top + 7 + row * rowHeight + row * 5 + 17,
								3, 0, target, 6);
					} else {
						BitmapFont.drawText(menu.itemDetails[row], 7 + menu.icons[row].getWidth() + 5,
								menu.top + 7 + row * rowHeight + row * 5 + 17, 3, 0, target, 6);
					}
				}
				target.drawImage(menu.icons[row], 7, menu.top + 7 + row * rowHeight + row * 5, 0);
			}
			// Drawn after the rows so the popup sits on top of them.
			menu.draw(target, menu.popupOpen, menu.popupIndex);
			// The bars are drawn after the body, so they cover its edges.
			this.drawTitleBar(this.backBufferGraphics);
			this.drawMenuBar(this.backBufferGraphics);
			this.drawHintBar(this.backBufferGraphics);
			break;
		}
		case 3:
			this.categoryScreen.paint(this.backBufferGraphics);
			this.drawTitleBar(this.backBufferGraphics);
			this.drawMenuBar(this.backBufferGraphics);
			this.drawHintBar(this.backBufferGraphics);
			break;
		case 4:
		case 5:
		case 8:
		default:
			break;
		case 6:
			this.drawTitleBar(this.backBufferGraphics);
			this.searchCanvas.paint(this.backBufferGraphics);
			this.drawHintBar(this.backBufferGraphics);
			break;
		case 7:
			this.historyPanel.paint(this.backBufferGraphics);
			break;
		case 9:
			this.itemListScreen.paint(this.backBufferGraphics);
		}

		// The dialog and loading box go straight onto the screen graphics, above the copied
		// buffer.
		graphics.drawImage(this.backBuffer, 0, 0, 0);
		this.drawDialog(graphics);
		if (this.loading) {
			graphics.setColor(0, 0, 255);
			// The loading box has a fixed x of 50 and width of 130, and sits a third of the way
			// down the screen.
			graphics.fillRoundRect(50, screenHeight / 3, 130, 80, 10, 10);
			if (ResourceManager.instance.chineseMode) {
				graphics.drawString(this.loadingTexts[0], screenWidth / 8 + 40, screenHeight / 4 + 50, 0);
				graphics.drawString(this.loadingTexts[1], screenWidth / 8 + 50, screenHeight / 4 + 70, 0);
			} else {
				BitmapFont.drawText(this.loadingTexts[0], screenWidth / 8 + 40, screenHeight / 4 + 50, 4, 0, graphics, 3);
				BitmapFont.drawText(this.loadingTexts[1], screenWidth / 8 + 50, screenHeight / 4 + 70, 4, 0, graphics, 3);
			}

			graphics.setColor(255, 255, 255);
			graphics.drawRoundRect(50, screenHeight / 3, 130, 80, 10, 10);
		}

		graphics.drawString(this.debugText, 0, 100, 0);
	}

	/**
	 * Only stores the text and kind; callers set dialogVisible themselves to show it.
	 */
	public final void showDialog(String message, boolean quit) {
		this.dialogMessage = message;
		this.quitDialog = quit;
	}

	private void drawDialog(Graphics graphics) {
		if (this.dialogVisible) {
			int quarterWidth = screenWidth / 4;
			// The 65 px left for the bars is taken off first; on a 240 by 320 screen quarterWidth
			// is 60 and quarterHeight is 63, giving a box at (60, 93) of 120 by 126.
			int quarterHeight = (screenHeight - 65) / 4;
			String okText = ResourceManager.instance.translate("OK", "OK");
			String noText = ResourceManager.instance.translate("NO", "NO");
			int button;
			if (this.quitDialog) {
				// The quit dialog box is 15 px wider on each side and is filled in whatever colour
				// was last set.
				graphics.fillRect(quarterWidth - 15, quarterHeight + 30, (quarterWidth << 1) + 30, quarterHeight << 1);
				graphics.drawRect(quarterWidth, quarterHeight + 30, quarterWidth << 1, quarterHeight << 1);
			} else {
				graphics.setColor(0, 0, 0);
				graphics.fillRect(quarterWidth, quarterHeight + 30, quarterWidth << 1, quarterHeight << 1);
				graphics.setColor(255, 255, 255);
				graphics.drawRect(quarterWidth, quarterHeight + 30, quarterWidth << 1, quarterHeight << 1);
			}

			graphics.setColor(255, 255, 255);
			if (ResourceManager.instance.chineseMode) {
				for(button = 0; button < 2; ++button) {
					if (this.dialogSelection == button) {
						graphics.setColor(255, 255, 255);
						// Buttons sit side by side 52 px apart (50 in the bitmap-font branch), at
						// y 2 * quarterHeight + 40; the selected one is filled blue, the other
						// gray.
						graphics.drawRoundRect(9 + quarterWidth + button * 52, 29 + (quarterHeight << 1) + 10, 50, 31, 5, 5);
						graphics.setColor(0, 0, 255);
						graphics.fillRoundRect(10 + quarterWidth + button * 52, 30 + (quarterHeight << 1) + 10, 49, 30, 5, 5);
					} else {
						graphics.setColor(255, 255, 255);
						graphics.drawRoundRect(9 + quarterWidth + button * 52, 29 + (quarterHeight << 1) + 10, 50, 31, 5, 5);
						graphics.setColor(128, 128, 128);
						graphics.fillRoundRect(10 + quarterWidth + button * 52, 30 + (quarterHeight << 1) + 10, 49, 30, 5, 5);
					}
				}
			} else {
				for(button = 0; button < 2; ++button) {
					if (this.dialogSelection == button) {
						graphics.setColor(255, 255, 255);
						graphics.drawRoundRect(14 + quarterWidth + button * 50, 29 + (quarterHeight << 1) + 10, 46, 21, 5, 5);
						graphics.setColor(0, 0, 255);
						graphics.fillRoundRect(15 + quarterWidth + button * 50, 30 + (quarterHeight << 1) + 10, 45, 20, 5, 5);
					} else {
						graphics.setColor(255, 255, 255);
						graphics.drawRoundRect(14 + quarterWidth + button * 50, 29 + (quarterHeight << 1) + 10, 46, 21, 5, 5);
						graphics.setColor(128, 128, 128);
						graphics.fillRoundRect(15 + quarterWidth + button * 50, 30 + (quarterHeight << 1) + 10, 45, 20, 5, 5);
					}
				}
			}

			if (!this.quitDialog) {
				// The message is split into two lines at length / 2 - 2; a 20-character message
				// gives characters 0 to 7 and 8 to 19.
				String firstHalf = this.dialogMessage.substring(0, this.dialogMessage.length() / 2 - 2);
				String secondHalf = this.dialogMessage.substring(this.dialogMessage.length() / 2 - 2, this.dialogMessage.length());
				if (ResourceManager.instance.chineseMode) {
					graphics.setColor(255, 255, 255);
					int textWidth = this.font.stringWidth(this.dialogMessage);
					graphics.drawString(this.dialogMessage, (quarterWidth << 1) - (textWidth >> 1) - 17, quarterHeight + 40 + 10, 0);
					graphics.drawString(okText, quarterWidth + 25 - (this.font.stringWidth(okText) >> 1), 45 + (quarterHeight << 1), 0);
					graphics.drawString(noText, quarterWidth + 79 - (this.font.stringWidth(noText) >> 1), 45 + (quarterHeight << 1), 0);
				} else {
					BitmapFont.drawText(firstHalf, quarterWidth << 1, quarterHeight + 30 + 10, 3, 1, graphics, 3);
					BitmapFont.drawText(secondHalf, quarterWidth << 1, quarterHeight + 30 + 22, 3, 1, graphics, 3);
					BitmapFont.drawText(okText, quarterWidth + 35, 45 + (quarterHeight << 1), 3, 1, graphics, 3);
					BitmapFont.drawText(noText, quarterWidth + 85, 45 + (quarterHeight << 1), 3, 1, graphics, 3);
				}
			} else if (ResourceManager.instance.chineseMode) {
				graphics.setColor(255, 255, 255);
				int textWidth = this.font.stringWidth(this.dialogMessage);
				graphics.drawString(this.dialogMessage, (quarterWidth << 1) - (textWidth >> 1) - 17, quarterHeight + 40 + 10, 0);
				graphics.drawString(okText, quarterWidth + 25 - (this.font.stringWidth(okText) >> 1), 45 + (quarterHeight << 1), 0);
				graphics.drawString(noText, quarterWidth + 79 - (this.font.stringWidth(noText) >> 1), 45 + (quarterHeight << 1), 0);
			} else {
				BitmapFont.drawText(this.dialogMessage, quarterWidth << 1, quarterHeight + 50 + 10, 3, 1, graphics, 3);
				BitmapFont.drawText(okText, quarterWidth + 35, 45 + (quarterHeight << 1), 3, 1, graphics, 3);
				BitmapFont.drawText(noText, quarterWidth + 85, 45 + (quarterHeight << 1), 3, 1, graphics, 3);
			}
		}

	}

	private void drawHintBar(Graphics graphics) {
		int x;
		// Tiles the search bar background one pixel apart from y 16 across the width.
		for(x = 0; x < screenWidth; ++x) {
			graphics.drawImage(this.searchBarBg, x, 16, 0);
		}

		if (this.hintVisible) {
			graphics.setColor(0, 0, 0);
			if (!this.hintPaused) {
				--this.hintOffsetY;
			}

			// At y 3 the hint holds for 20 frames, then resumes; from 20 it takes 17 frames to
			// reach 3, and after the pause 14 more to pass -10.
			if (this.hintOffsetY == 3) {
				this.hintPaused = true;
				++this.hintFrameCount;
				if (this.hintFrameCount == 20) {
					this.hintPaused = false;
					this.hintFrameCount = 0;
				}
			}

			if (this.hintOffsetY < -10) {
				// Hiding also resets hintTimer, so run brings up the next hint 50 ticks later.
				this.hintVisible = false;
				this.hintTimer = 0;
			}

			String adText = (String) this.adTexts.get(String.valueOf(this.hintAdIndex));
			if (ResourceManager.instance.chineseMode) {
				graphics.setColor(198, 238, 229);
				x = this.font.stringWidth(adText);
				graphics.drawString(adText, screenWidth - x, this.hintOffsetY, 0);
			} else {
				BitmapFont.drawText(adText, 238, this.hintOffsetY, 2, 2, graphics, 7);
			}
		}

		String searchHint = ResourceManager.instance.translate("SEARCH_HINT_#", "Search more content");
		graphics.drawImage(this.magnifierImage, 20, 20, 0);
		graphics.setColor(255, 255, 255);
		graphics.fillRoundRect(43, 20, screenWidth - 45, 15, 5, 5);
		graphics.setColor(0, 0, 0);
		graphics.drawRect(0, 0, screenWidth, 40);
		graphics.drawRoundRect(43, 20, screenWidth - 45, 15, 5, 5);
		if (ResourceManager.instance.chineseMode) {
			graphics.setColor(0, 0, 0);
			graphics.drawString(searchHint, 45, 18, 0);
		} else {
			BitmapFont.drawText(searchHint, 45, 22, 2, 0, graphics, 2);
		}

	}

	/**
	 * Needs tabNodes filled and menuIndex in range, since the current tab's tag is drawn 4 px
	 * right of the logo.
	 */
	public final void drawTitleBar(Graphics graphics) {
		graphics.setColor(0, 91, 174);
		graphics.fillRect(0, 0, screenWidth, 15);
		graphics.setColor(0, 0, 0);
		graphics.drawRect(0, 0, screenWidth, 15);
		graphics.drawImage(this.titleLogo, 16, 0, 0);
		if (ResourceManager.instance.chineseMode) {
			graphics.setColor(255, 255, 255);
			graphics.drawString(this.tabNodes[this.menuIndex].tag, 20 + this.titleLogo.getWidth(), 0, 0);
		} else {
			BitmapFont.drawText(this.tabNodes[this.menuIndex].tag, 20 + this.titleLogo.getWidth(), 3, 4, 0, graphics, 1);
		}

	}

	private void drawMenuBar(Graphics graphics) {
		int tileWidth = this.tabIcons[0].getTile(0, 0).getWidth();
		int x;
		int slot;
		// The finish check runs before the offset update and zeroes the step, so the last frame
		// draws at offset 0: offsets go -8, -16, -24, then 0 with the new firstVisibleTab.
		if (this.scrollingRight) {
			this.rightScrollStep = 8;
			this.rightScrollDistance += this.rightScrollStep;
			if (this.rightScrollDistance >= 32) {
				this.rightScrollDistance = 0;
				this.rightScrollStep = 0;
				this.firstVisibleTab = this.menuIndex;
				this.rightScrollOffset = 0;
				this.scrollingRight = false;
				// Tab 0 is the settings menu, so only other tabs reload the category screen from
				// their node.
				if (this.menuIndex != 0) {
					this.categoryScreen.clear();
					this.categoryScreen.load(this.tabNodes[this.menuIndex]);
				}
			}
		}

		if (this.scrollingLeft) {
			this.leftScrollStep = 8;
			this.leftScrollDistance -= this.leftScrollStep;
			if (this.leftScrollDistance <= -32) {
				this.leftScrollDistance = 0;
				this.leftScrollStep = 0;
				this.firstVisibleTab = this.menuIndex;
				this.leftScrollOffset = 0;
				this.scrollingLeft = false;
				if (this.menuIndex != 0) {
					this.categoryScreen.clear();
					this.categoryScreen.load(this.tabNodes[this.menuIndex]);
				}
			}
		}

		this.rightScrollOffset -= this.rightScrollStep;
		this.leftScrollOffset += this.leftScrollStep;
		this.navBarGraphics.fillRect(0, 0, 330, screenHeight);

		for(x = 0; x < 330; ++x) {
			this.navBarGraphics.drawImage(this.navBgImage, x, 0, 0);
		}

		if (!ResourceManager.instance.needsSetup || ResourceManager.instance.ready) {
			// Slot count is (screenWidth - 70) / tile height; with width 240 and tiles 34 high
			// that is 5.
			x = (screenWidth - 70) / this.tabIcons[0].getTile(0, 0).getHeight();

			for(slot = 0; slot < x; ++slot) {
				// Adding length - 2 puts firstVisibleTab in slot 2; with 5 tabs and
				// firstVisibleTab 0 the slots show 3, 4, 0, 1, 2.
				this.tabSlot = this.firstVisibleTab + slot + (this.tabIcons.length - 2);
				if (this.tabSlot >= this.tabIcons.length) {
					this.tabSlot %= this.tabIcons.length;
				}

				if (this.tabSlot < 0) {
					this.tabSlot = this.tabIcons.length;
				}

				// Only the current tab, and only while no scroll runs, uses the first tile row;
				// all others use the second.
				if (this.tabSlot == this.menuIndex) {
					if (!this.scrollingRight && !this.scrollingLeft) {
						this.navBarGraphics.drawImage(this.tabIcons[this.tabSlot].getTile(0, 0), 85 + slot * tileWidth + (slot << 1), 0, 0);
					} else {
						this.navBarGraphics.drawImage(this.tabIcons[this.tabSlot].getTile(0, 1), 85 + slot * tileWidth + (slot << 1), 0, 0);
					}
				} else {
					this.navBarGraphics.drawImage(this.tabIcons[this.tabSlot].getTile(0, 1), 85 + slot * tileWidth + (slot << 1), 0, 0);
				}
			}
		} else {
			this.navBarGraphics.drawImage(this.tabIcons[0].getTile(0, 0), 50 + tileWidth * 3 + 6, 0, 0);
		}

		// Slot x is 85 + slot * (tileWidth + 2) inside the strip, and the strip itself starts 45
		// px left of the screen edge plus the scroll offsets.
		graphics.drawImage(this.navBarBuffer, -45 + this.rightScrollOffset + this.leftScrollOffset, 285, 0);
		String menuText = ResourceManager.instance.translate("MENU", "Menu");
		String adminText = ResourceManager.instance.translate("ADMIN", "Admin");
		if (ResourceManager.instance.chineseMode) {
			graphics.setColor(255, 255, 255);
			slot = this.font.stringWidth(adminText);
			graphics.drawString(menuText, 0, 290, 0);
			graphics.drawString(adminText, screenWidth - slot, 290, 0);
			graphics.drawImage(this.leftArrow, 10, 310, 0);
			graphics.drawImage(this.rightArrow, screenWidth - 15, 310, 0);
		} else {
			BitmapFont.drawText(menuText, 0, 290, 3, 0, graphics, 3);
			BitmapFont.drawText(adminText, screenWidth - 5, 290, 3, 2, graphics, 3);
			graphics.drawImage(this.leftArrow, 10, 300, 0);
			graphics.drawImage(this.rightArrow, screenWidth - 15, 300, 0);
		}

	}

	/**
	 * Stored for finishLoading, which opens this page in appModel.
	 */
	public final void setPage(String url, String downloadUrl, boolean downloadable) {
		this.pageDownloadable = downloadable;
		this.pageUrl = url;
		this.pageDownloadUrl = downloadUrl;
	}

	protected final void keyPressed(int keyCode) {
		int gameAction = super.getGameAction(keyCode);
		// A visible dialog takes every key; screen handling and tab switching are skipped until it
		// closes.
		if (this.dialogVisible) {
			// LEFT and RIGHT wrap the selection between the two buttons 0 and 1.
			if (gameAction == LEFT) {
				--this.dialogSelection;
				if (this.dialogSelection < 0) {
					this.dialogSelection = 1;
				}
			}
	
			if (gameAction == RIGHT) {
				++this.dialogSelection;
				if (this.dialogSelection > 1) {
					this.dialogSelection = 0;
				}
			}
	
			if (this.quitDialog) {
				// In the quit dialog button 0 exits, button 1 closes the dialog.
				if (gameAction == FIRE) {
					if (this.dialogSelection == 0) {
						try {
							StylezMainMidlet.instance.destroyApp(true);
						} catch (Exception ex) {
						}
					} else {
						this.dialogVisible = false;
					}
				}
			} else if (gameAction == FIRE) {
				// Button 0 first asks the platform to open a web page; either button then ends the
				// app.
				try {
					if (this.dialogSelection == 0) {
						this.midlet.platformRequest("http://wap.pocketon.example");
					}
					this.midlet.destroyApp(true);
				} catch (Exception ex) {
				}
			}
		} else {
			switch(screenState) {
			case 1:
			case 4:
			case 5:
			default:
				break;
			case 2: {
				Menu menu = this.settingsMenu;
				if (menu.popupOpen) {
					// Both the popup and the item list wrap at their ends.
					if (gameAction == UP) {
						--menu.popupIndex;
						if (menu.popupIndex < 0) {
							menu.popupIndex = menu.labels.length - 1;
						}
					}
	
					if (gameAction == DOWN) {
						++menu.popupIndex;
						if (menu.popupIndex > menu.labels.length - 1) {
							menu.popupIndex = 0;
						}
					}
				} else {
					if (gameAction == UP) {
						--menu.selectedIndex;
						if (menu.selectedIndex < 0) {
							menu.selectedIndex = menu.itemTitles.length - 1;
						}
					}
	
					if (gameAction == DOWN) {
						++menu.selectedIndex;
						if (menu.selectedIndex >= menu.itemTitles.length) {
							menu.selectedIndex = 0;
						}
					}
	
					// Item 0 opens the history list, which loadHistory shows as state 7.
					if (gameAction == FIRE && menu.selectedIndex == 0) {
						instance.loadHistory();
					}
				}
	
				if (gameAction == FIRE && menu.popupOpen) {
					// The chosen label is matched by string value against labels 1 to 4; any other
					// label, such as Cancel, only closes the popup.
					if (menu.labels[menu.popupIndex].equals(menu.labels[1])) {
						instance.languageForm.show();
						screenState = 8;
					} else if (menu.labels[menu.popupIndex].equals(menu.labels[2])) {
						try {
							menu.midlet.platformRequest("http://wap.pocketon.example/index.php?c=show_feedback&key="
									+ ResourceManager.instance.sessionKey);
							menu.midlet.destroyApp(true);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					} else if (menu.labels[menu.popupIndex].equals(menu.labels[3])) {
						// Setting loading makes the run loop call finishLoading 5 frames later,
						// which opens this page.
						instance.setPage("resource://help.htm", null, false);
						instance.loading = true;
					} else if (menu.labels[menu.popupIndex].equals(menu.labels[4])) {
						instance.showDialog(ResourceManager.instance.translate("QUIT", "Are you sure you want to exit?"), true);
						instance.dialogVisible = true;
					}
	
					menu.popupOpen = false;
					menu.popupIndex = 0;
				}
	
				// left soft key opens the popup menu
				if (keyCode == -6 && !menu.popupOpen) {
					menu.popupOpen = true;
				}
	
				// right soft key returns to the first tab
				if (keyCode == -7) {
					// The scroll flag starts the tab strip animation back to the first tab.
					instance.scrollingLeft = true;
					instance.menuIndex = 0;
					screenState = 2;
				}
				break;
			}
			case 3:
				this.categoryScreen.keyPressed(gameAction, keyCode);
				break;
			case 6:
				this.searchCanvas.keyPressed(gameAction, keyCode);
				break;
			case 7: {
				ProgressPanel panel = this.historyPanel;
				if (gameAction == UP) {
					--panel.selectedIndex;
					if (panel.selectedIndex < 0) {
						panel.selectedIndex = panel.entries.size() - 1;
					}
				}

				if (gameAction == DOWN) {
					++panel.selectedIndex;
					if (panel.selectedIndex >= panel.entries.size()) {
						panel.selectedIndex = 0;
					}
				}

				if (keyCode == -7) {
					screenState = 2;
				}
				break;
			}
			case 9:
				this.itemListScreen.keyPressed(gameAction, keyCode);
			}
	
			// While a form is shown (states 4 and 5), or before the tabs are read (the splash), LEFT
			// and RIGHT do not switch tabs.
			if (screenState != 5 && screenState != 4 && this.tabIcons != null) {
				if (gameAction == LEFT) {
					this.scrollingLeft = true;
					--this.menuIndex;
					if (this.menuIndex < 0) {
						this.menuIndex = this.tabIcons.length - 1;
					}
				}
	
				if (gameAction == RIGHT) {
					this.scrollingRight = true;
					++this.menuIndex;
					if (this.menuIndex > this.tabIcons.length - 1) {
						this.menuIndex = 0;
					}
				}
			}
	
			// '#' key, once the search form is made after the splash
			if (keyCode == KEY_POUND && this.searchForm != null) {
				this.searchForm.show();
				screenState = 5;
			}
		}

	}

	/**
	 * Shows this canvas again and starts the search; the state is not changed here.
	 */
	public final void showSearchResult(String query) {
		this.searchQuery = query;
		StylezMainMidlet.display.setCurrent(this);
		this.searchCanvas.search(this.searchQuery);
	}

	public final void openMainMenu(boolean stop) {
		if (stop) {
			// Setting stopped, like clearing loaderThread, ends the while loop in run at its next
			// check.
			this.loaderThread = null;
			this.stopped = true;
		} else {
			// stopped is cleared before the new loop starts, and the loop of an older thread ends
			// once loaderThread names another thread.
			this.stopped = false;
			this.loaderThread = new Thread(this);
			this.loaderThread.start();
			LazyData data = new LazyData();
			data.path = "Main Menu";
			// The tree is parsed here and again by showScreen, which first clears the tab fields.
			DataNode root = data.getData();
			this.parseScreen(root);
			this.showScreen(root);
		}

	}

	/**
	 * Expects a ".content" child holding a ".tab" list; without it no field but screenData
	 * changes, and any exception leaves the arrays part-filled.
	 */
	public final void parseScreen(DataNode node) {
		try {
			this.screenData = node;
			DataNode content = null;
			if ((content = this.screenData.getChild(".content")) != null) {
				DataNode tabs = content.getChild(".tab");
				int tabCount = tabs.childCount();
				this.tabIcons = new SpriteSheet[tabCount];
				this.tabNodes = new DataNode[tabCount];

				for(int index = 0; index < tabCount; ++index) {
					this.tabNodes[index] = tabs.getChildAt(index);
					// Each tab's image reference path is the resource key of its icon sprite.
					SpriteSheet icon = (SpriteSheet) ResourceManager.instance.getResource(this.tabNodes[index].imageRef.getPath());
					this.tabIcons[index] = icon;
					// The tab tagged "Control Panel" becomes the settings menu, built from the
					// "selection" child of its resolved node.
					if (this.tabNodes[index].tag.equals("Control Panel")) {
						DataNode panel = this.tabNodes[index].resolve();
						DataNode selection = panel.getChild("selection");
						this.settingsMenu = new Menu(this.itemSelectImage, this.itemBgImage, 40, selection, this.menuLabels,
								null, this.midlet);
					}
				}

				if (this.categoriesEnabled) {
					if (this.starSprite == null) {
						this.starSprite = (SpriteSheet) ResourceManager.instance.getResource("iStar");
					}

					if (this.categoryScreen == null) {
						this.categoryScreen = new CategoryScreen(40, this.itemSelectImage, this.itemBgImage, this.midlet,
								this.menuLabels, null, this.itemListScreen, this.navBarImage, this.starSprite,
								this.folderImage);
					}
				}

				return;
			}
		} catch (Exception ex) {
		}

	}

	/**
	 * Clearing first means a screen without a control panel tab leaves settingsMenu null rather
	 * than keeping the old one.
	 */
	public final void showScreen(DataNode node) {
		this.categoriesEnabled = true;
		this.settingsMenu = null;
		this.tabIcons = null;
		this.tabNodes = null;
		this.parseScreen(node);
	}

	/**
	 * Stops the loop, so this canvas is not repainted again until openMainMenu(false) restarts it.
	 */
	private void finishLoading() {
		this.openMainMenu(true);
		this.appModel.open(this.pageUrl, this.pageDownloadUrl, this.pageDownloadable);
		Display.getDisplay(this.midlet).setCurrent(this.appModel);
	}

	public final void run() {
		// Checking the thread as well lets a restarted loop retire the old one.
		while(!this.stopped && Thread.currentThread() == this.loaderThread) {
			this.frameStart = System.currentTimeMillis();
			switch(screenState) {
			case 1: {
				++this.splashTicks;
				// Startup continues only once, at tick 50, about 5 seconds in.
				if (!this.resourcesStarted && this.splashTicks == 50) {
					ResourceManager.instance.continueStartup();
					this.resourcesStarted = true;
				}

				PromoBanner banner = this.splashBanner;
				int ticks = this.splashTicks;
				// The feature line below the banner changes every 10 ticks, about once a second,
				// wrapping to the first.
				if (ticks % 10 == 0) {
					++banner.featureIndex;
					if (banner.featureIndex >= banner.features.length) {
						banner.featureIndex = 0;
					}
				}
				break;
			}
			case 2:
				if (this.loading) {
					++this.loadingTicks;
				}

				if (this.loadingTicks == 5) {
					this.finishLoading();
					this.loading = false;
					this.loadingTicks = 0;
				}

				++this.hintTimer;
				// With no ad lines read there is no hint to show, and nextInt needs a positive bound.
				if (this.hintTimer == 50 && this.adTexts.size() > 0) {
					this.hintAdIndex = this.random.nextInt(this.adTexts.size());
					this.hintVisible = true;
					this.hintOffsetY = 20;
				}

				// Leaving tab 0 moves to the category state; state 3 comes back here when
				// menuIndex returns to 0.
				if (this.menuIndex != 0) {
					this.hintTimer = 0;
					screenState = 3;
				}
				break;
			case 3:
				++this.hintTimer;
				if (this.loading) {
					++this.loadingTicks;
				}

				if (this.loadingTicks == 5) {
					this.finishLoading();
					this.loading = false;
					this.loadingTicks = 0;
				}

				if (this.hintTimer == 50 && this.adCount > 0) {
					this.hintAdIndex = this.random.nextInt(this.adCount);
					this.hintVisible = true;
					this.hintOffsetY = 20;
				}

				if (this.menuIndex == 0) {
					// Returning to tab 0 resets the menu selection, closes the popup and hides any
					// dialog.
					Menu menu = this.settingsMenu;
					menu.selectedIndex = 0;
					menu.popupOpen = false;
					menu.popupIndex = 0;
					instance.dialogVisible = false;
					instance.dialogSelection = 0;
					screenState = 2;
				}
				break;
			case 4:
				// finishLoading stops the loop, so this runs once per restart.
				this.finishLoading();
				break;
			case 6:
				if (!this.searchShown) {
					this.searchShown = true;
				}
				break;
			}

			this.repaint();
			// Frame time includes the repaint request, not the paint itself, which runs on the UI
			// thread.
			this.frameTime = System.currentTimeMillis() - this.frameStart;

			try {
				if (this.frameTime < this.frameDelay) {
					Thread.sleep(this.frameDelay - this.frameTime);
				}
			} catch (Exception ex) {
			}
		}

	}

	/**
	 * Returns 0 when the store does not exist or cannot be read.
	 */
	public final int getHistoryCount() {
		int count = 0;

		try {
			this.historyStore = RecordStore.openRecordStore("History", false);
			count = this.historyStore.getNumRecords();
			this.historyStore.closeRecordStore();
		} catch (Exception ex) {
		}

		return count;
	}

	/**
	 * Writes the same two-UTF format that loadHistory reads: the title, then the size as decimal
	 * text.
	 */
	public final void saveHistoryEntry(DownloadItem item) {
		byte[] bytes = null;

		try {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(byteStream);
			dataStream.writeUTF(item.title);
			dataStream.writeUTF(Integer.toString(item.size));
			dataStream.flush();
			bytes = byteStream.toByteArray();
			this.historyStore = RecordStore.openRecordStore("History", false);
			this.historyStore.getNumRecords();
			this.historyStore.addRecord(bytes, 0, bytes.length);
		} catch (Exception ex) {
			// The first open fails when the store does not exist; it is created and the add is
			// tried once more.
			try {
				this.historyStore = RecordStore.openRecordStore("History", true);
				this.historyStore.addRecord(bytes, 0, bytes.length);
			} catch (Exception retryEx) {
			}
		} finally {
			try {
				this.historyStore.closeRecordStore();
			} catch (Exception ex) {
			}

		}

	}

	private void loadAds() {
		try {
			// When the file is absent the stream is null, the read throws, and the catch leaves
			// adTexts empty.
			InputStream stream = this.getClass().getResourceAsStream("/ads.txt");
			StringBuffer line = new StringBuffer();

			int read;
			// Lines are stored under keys "0", "1" and so on; text after the last newline is a line
			// too, and a carriage return stays in the line.
			while((read = stream.read()) != -1 || line.length() > 0) {
				char ch;
				// Each byte is cast straight to a char, so "a\nb" gives "0" = "a" and "1" = "b",
				// and a trailing newline adds no empty line.
				if ((ch = (char)read) == '\n' || read == -1) {
					String text = line.toString();
					this.adTexts.put(String.valueOf(this.adLineCount), text);
					++this.adLineCount;
					line.delete(0, line.length());
				} else {
					line.append(ch);
				}
			}

			stream.close();
		} catch (Exception ex) {
		}
	}
}
