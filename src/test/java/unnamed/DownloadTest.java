/*
 * From the Games tab, DOWN, DOWN, FIRE, FIRE downloads Chess Master: the address with id 3 goes to
 * platformRequest and the MIDlet ends.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Program.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class DownloadTest {
	@Test
	public void job05DownloadNowRequestsTheItemSavesHistoryAndEnds() throws Exception {
		start("1.0.0");
		openGamesTab();
		keys(DOWN, DOWN, FIRE, FIRE);
		waitFor(Program::ended, "the MIDlet to end");
		assertEquals(Arrays.asList("http://wap.content.example/?m=content&c=download&id=3"), platformRequests);
		RecordStore history = RecordStore.openRecordStore("History", false);
		DataInputStream record = new DataInputStream(new ByteArrayInputStream(history.getRecord(1)));
		// The History record holds the title and then the size, as two UTF strings; the size is
		// stored as the text "256000".
		assertEquals("Chess Master", record.readUTF());
		assertEquals("256000", record.readUTF());
	}
}
