/*
 * Starts the MIDlet once on a memory record store, behind a local HttpServer. The server answers
 * any query containing c=init with a fixed key pair and everything else with syncAnswer, and the
 * tests then check rules in method-name order. The sync tests depend on that order: each changes
 * syncAnswer or the proxy before the next, and sync3 leaves the proxy on the server startStub
 * runs. The later tests need only the running ResourceManager: they feed text to its definition
 * parser, resolve images from its resources, and call Menu's helpers and SpriteSheet directly.
 */
package app.cache.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Program.*;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import unnamed.CategoryScreen;
import unnamed.DataNode;
import unnamed.MainCanvas;
import unnamed.Menu;
import unnamed.SpriteSheet;

/** The rules the jobs rest on, in one run of the MIDlet whose first sync meets a server that answers wrongly. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
	/**
	 * Written by the test thread and read by the server's handler thread, hence volatile.
	 */
	static volatile String syncAnswer = "Wrong header\n0\n";

	@BeforeClass
	public static void launchAgainstAWrongServer() throws Exception {
		// Port 0 lets the system pick a free port. proxy then sends the MIDlet's HTTP requests
		// there, whatever host they name.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			byte[] body = (query.contains("c=init") ? "0A0B:0C0D\n" : syncAnswer).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		proxy(server.getAddress().getPort());
		launch("memory");
		// The wrong sync answer does not stop startup from reaching the main menu.
		waitFor(() -> MainCanvas.screenState == 2 && CategoryScreen.instance != null, "the main menu");
	}

	@Test
	public void sync1WrongHeaderLeavesTheProgramNotReady() {
		// The init answer was accepted, with the part after its colon kept as the key, while the
		// sync's wrong first line leaves ready false.
		assertEquals("0C0D", ResourceManager.instance.sessionKey);
		assertFalse(ResourceManager.instance.ready);
	}

	@Test
	public void sync2ServerErrorIdFailsTheSync() {
		// The first line is now as expected but the second is 2, so syncWithServer returns false
		// and ready stays false.
		syncAnswer = "MobeepJ2MELite\n2\n";
		assertFalse(ResourceManager.instance.syncWithServer());
		assertFalse(ResourceManager.instance.ready);
	}

	@Test
	public void sync3KeepsUnchangedEntriesAndFetchesChangedOnes() throws Exception {
		// The temporary copy is edited below, so the shared catalog file stays unchanged.
		Path catalog = Files.createTempFile("catalog", ".txt");
		Files.copy(Paths.get("stubs/catalog.txt"), catalog, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		startStub("1.0.0", catalog.toString());
		assertTrue(ResourceManager.instance.syncWithServer());
		assertTrue(ResourceManager.instance.ready);
		assertEquals(4, served.size());

		String text = new String(Files.readAllBytes(catalog), StandardCharsets.UTF_8);
		// One title changes. The second sync makes two requests, the second being the Media list
		// alone, so tabs whose entries did not change are not fetched again.
		Files.write(catalog, text.replace("Night Sky", "Night Sea").getBytes(StandardCharsets.UTF_8));
		served.clear();
		assertTrue(ResourceManager.instance.syncWithServer());
		// served is filled by a thread reading the server's output, so it can lag behind the
		// return of syncWithServer.
		waitFor(() -> served.size() == 2, "the sync's requests");
		assertTrue(served.get(1), served.get(1).endsWith("c=list&tab=Media"));
	}

	/**
	 * Returns the node named root from the table parseAll builds, keyed by each $data name.
	 */
	static DataNode parse(String definitions) {
		Hashtable parsed = ResourceManager.instance.splashLoader.getCache().parseAll(definitions.getBytes(StandardCharsets.UTF_8),
				null, null);
		return (DataNode) parsed.get("root");
	}

	@Test
	public void parseNestsNodesFollowsLinksAndKeepsQuotedText() {
		// The .ref line links root to target. Quoted .str text keeps ';', '{' and '}' as text.
		// Braces nest nodes under the node before them, so leaf belongs to child, and after,
		// outside target's braces, is not its child.
		DataNode root = parse("$data=root\n.ref=target\n$data=target\n.str=\"a;b{c}\"\n{\n  $data=child\n  {\n"
				+ "    $data=leaf\n    .str=\"x\"\n  }\n  $data=second\n}\n$data=after\n");
		DataNode target = root.resolve();
		assertEquals("target", target.getName());
		assertEquals("a;b{c}", target.tag);
		assertEquals(2, target.childCount());
		assertEquals("x", target.getChild("child").getChild("leaf").tag);
		assertEquals("second", target.getChildAt(1).getName());
		assertNull(target.getChild("after"));
	}

	@Test
	public void parseReadsIntListsAndImagesWithAndWithoutATile() {
		DataNode root = parse("$data=root\n{\n$data=numbers\n.int=0x1F, 7, x\n$data=icon\n.image=iFolder\n"
				+ "$data=tile\n.image=iStar,0,2\n}\n");
		// 0x1F reads as 31, and the non-number x as 0.
		assertArrayEquals(new int[] { 31, 7, 0 }, root.getChild("numbers").values);
		assertSame(ResourceManager.instance.getResource("iFolder"), root.getChild("icon").getImage());
		SpriteSheet stars = (SpriteSheet) ResourceManager.instance.getResource("iStar");
		// An image name alone gives the shared resource itself; with ",0,2" it gives that sheet's
		// tile at (0, 2).
		assertSame(stars.getTile(0, 2), root.getChild("tile").getImage());
	}

	@Test
	public void splitReadLineAndHex() throws Exception {
		// A trailing separator adds no empty element, while leading and doubled ones do. "" gives
		// one empty string, and null an empty array.
		assertArrayEquals(new String[] { "a", "b" }, Menu.split("a,b,", ','));
		assertArrayEquals(new String[] { "", "x" }, Menu.split(",x", ','));
		assertArrayEquals(new String[] { "a", "", "b" }, Menu.split("a,,b", ','));
		assertArrayEquals(new String[] { "" }, Menu.split("", ','));
		assertEquals(0, Menu.split(null, ',').length);

		ConnectionCloser reader = new ConnectionCloser();
		reader.stream = new ByteArrayInputStream("ab\r\ncd".getBytes(StandardCharsets.ISO_8859_1));
		// The CRLF is stripped. The stream closes only when a read reaches its end, which happens
		// here on the last line, which has no line break.
		assertEquals("ab", Menu.readLine(reader));
		assertFalse(reader.closed);
		assertEquals("cd", Menu.readLine(reader));
		assertTrue(reader.closed);

		// Hex is read in either case and written in upper case, so byte -1 becomes FF.
		assertArrayEquals(new byte[] { 31, -1 }, Menu.hexToBytes("1Fff"));
		assertEquals("1FFF", Menu.bytesToHex(new byte[] { 31, -1 }));
		assertNull(Menu.bytesToHex(null));
	}

	@Test
	public void spriteSheetCutsEqualTilesAndRefusesOutOfRange() throws Exception {
		SpriteSheet sheet = new SpriteSheet(Files.readAllBytes(Paths.get("src/main/resources/data/img/star.png")), 1, 4);
		assertEquals(7, sheet.getTile(0, 3).getWidth());
		assertEquals(10, sheet.getTile(0, 3).getHeight());
		// Indices past either axis, or negative ones, give null instead of throwing.
		assertNull(sheet.getTile(0, 4));
		assertNull(sheet.getTile(1, 0));
		assertNull(sheet.getTile(-1, 0));
	}
}
