// Stand-in for the app's web server: HTTPS on port 443 of this machine, a store in H2, a router
// (path -> handler) and the upload folders served back as static files.
package net.valmetro.goshuin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    public interface Handler {
        String handle(Request r) throws Exception;
    }

    static final Map<String, Handler> ROUTES = new HashMap<String, Handler>();
    static final String[] FOLDERS = {"uploadImages", "autographImages", "articleImages", "uploadVideo"};

    // the store's connection sits in the JVM-wide system properties: it marks the server as started
    // and lets every Robolectric sandbox (each has its own copy of this class) reach the same store
    private static final String DB = "goshuin.server.db";

    static File files;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in server on https://localhost/");
    }

    /** Empties the store and loads it again from schema.sql and seed.sql, so that each test starts from the seed. */
    public static void reset() throws SQLException {
        synchronized (System.getProperties()) {
            try (Statement st = db().createStatement()) {
                st.execute("DROP ALL OBJECTS");
            }
            load(db());
        }
    }

    private static void load(Connection db) throws SQLException {
        try (Statement st = db.createStatement()) {
            st.execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
            st.execute("RUNSCRIPT FROM 'classpath:/seed.sql'");
            // the seeded videos' clips and key images, made once by Debian's ffmpeg where uploads are served
            try (ResultSet rs = st.executeQuery("SELECT video, key_image FROM video")) {
                while (rs.next()) {
                    makeVideoFile(rs.getString(1), "-t", "1", "-pix_fmt", "yuv420p");
                    makeVideoFile(rs.getString(2), "-frames:v", "1");
                }
            }
        }
    }

    // a plain teal clip or picture, by the file name's ending
    private static void makeVideoFile(String name, String... options) {
        File file = new File(new File(files, "uploadVideo"), name);
        if (file.isFile()) {
            return;
        }
        List<String> command = new ArrayList<String>(Arrays.asList("ffmpeg", "-nostdin", "-v", "error", "-y", "-f", "lavfi", "-i", "color=c=teal:s=160x120:r=10"));
        command.addAll(Arrays.asList(options));
        command.add(file.getPath());
        try {
            new ProcessBuilder(command).redirectErrorStream(true).start().waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static void start() throws Exception {
        synchronized (System.getProperties()) {
            if (db() != null) {
                return;
            }
            Connection db = new org.h2.Driver().connect("jdbc:h2:mem:goshuin;DB_CLOSE_DELAY=-1", new Properties());
            files = Files.createTempDirectory("goshuin-server").toFile();
            for (String folder : FOLDERS) {
                new File(files, folder).mkdir();
            }
            load(db);
            Account.routes();
            Premium.routes();
            Autographs.routes();
            Worship.routes();
            Info.routes();
            Places.routes();
            PlaceEdit.routes();
            Videos.routes();
            Rankings.routes();

            char[] password = "changeit".toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("goshuin.keystore", "target/server.p12"))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", StubServer::handle);
            Crests.routes(server);
            server.start();
            System.getProperties().put(DB, db);
        }
    }

    public static Connection db() {
        return (Connection) System.getProperties().get(DB);
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Handler handler = ROUTES.get(path);
            String[] parts = path.split("/");
            if (handler != null) {
                String body = handler.handle(new Request(ex));
                send(ex, 200, body.startsWith("{") ? "application/json; charset=UTF-8" : "text/html; charset=UTF-8",
                        body.getBytes(StandardCharsets.UTF_8), 0, -1);
            } else if (parts.length == 3 && Arrays.asList(FOLDERS).contains(parts[1])
                    && new File(new File(files, parts[1]), parts[2]).isFile()) {
                sendFile(ex, new File(new File(files, parts[1]), parts[2]));
            } else {
                send(ex, 404, "text/plain", new byte[0], 0, -1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    // whole file, or the one range "bytes=from-" / "bytes=from-to" a video player asks for
    static void sendFile(HttpExchange ex, File file) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        String type = file.getName().endsWith(".mp4") ? "video/mp4" : URLConnection.guessContentTypeFromName(file.getName());
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range == null || !range.startsWith("bytes=")) {
            send(ex, 200, type, data, 0, data.length - 1);
            return;
        }
        String[] fromTo = range.substring(6).split("-", -1);
        int from = Integer.parseInt(fromTo[0]);
        int to = fromTo[1].isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(fromTo[1]), data.length - 1);
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        send(ex, 206, type, data, from, to);
    }

    // sends data[from..to]; to = -1 means up to the end
    static void send(HttpExchange ex, int status, String type, byte[] data, int from, int to) throws IOException {
        int length = (to < 0 ? data.length - 1 : to) - from + 1;
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(status, length == 0 ? -1 : length);
        if (length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(data, from, length);
            out.close();
        }
    }

    // rows as maps keyed by the column labels: alias a column as "jbId" to get that JSON key
    static List<Map<String, Object>> rows(String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = db().prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<String, Object>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        row.put(meta.getColumnLabel(i), rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
            return rows;
        }
    }

    static Map<String, Object> row(String sql, Object... args) throws SQLException {
        List<Map<String, Object>> rows = rows(sql, args);
        return rows.isEmpty() ? null : rows.get(0);
    }

    static int update(String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = db().prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            return ps.executeUpdate();
        }
    }

    // JSON as the app reads it: no null (an empty string instead), dates as epoch ms
    static String json(Object value) {
        StringBuilder sb = new StringBuilder();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                sb.append(sb.length() == 0 ? "{" : ",").append(json(e.getKey())).append(':').append(json(e.getValue()));
            }
            return sb.length() == 0 ? "{}" : sb.append('}').toString();
        }
        if (value instanceof List) {
            for (Object o : (List<?>) value) {
                sb.append(sb.length() == 0 ? "[" : ",").append(json(o));
            }
            return sb.length() == 0 ? "[]" : sb.append(']').toString();
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        if (value instanceof java.util.Date) {
            return Long.toString(((java.util.Date) value).getTime());
        }
        String s = value == null ? "" : value.toString();
        sb.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < ' ') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
}
