/*
 * Searches for "tank" and reaches the Tank Battle detail page with FIRE, DOWN, FIRE. Its left soft
 * key hands the page's download address, id 1, to platformRequest, and the MIDlet ends.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Program.*;

import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class DetailDownloadTest {
	@Test
	public void job06ViewDetailFromSearchResultsThenDownloadFromThePage() throws Exception {
		start("1.0.0");
		SearchForm search = (SearchForm) field(MainCanvas.instance, "searchForm");
		keys(HASH);
		((TextField) field(search, "searchField")).setString("tank");
		search.commandAction((Command) field(search, "submitCommand"), null);
		keys(FIRE, DOWN, FIRE);
		waitFor(() -> current() == MainCanvas.instance.appModel, "the detail page");
		AppModel page = MainCanvas.instance.appModel;
		assertEquals("Tank Battle", page.group.title);
		// LEFT_SOFT is -6, the key that downloads only on a page marked downloadable.
		page.keyPressed(LEFT_SOFT);
		waitFor(Program::ended, "the MIDlet to end");
		assertEquals(Arrays.asList("http://wap.content.example/?m=content&c=download&id=1"), platformRequests);
	}
}
