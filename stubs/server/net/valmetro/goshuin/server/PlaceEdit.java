// Stand-in for the app's web server: registering and editing a shrine or temple, and the check for
// similar places before registering.
package net.valmetro.goshuin.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class PlaceEdit {

    static void routes() {
        StubServer.ROUTES.put("/mapp/searchSimilarJSON.htm", PlaceEdit::similar);
        StubServer.ROUTES.put("/mapp/insertJinjaBukkaku.htm", PlaceEdit::insert);
    }

    // places of the same kind whose name holds the new name or is held in it, or at the same address
    static String similar(Request r) throws Exception {
        return "{\"list\":" + StubServer.json(StubServer.rows("SELECT jb_id AS \"jbId\", jb_kind AS \"jbKind\","
                        + " prefecture AS \"prefecture\", jb_name AS \"jbName\", jb_name_kana AS \"jbNameKana\","
                        + " address AS \"address\", longitude AS \"longitude\", latitude AS \"latitude\", jb_picture AS \"jbPicture\""
                        + " FROM jinja_bukkaku WHERE jb_kind = ? AND (jb_name LIKE ? OR ? LIKE '%' || jb_name || '%'"
                        + " OR (prefecture = ? AND address = ?)) ORDER BY jb_id",
                Integer.parseInt(r.p("jbKind")), "%" + r.p("jbName") + "%", r.p("jbName"),
                Integer.parseInt(r.p("prefecture")), r.p("address"))) + "}";
    }

    // the form's fields, in the order insert() gives their values
    static final String COLUMNS = "jb_kind, jb_name, jb_name_kana, prefecture, post_code, address, tel, fax, url, gods,"
            + " establish, denomination, jb_rank, fest_date, yurai, comment, autograph_time, latitude, longitude, old_country_name,"
            + " old_area_name, access, kamon_id, kamon_name, kamon_image, main_jb_id, jb_picture";

    // a new place without jbId, else an update of that place; a new photo replaces jbPicture, a new
    // crest photo replaces kamonImage
    static String insert(Request r) throws Exception {
        int userId = Account.userId(r.p("email"), r.p("hashedPassword"));
        if (userId == 0) {
            return "{\"result\":\"fail\"}";
        }
        String kamonImage = r.save("inputFileKamon", "kamonImages");
        List<Object> values = new ArrayList<Object>(Arrays.asList(Integer.parseInt(r.p("jbKind")), r.p("jbName"),
                r.p("jbNameKana"), Integer.parseInt(r.p("prefecture")), r.p("postCode"), r.p("address"), r.p("tel"),
                r.p("fax"), r.p("url"), r.p("gods"), r.p("establish"), r.p("denomination"), r.p("jbRank"), r.p("festDate"),
                r.p("yurai"), r.p("comment"), r.p("autographTime"), r.p("latitude").isEmpty() ? 0 : Double.parseDouble(r.p("latitude")),
                r.p("longitude").isEmpty() ? 0 : Double.parseDouble(r.p("longitude")), r.p("oldCountryName"),
                r.p("oldAreaName"), r.p("access"), Integer.parseInt(r.p("kamonId")), r.p("kamonName"),
                kamonImage.isEmpty() ? r.p("kamonImage") : kamonImage, Integer.parseInt(r.p("mainJbId")),
                r.save("inputFile1", "uploadImages")));
        if (r.p("jbId").isEmpty()) {
            values.add(userId);
            StubServer.update("INSERT INTO jinja_bukkaku (" + COLUMNS + ", created_user_id)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", values.toArray());
            return "{\"result\":\"success\"}";
        }
        values.add(Integer.parseInt(r.p("jbId")));
        int updated = StubServer.update("UPDATE jinja_bukkaku SET (" + COLUMNS + ", updated_date)"
                + " = (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, COALESCE(NULLIF(?, ''), jb_picture),"
                + " CURRENT_TIMESTAMP) WHERE jb_id = ?", values.toArray());
        return updated == 0 ? "{\"result\":\"fail\"}" : "{\"result\":\"success\"}";
    }
}
