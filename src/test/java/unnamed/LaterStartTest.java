/*
 * Checks that a second start reuses what the first stored on a file record store. The first start
 * runs in a JVM of its own through Program.main and prints its session key. This JVM then launches
 * on the same store and must get the same key, with no setup pending, and a sync that makes none
 * of the init or list requests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Program.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import app.cache.store.ResourceManager;

public class LaterStartTest {
	@Test
	public void job02LaterStartUsesTheStoredKeysAndResources() throws Exception {
		File home = Files.createTempDirectory("rms").toFile();
		// Both JVMs take user.home from here, so they share one record store directory.
		System.setProperty("user.home", home.getPath());
		startStub("1.0.0", "stubs/catalog.txt");
		Process first = new ProcessBuilder(JAVA, "-Duser.home=" + home, "-Dfile.encoding=ISO-8859-1", "-Djava.awt.headless=true",
				"-cp", System.getProperty("java.class.path"), Program.class.getName(), System.getProperty("http.proxyPort"))
				.redirectErrorStream(true).start();
		String sessionKey = null;
		BufferedReader out = new BufferedReader(new InputStreamReader(first.getInputStream()));
		for (String line; (line = out.readLine()) != null;) {
			if (line.startsWith("sessionKey=")) {
				sessionKey = line.substring("sessionKey=".length());
			}
		}
		assertEquals(0, first.waitFor());
		int before = served.size();

		launch("file");
		waitForMainMenu();
		// Waits for new requests and for the startup task to finish, so the request list below is
		// complete.
		waitFor(() -> served.size() > before && !syncing(), "the catalog sync");
		assertFalse(ResourceManager.instance.needsSetup);
		assertEquals(sessionKey, ResourceManager.instance.sessionKey);
		List<String> later = new ArrayList<String>(served.subList(before, served.size()));
		// The first later request is the client check, and neither init nor any tab list follows.
		assertTrue(later.toString(), later.size() > 0 && later.get(0).contains("m=client&client_id"));
		assertFalse(later.toString(), later.toString().contains("c=init") || later.toString().contains("c=list"));
		assertEquals(4, ((Object[]) field(MainCanvas.instance, "tabIcons")).length);
	}
}
