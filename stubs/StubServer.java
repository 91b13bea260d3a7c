/*
 * Stand-in for the registration, resource and content servers that the MIDlet calls. It is not
 * their code: it answers the requests the MIDlet makes, computed from the request and from
 * stubs/catalog.txt. The MIDlet reaches it through the JVM's proxy settings
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so the addresses in the code stay as they are.
 *
 * Run: java stubs/StubServer.java PORT [CLIENT_VERSION [CATALOG_FILE]]
 * CLIENT_VERSION is the newest client version the sync reports (1.0.0 unless told otherwise).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

public class StubServer {
    static final String CONTENT = "http://wap.content.example/?m=content";
    static String clientVersion = "1.0.0";
    static Path catalogFile = Paths.get("stubs", "catalog.txt");
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        if (args.length > 1) clientVersion = args[1];
        if (args.length > 2) catalogFile = Paths.get(args[2]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StubServer::handle);
        server.start();
        System.out.println("stub server on port " + port + ", client version " + clientVersion);
    }

    static void handle(HttpExchange exchange) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String body;
        String type = "text/plain; charset=UTF-8";
        List<String[]> items = catalog();
        String c = query.getOrDefault("c", "");
        if (c.equals("init")) {
            body = query.containsKey("pin") ? hex(16) + ":" + hex(16) + "\n" : null;
        } else if (c.equals("list")) {
            body = tabData(items, query.getOrDefault("tab", ""));
        } else if (c.equals("do_search")) {
            body = searchData(items, query.getOrDefault("search", ""));
        } else if (c.equals("detail")) {
            body = detailPage(items, Integer.parseInt(query.getOrDefault("id", "-1")));
            type = "text/html; charset=UTF-8";
        } else if ("client".equals(query.get("m"))) {
            body = sync(items);
        } else {
            body = null;
        }
        byte[] bytes = body == null ? "not found\n".getBytes(StandardCharsets.UTF_8) : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) map.put(part.substring(0, eq), java.net.URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    static String hex(int bytes) {
        byte[] key = new byte[bytes];
        random.nextBytes(key);
        StringBuilder sb = new StringBuilder();
        for (byte b : key) sb.append(String.format("%02X", b));
        return sb.toString();
    }

    static String crc(String text) {
        CRC32 crc = new CRC32();
        crc.update(text.getBytes(StandardCharsets.UTF_8));
        return Long.toHexString(crc.getValue());
    }

    // each item: tab, folder, title, type, genre, size, rating, price; its id is its index
    static List<String[]> catalog() throws IOException {
        List<String[]> items = new ArrayList<>();
        for (String line : Files.readAllLines(catalogFile, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            items.add(line.replace("\"", "").split("\\|", -1));
        }
        return items;
    }

    static Map<String, List<Integer>> tabs(List<String[]> items) {
        Map<String, List<Integer>> tabs = new LinkedHashMap<>();
        for (int i = 0; i < items.size(); i++) tabs.computeIfAbsent(items.get(i)[0], k -> new ArrayList<>()).add(i);
        return tabs;
    }

    // the lines ResourceManager.syncWithServer reads: header, error id, version, catalog name, entries
    static String sync(List<String[]> items) {
        StringBuilder entries = new StringBuilder();
        Map<String, List<Integer>> tabs = tabs(items);
        for (String tab : tabs.keySet()) {
            entries.append("dList").append(tab).append(':').append(crc(tabData(items, tab))).append(":1:2:1:")
                .append(CONTENT).append("&c=list&tab=").append(tab).append('\n');
        }
        return "MobeepJ2MELite\n0\n" + clientVersion + ":http://wap.pocketon.example/\n"
            + "cat" + crc(entries.toString()) + ":" + tabs.size() + "\n" + entries;
    }

    static String str(String name, String value) {
        return "$data=" + name + "\n.str=\"" + value + "\"\n";
    }

    static String num(String name, String value) {
        return "$data=" + name + "\n.int=" + value + "\n";
    }

    // the node the Main Menu tab links to, and one node per folder of that tab
    static String tabData(List<String[]> items, String tab) {
        Map<String, List<Integer>> folders = new LinkedHashMap<>();
        List<Integer> loose = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            String[] item = items.get(i);
            if (!item[0].equals(tab)) continue;
            if (item[1].isEmpty()) loose.add(i);
            else folders.computeIfAbsent(item[1], k -> new ArrayList<>()).add(i);
        }
        StringBuilder sb = new StringBuilder("$data=list" + tab + "\n{\n$data=selection\n{\n");
        int row = 0;
        for (Map.Entry<String, List<Integer>> folder : folders.entrySet()) {
            sb.append("$data=r").append(row++).append("\n{\n$data=tp\n.str=\"f\"\n{\n")
                .append(str(".tt", folder.getKey())).append(num(".ct", String.valueOf(folder.getValue().size()))).append("}\n}\n");
        }
        for (int id : loose) {
            String[] item = items.get(id);
            sb.append("$data=r").append(row++).append("\n{\n$data=tp\n.str=\"i\"\n{\n")
                .append(str(".tt", item[2])).append(num(".fs", item[5])).append(str(".ge", item[4])).append(num(".rt", item[6]))
                .append(str(".tp", item[3])).append(str(".dnu", download(id))).append(str(".dtu", detail(id)))
                .append(str(".pr", item[7])).append(num(".id", String.valueOf(id))).append("}\n}\n");
        }
        sb.append("}\n}\n");
        for (Map.Entry<String, List<Integer>> folder : folders.entrySet()) {
            sb.append("$data=tab").append(folder.getKey()).append("\n{\n$data=selection\n{\n");
            row = 0;
            for (int id : folder.getValue()) {
                String[] item = items.get(id);
                sb.append("$data=r").append(row++).append("\n{\n$data=type\n{\n")
                    .append(str(".title", item[2])).append(num(".filesize", item[5])).append(str(".genre", item[4]))
                    .append(num(".rating", item[6])).append(str(".type", item[3])).append(str(".downloadurl", download(id)))
                    .append(str(".detailurl", detail(id))).append(str(".price", item[7])).append(num(".id", String.valueOf(id)))
                    .append("}\n}\n");
            }
            sb.append("}\n}\n");
        }
        return sb.toString();
    }

    static String searchData(List<String[]> items, String word) {
        StringBuilder sb = new StringBuilder("$data=tabSearch\n{\n$data=selection\n{\n");
        int row = 0;
        for (int id = 0; id < items.size(); id++) {
            String[] item = items.get(id);
            if (!item[2].toLowerCase().contains(word.toLowerCase())) continue;
            sb.append("$data=r").append(row++).append("\n{\n$data=tp\n{\n")
                .append(str(".dtu", detail(id))).append(num(".fs", item[5])).append(str(".ge", item[4]))
                .append(str(".pr", item[7])).append(num(".rt", item[6])).append(str(".tt", item[2]))
                .append(str(".tp", item[3])).append(str(".dnu", download(id))).append("}\n}\n");
        }
        return sb.append("}\n}\n").toString();
    }

    static String download(int id) {
        return CONTENT + "&c=download&id=" + id;
    }

    static String detail(int id) {
        return CONTENT + "&c=detail&id=" + id;
    }

    static String detailPage(List<String[]> items, int id) {
        if (id < 0 || id >= items.size()) return null;
        String[] item = items.get(id);
        return "<html><head><title>" + item[2] + "</title></head><body>\n"
            + "<p>" + item[3] + ", " + item[4] + ", " + item[5] + " bytes, rating " + item[6] + "/50, " + item[7] + "</p>\n"
            + "<p>Left soft key downloads, right soft key goes back.</p>\n"
            + "<p>Send to phone: <input name=\"Phone\" value=\"\"></p>\n</body></html>\n";
    }
}
