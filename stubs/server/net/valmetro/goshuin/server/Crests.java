// Stand-in for the crest catalog's site and image hosts (www.crest-catalog.example, images.crest-catalog.example,
// assets-a.example, crest-assets.example, assets-b.example): the crest search, the crest pictures from the
// kamon table and the crest photos users send with a shrine or temple (kamonImages).
package net.valmetro.goshuin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.util.Map;

class Crests {

    static void routes(HttpServer server) {
        StubServer.ROUTES.put("/mapp/kamonSearchResultJSON.htm", Crests::search);
        server.createContext("/images/kamon/", Crests::image);
        new File(StubServer.files, "kamonImages").mkdir();
        server.createContext("/kamonImages/", Crests::photo);
    }

    // crests whose name holds the keyword, of one genre (0 = all), 50 a page; "fail" when none matches
    // at all (the app's not-found message), an empty list for a page past the last one
    static String search(Request r) throws Exception {
        int genre = Integer.parseInt(r.p("genre"));
        String keyword = "%" + r.p("keyword") + "%";
        String matching = " FROM kamon WHERE kamon_name LIKE ? AND (? = 0 OR genre = ?)";
        if (StubServer.row("SELECT 1" + matching + " LIMIT 1", keyword, genre, genre) == null) {
            return "fail";
        }
        return "{\"list\":" + StubServer.json(StubServer.rows("SELECT kamon_id AS \"KAMONID\", kamon_name AS \"KAMONNAME\","
                        + " famous AS \"FAMOUS\"" + matching + " ORDER BY kamon_id LIMIT 50 OFFSET ?",
                keyword, genre, genre, (Integer.parseInt(r.p("page")) - 1) * 50)) + "}";
    }

    // /images/kamon/{kamonId}.png
    static void image(HttpExchange ex) throws IOException {
        try {
            String name = ex.getRequestURI().getPath().substring("/images/kamon/".length());
            Map<String, Object> row = StubServer.row("SELECT image FROM kamon WHERE CAST(kamon_id AS VARCHAR) || '.png' = ?", name);
            if (row == null || row.get("IMAGE") == null) {
                StubServer.send(ex, 404, "text/plain", new byte[0], 0, -1);
            } else {
                StubServer.send(ex, 200, "image/png", (byte[]) row.get("IMAGE"), 0, -1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    // /kamonImages/{name}: a crest photo sent to insertJinjaBukkaku
    static void photo(HttpExchange ex) throws IOException {
        try {
            File file = new File(new File(StubServer.files, "kamonImages"), new File(ex.getRequestURI().getPath()).getName());
            if (file.isFile()) {
                StubServer.sendFile(ex, file);
            } else {
                StubServer.send(ex, 404, "text/plain", new byte[0], 0, -1);
            }
        } finally {
            ex.close();
        }
    }
}
