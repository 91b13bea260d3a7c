/*
 * Starts the stub server reporting client version 1.0.1 and launches the MIDlet, which must then
 * show a dialog other than the quit dialog. Pressing fire must end the MIDlet after exactly one
 * platform request.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static unnamed.Program.*;

import java.util.Arrays;

import org.junit.Test;

public class UpgradeTest {
	@Test
	public void job14NewerClientVersionShowsTheUpgradeDialogAndOkEnds() throws Exception {
		startStub("1.0.1", "stubs/catalog.txt");
		launch("memory");
		waitFor(() -> MainCanvas.instance != null && MainCanvas.instance.dialogVisible, "the upgrade dialog");
		assertFalse((Boolean) field(MainCanvas.instance, "quitDialog"));
		keys(FIRE);
		waitFor(Program::ended, "the MIDlet to end");
		assertEquals(Arrays.asList("http://wap.pocketon.example"), platformRequests);
	}
}
