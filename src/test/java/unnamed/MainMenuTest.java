/*
 * Runs the jobs on one MIDlet started from an empty memory store, in method-name order. job01 must
 * come first, since it watches the first start. Every other job begins at the main menu,
 * screenState 2, and returns there before it ends; openGamesTab, openMediaTab and backFromPage do
 * most of that navigation. job10 leaves Chinese mode on for the jobs after it, and job13 ends the
 * MIDlet, so it must come last.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Program.*;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.cache.store.ResourceManager;

/** The jobs that keep the MIDlet running, in one run of it from an empty record store; Exit ends it last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
	static final String CONTENT = "http://wap.content.example/?m=content";

	@BeforeClass
	public static void launchOnEmptyStore() throws Exception {
		startStub("1.0.0", "stubs/catalog.txt");
		launch("memory");
	}

	/**
	 * Counts '\n' characters, so a last line without a line break is not counted.
	 */
	static int lines(String resource) throws Exception {
		int count = 0;
		try (InputStream in = MainMenuTest.class.getResourceAsStream(resource)) {
			for (int c; (c = in.read()) != -1;) {
				count += c == '\n' ? 1 : 0;
			}
		}
		return count;
	}

	static AppModel openedPage() throws InterruptedException {
		waitFor(() -> current() == MainCanvas.instance.appModel, "the page");
		return MainCanvas.instance.appModel;
	}

	/**
	 * The page's right soft key leaves it. The helper then presses LEFT and waits until
	 * screenState is 2 again, so the next job starts from the main menu.
	 */
	static void backFromPage(AppModel page) throws InterruptedException {
		page.keyPressed(RIGHT_SOFT);
		waitFor(() -> current() == MainCanvas.instance, "the main canvas");
		keys(LEFT);
		waitFor(() -> MainCanvas.screenState == 2, "the main menu");
	}

	@Test
	public void job01FirstStartRegistersStoresSyncsAndShowsTheMainMenu() throws Exception {
		waitFor(() -> MainCanvas.screenState == 1 && field(MainCanvas.instance, "splashBanner") != null
				&& ((PromoBanner) field(MainCanvas.instance, "splashBanner")).textY > 0, "the splash drawn");
		// Keys pressed while the splash shows do not stop the start from reaching the main menu.
		keys(LEFT, RIGHT, HASH);
		PromoBanner splash = (PromoBanner) field(MainCanvas.instance, "splashBanner");
		assertEquals(120, splash.image.getWidth());
		assertEquals(160 + 40, splash.textY);
		waitForMainMenu();
		// The first request is the registration, carrying a pin parameter.
		assertTrue(served.get(0).contains("c=init") && served.get(0).contains("&pin="));
		assertEquals(32, ResourceManager.instance.sessionKey.length());
		RecordStore keys = RecordStore.openRecordStore("MobeepJ2MELite.KEY", false);
		// One key record per line of the two default files, plus three more.
		assertEquals(lines("/splashdefault.txt") + lines("/default.txt") + 3, keys.getNumRecords());
		for (String tab : new String[] { "Games", "Apps", "Media" }) {
			assertTrue(served.toString().contains("c=list&tab=" + tab));
		}
		assertArrayEquals(new String[] { "Download History", "Settings", "Search" }, Menu.instance.itemTitles);
		assertEquals(4, ((Object[]) field(MainCanvas.instance, "tabIcons")).length);
	}

	@Test
	public void job03BrowseTabShowsItsFoldersAndItems() throws Exception {
		// The Games tab has three rows: the Action folder (two items), the Puzzle folder and Chess
		// Master, which is keyed "2" by its row.
		Hashtable products = openGamesTab();
		Hashtable folders = (Hashtable) field(CategoryScreen.instance, "folders");
		LabeledCount action = (LabeledCount) folders.get("0");
		assertEquals("Action", action.label);
		assertEquals(2, action.count);
		assertEquals("Puzzle", ((LabeledCount) folders.get("1")).label);
		DownloadItem chess = (DownloadItem) products.get("2");
		assertEquals("Chess Master", chess.title);
		assertEquals(256000, chess.size);
		assertEquals("Board", chess.genre);
		assertEquals("Game", chess.type);
		assertEquals(35, chess.rating);
		// UP from the first row wraps to the third and last, which already fits on screen, so
		// nothing scrolls.
		keys(UP);
		assertEquals(2, field(CategoryScreen.instance, "selectedIndex"));
		assertEquals(2, field(CategoryScreen.instance, "firstVisible"));
		assertEquals(0, field(CategoryScreen.instance, "scrollOffset"));
		keys(LEFT);
		waitFor(() -> MainCanvas.screenState == 2, "the main menu");

		openMediaTab();
		// Seven rows start at y 45, 43 pixels apart, so the last is drawn at 45 + 6 * 43 = 303.
		waitFor(() -> (Integer) field(CategoryScreen.instance, "itemY") == 45 + 6 * 43, "the Media tab's rows drawn");
		keys(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
		// Six DOWNs reach the seventh row, and the list scrolls by one 43 pixel row.
		assertEquals(-43, field(CategoryScreen.instance, "scrollOffset"));
		keys(UP, UP, UP, UP, UP, UP);
		assertEquals(0, field(CategoryScreen.instance, "selectedIndex"));
		assertEquals(0, field(CategoryScreen.instance, "scrollOffset"));
		keys(RIGHT);
		waitFor(() -> MainCanvas.screenState == 2, "the main menu");
	}

	/** LEFT from the main menu to the Media tab, whose two folders and five items make seven rows. */
	static void openMediaTab() throws InterruptedException {
		keys(LEFT);
		waitFor(() -> MainCanvas.screenState == 3 && ((Hashtable) field(CategoryScreen.instance, "products")).size() == 5,
				"the Media tab's items");
	}

	@Test
	public void job04OpenFolderListsItsItems() throws Exception {
		openGamesTab();
		keys(FIRE);
		// FIRE on the first row, the Action folder, opens the item list, screenState 9.
		assertEquals(9, MainCanvas.screenState);
		ItemListScreen list = (ItemListScreen) field(MainCanvas.instance, "itemListScreen");
		Hashtable items = (Hashtable) field(list, "items");
		assertEquals(2, field(list, "itemCount"));
		assertEquals("Space Runner", ((DownloadItem) items.get("0")).title);
		assertEquals("Tank Battle", ((DownloadItem) items.get("1")).title);
		// The right soft key leaves the list, after which LEFT goes back toward the main menu.
		keys(RIGHT_SOFT);
		assertNotEquals(9, MainCanvas.screenState);
		keys(LEFT);
		waitFor(() -> MainCanvas.screenState == 2, "the main menu");

		openMediaTab();
		// The Media tab's second row is a folder holding eight items.
		keys(DOWN, FIRE);
		assertEquals(8, field(list, "itemCount"));
		keys(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
		assertEquals(-43, field(list, "scrollOffset"));
		keys(DOWN, DOWN, UP);
		assertEquals(7, field(list, "selectedIndex"));
		assertEquals(5, field(list, "visibleRow"));
		// The list ends on the last of the eight items, index 7, shown on visible row 5 with two
		// 43 pixel rows scrolled off.
		assertEquals(-86, field(list, "scrollOffset"));
		keys(UP, UP, UP, UP, UP, UP, UP);
		assertEquals(0, field(list, "scrollOffset"));
		keys(RIGHT_SOFT, RIGHT);
		waitFor(() -> MainCanvas.screenState == 2, "the main menu");
	}

	@Test
	public void job06ViewDetailFromTheTabAndFromAFolder() throws Exception {
		openGamesTab();
		// These keys reach Chess Master's page, whose detail and download addresses both carry id
		// 3.
		keys(DOWN, DOWN, FIRE, DOWN, FIRE);
		AppModel page = openedPage();
		assertEquals("Chess Master", page.group.title);
		assertEquals(CONTENT + "&c=detail&id=3", page.url);
		assertEquals(CONTENT + "&c=download&id=3", page.downloadUrl);
		assertTrue(page.downloadable);
		backFromPage(page);

		openGamesTab();
		// Into the Action folder, then on to the page of its first item, Space Runner, id 0.
		keys(FIRE, FIRE, DOWN, FIRE);
		page = openedPage();
		assertEquals("Space Runner", page.group.title);
		assertEquals(CONTENT + "&c=download&id=0", page.downloadUrl);
		backFromPage(page);
	}

	@Test
	public void job07EditPageFieldStoresTheText() throws Exception {
		openGamesTab();
		keys(DOWN, DOWN, FIRE, DOWN, FIRE);
		AppModel page = openedPage();
		assertEquals("Phone", page.group.getItem(0).name);
		// FIRE on the page opens the first field, Phone, in a TextInputForm whose text starts
		// empty.
		page.keyPressed(FIRE);
		waitFor(() -> current() instanceof TextInputForm, "the text input form");
		TextInputForm form = (TextInputForm) current();
		assertEquals("", form.input.getString());
		form.input.setString("5551234");
		form.commandAction((Command) field(form, "doneCommand"), form);
		// Done returns to the same page, whose field now holds the entered text.
		waitFor(() -> current() == page, "the page again");
		assertEquals("5551234", page.group.getItem(0).value);
		backFromPage(page);
	}

	@Test
	public void job08SearchShowsMatchesOrNoResource() throws Exception {
		SearchForm search = (SearchForm) field(MainCanvas.instance, "searchForm");
		SearchResultCanvas results = (SearchResultCanvas) field(MainCanvas.instance, "searchCanvas");
		keys(HASH);
		// HASH opens the search form, screenState 5; submitting it shows results, screenState 6.
		assertEquals(5, MainCanvas.screenState);
		((TextField) field(search, "searchField")).setString("SPACE");
		search.commandAction((Command) field(search, "submitCommand"), null);
		assertEquals(6, MainCanvas.screenState);
		assertEquals(1, field(results, "itemCount"));
		assertEquals("Space Runner", ((DownloadItem) ((Hashtable) field(results, "items")).get("0")).title);

		String stubPort = System.getProperty("http.proxyPort");
		// With the proxy pointed at a port nobody listens on, the search fails and loadFailed is
		// set; the real port is then restored.
		proxy(freePort());
		submitSearch(search, "SPACE");
		assertTrue((Boolean) field(results, "loadFailed"));
		proxy(Integer.parseInt(stubPort));
		submitSearch(search, "city beat");
		assertFalse((Boolean) field(results, "loadFailed"));
		assertEquals(1, field(results, "itemCount"));
		assertEquals("City Beat", ((DownloadItem) ((Hashtable) field(results, "items")).get("0")).title);

		submitSearch(search, "e");
		int count = (Integer) field(results, "itemCount");
		assertTrue(count > 6);
		// Results are drawn at 43 pixel steps from y 45, so the last row sits at 45 + (count - 1)
		// * 43.
		waitFor(() -> (Integer) field(results, "rowY") == 45 + (count - 1) * 43, "the results drawn");
		keys(UP);
		assertEquals(count - 1, field(results, "selectedIndex"));
		// UP from the first result wraps to the last, scrolled so that it ends the six rows shown:
		// (count - 6) * 43.
		assertEquals((count - 6) * 43, field(results, "scrollOffset"));
		for (int i = 1; i < count; i++) {
			keys(UP);
		}
		assertEquals(0, field(results, "selectedIndex"));
		assertEquals(0, field(results, "scrollOffset"));

		submitSearch(search, "nothing");
		assertEquals(0, field(results, "itemCount"));
		// With no match, the third info string reports that nothing was found, and the right soft
		// key returns to the main menu.
		assertEquals("No resource found!", ((String[]) field(results, "infoStrings"))[2]);
		keys(RIGHT_SOFT);
		assertEquals(2, MainCanvas.screenState);
	}

	static void submitSearch(SearchForm search, String keyword) {
		keys(HASH);
		((TextField) field(search, "searchField")).setString(keyword);
		search.commandAction((Command) field(search, "submitCommand"), null);
	}

	@Test
	public void job09HistoryListsTheSavedRecords() throws Exception {
		DownloadItem item = new DownloadItem();
		item.title = "Block Drop";
		item.size = 128000;
		// Saves a record straight into the empty History store, which the history panel then lists
		// under key "1".
		MainCanvas.instance.saveHistoryEntry(item);
		assertEquals(1, MainCanvas.instance.getHistoryCount());
		keys(FIRE);
		assertEquals(7, MainCanvas.screenState);
		ProgressPanel history = (ProgressPanel) field(MainCanvas.instance, "historyPanel");
		assertEquals(1, history.entries.size());
		assertEquals("Block Drop", ((DownloadItem) history.entries.get("1")).title);
		assertEquals(128000, ((DownloadItem) history.entries.get("1")).size);
		keys(RIGHT_SOFT);
		assertEquals(2, MainCanvas.screenState);
	}

	@Test
	public void job10LanguageIsStoredAndSwitchesTheStrings() throws Exception {
		// Left soft, DOWN and FIRE open the language form, screenState 8.
		keys(LEFT_SOFT, DOWN, FIRE);
		assertEquals(8, MainCanvas.screenState);
		LanguageForm form = MainCanvas.instance.languageForm;
		ChoiceGroup choice = (ChoiceGroup) field(form, "languageChoice");
		for (int i = 0; i < choice.size(); i++) {
			// Selects whichever choice languageCodes maps to "zh", without relying on its
			// position.
			if (MainCanvas.languageCodes.get(String.valueOf(i)).equals("zh")) {
				choice.setSelectedIndex(i, true);
			}
		}
		form.commandAction((Command) field(form, "okCommand"), null);
		assertEquals(2, MainCanvas.screenState);
		waitFor(() -> current() == MainCanvas.instance, "the main canvas");
		assertTrue(ResourceManager.instance.chineseMode);
		assertEquals("\u8fd4\u56de", ResourceManager.instance.translate("BACK", "Back"));
		RecordStore store = RecordStore.openRecordStore("Language", false);
		// OK stores the code as the first Language record and switches translations, so BACK now
		// returns the Chinese string.
		assertEquals("zh", new String(store.getRecord(1)));
		store.closeRecordStore();
	}

	@Test
	public void job11HelpShowsTheBundledPage() throws Exception {
		// The fourth entry of the left soft menu opens the help page bundled in the jar, which has
		// no download.
		keys(LEFT_SOFT, DOWN, DOWN, DOWN, FIRE);
		AppModel page = openedPage();
		assertEquals("resource://help.htm", page.url);
		assertEquals("Help", page.group.title);
		assertTrue(((String) page.lines.elementAt(0)).startsWith("Use LEFT and RIGHT"));
		assertFalse(page.downloadable);
		page.keyPressed(RIGHT_SOFT);
		waitFor(() -> current() == MainCanvas.instance && MainCanvas.screenState == 2, "the main menu");
	}

	@Test
	public void job13ExitAsksAndEndsOnOk() throws Exception {
		keys(LEFT_SOFT, DOWN, DOWN, DOWN, DOWN, FIRE);
		assertTrue(MainCanvas.instance.dialogVisible);
		// RIGHT then FIRE closes the dialog and the MIDlet keeps running; the second time, LEFT
		// then FIRE ends it.
		keys(RIGHT, FIRE);
		assertFalse(MainCanvas.instance.dialogVisible);
		assertFalse(ended());
		keys(LEFT_SOFT, DOWN, DOWN, DOWN, DOWN, FIRE, LEFT, FIRE);
		waitFor(Program::ended, "the MIDlet to end");
	}
}
