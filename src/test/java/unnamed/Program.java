package unnamed;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

import app.cache.store.ResourceManager;
import app.cache.store.StylezMainMidlet;

/** Runs the stand-in server and the MIDlet in this JVM, as the README's start command does. */
public final class Program {
	/** The requests the stand-in server logged, in order. */
	public static final List<String> served = Collections.synchronizedList(new ArrayList<String>());
	/** The addresses the MIDlet handed to platformRequest. */
	public static final List<String> platformRequests = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Key codes as passed to keyPressed; HASH is the code of '#'.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, HASH = 35;
	/** This JVM's java command, for the stand-in server and a JVM of a test's own. */
	public static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
	static final String URL_MESSAGE = "MIDlet requests that the device handle the following URL: ";

	/** Starts the stand-in server on a free port and points this JVM's HTTP proxy at it. */
	public static Process startStub(String clientVersion, String catalog) throws Exception {
		int port = freePort();
		Process stub = new ProcessBuilder(JAVA, "stubs/StubServer.java", String.valueOf(port), clientVersion, catalog)
				.redirectErrorStream(true).start();
		// The shutdown hook kills the server process when the JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
		BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
		String first = out.readLine();
		// The server's first line must announce it; every later line is one served request.
		if (first == null || !first.startsWith("stub server")) {
			fail("stub server did not start: " + first);
		}
		Thread log = new Thread(() -> {
			try {
				for (String line; (line = out.readLine()) != null;) {
					served.add(line);
				}
			} catch (Exception ex) {
			}
		});
		log.setDaemon(true);
		log.start();
		proxy(port);
		return stub;
	}

	public static int freePort() throws Exception {
		// The socket is closed on return, so the port is free for the caller to bind.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * The MIDlet's HTTP follows these JVM proxy properties, so every host in its URLs reaches this
	 * port.
	 */
	public static void proxy(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** Starts the MIDlet in headless MicroEmulator on the given record store ("memory" or "file"). */
	public static void launch(String rms) {
		// platformRequest shows up only as an emulator message, so the address is cut from its
		// text. Each launch adds another listener.
		Message.addListener((level, title, text, thrown) -> {
			if (text != null && text.startsWith(URL_MESSAGE)) {
				platformRequests.add(text.substring(URL_MESSAGE.length()));
			}
		});
		Headless.main(new String[] { "--usesystemclassloader", "--rms", rms, "--resizableDevice", "240", "320",
				"app.cache.store.StylezMainMidlet" });
	}

	/** Starts the stand-in server and the MIDlet on an empty record store, and waits for the synced main menu. */
	public static void start(String clientVersion) throws Exception {
		startStub(clientVersion, "stubs/catalog.txt");
		launch("memory");
		waitForMainMenu();
	}

	public static void waitForMainMenu() throws InterruptedException {
		waitFor(() -> ResourceManager.instance != null && ResourceManager.instance.ready && MainCanvas.screenState == 2
				&& CategoryScreen.instance != null, "the main menu after the catalog sync");
	}

	public static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
		// Polls every 20 ms and fails after 30 seconds.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** Whether the startup task (catalog sync, then the main menu again) is running. */
	public static boolean syncing() {
		// The sync counts as running while any thread has a StartupTask frame on its stack.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().equals("app.cache.store.StartupTask")) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean ended() {
		// Ended once the emulator's current MIDlet is no longer this instance.
		return MIDletBridge.getCurrentMIDlet() != StylezMainMidlet.instance;
	}

	public static Displayable current() {
		return StylezMainMidlet.display.getCurrent();
	}

	public static void keys(int... codes) {
		for (int code : codes) {
			MainCanvas.instance.keyPressed(code);
		}
	}

	/** Reads a field the screens keep to themselves. */
	public static Object field(Object owner, String name) {
		try {
			// getDeclaredField finds only fields declared on the object's own class, not inherited
			// ones.
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** RIGHT from the main menu to the Games tab, and waits for its folders and items. */
	public static Hashtable openGamesTab() throws InterruptedException {
		// Waits for itemTypes to change, so the previous tab's products are never mistaken for the
		// Games tab's single item.
		Object before = field(CategoryScreen.instance, "itemTypes");
		keys(RIGHT);
		Hashtable products = (Hashtable) field(CategoryScreen.instance, "products");
		waitFor(() -> MainCanvas.screenState == 3 && field(CategoryScreen.instance, "itemTypes") != before
				&& products.size() == 1, "the Games tab's items");
		return products;
	}

	/** The first start of LaterStartTest, run in a JVM of its own on a file record store. */
	public static void main(String[] args) throws Exception {
		proxy(Integer.parseInt(args[0]));
		launch("file");
		waitForMainMenu();
		// Read from this output by LaterStartTest; exit code 0 marks success.
		System.out.println("sessionKey=" + ResourceManager.instance.sessionKey);
		System.exit(0);
	}
}
