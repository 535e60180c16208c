// Stand-in for the app's web server: goshuin (everyone's, one user's, my own, posting with comments and
// views counted) and goshuin books.
package net.valmetro.goshuin.server;

import java.text.ParseException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class Autographs {

    static final String SUCCESS = "{\"result\":\"success\"}";
    static final String FAIL = "{\"result\":\"fail\"}";

    // one goshuin with its shrine/temple (jb_id 0 = none: empty name, no place)
    static final String COLUMNS = "a.jb_id AS \"jbId\", a.autograph_id AS \"autographId\", COALESCE(j.jb_name, '') AS \"jbName\","
            + " COALESCE(j.longitude, 0) AS \"longitude\", COALESCE(j.latitude, 0) AS \"latitude\","
            + " COALESCE(j.prefecture, 0) AS \"prefecture\", COALESCE(j.address, '') AS \"address\", a.comment AS \"comment\","
            + " a.autograph_date AS \"autographDate\", a.autograph_image AS \"autographImage\", a.access_count AS \"accessCount\"";
    static final String FROM = " FROM autograph a LEFT JOIN jinja_bukkaku j ON j.jb_id = a.jb_id JOIN users u ON u.user_id = a.user_id";

    // sort codes 1-6 of everyone's goshuin
    static final String[] SORTS = {"a.autograph_date DESC", "a.created_date DESC", "u.nickname", "a.autograph_date",
            "a.created_date", "u.nickname DESC"};
    // sort codes 1-8 of my goshuin
    static final String[] OWN_SORTS = {"a.autograph_date DESC", "a.created_date DESC", "j.prefecture, j.address",
            "j.jb_name_kana", "a.autograph_date", "a.created_date", "j.prefecture DESC, j.address DESC", "j.jb_name_kana DESC"};

    static void routes() {
        StubServer.ROUTES.put("/mapp/autographJSON.htm", Autographs::autographs);
        StubServer.ROUTES.put("/mapp/autographAdJSON.htm", Autographs::ad);
        StubServer.ROUTES.put("/mapp/autographDetailJSON.htm", Autographs::detail);
        StubServer.ROUTES.put("/mapp/insertAutographComment.htm", Autographs::insertComment);
        StubServer.ROUTES.put("/mapp/insertAutographAccess.htm", Autographs::insertAccess);
        StubServer.ROUTES.put("/mapp/insertAutograph.htm", Autographs::insert);
        StubServer.ROUTES.put("/mapp/ownAutographJSON.htm", Autographs::own);
        StubServer.ROUTES.put("/mapp/userAutographJSON.htm", Autographs::user);
        StubServer.ROUTES.put("/mapp/insertAutographBook.htm", Autographs::insertBook);
        StubServer.ROUTES.put("/mapp/ownAutographBookJSON.htm", Autographs::ownBooks);
    }

    // 50 a page; the sort code picks one of the orders, the first when unknown
    static String page(Request r, String[] sorts) {
        int sort = r.p("sort").matches("[1-9]") ? Integer.parseInt(r.p("sort")) : 1;
        int page = r.p("page").matches("[0-9]+") ? Math.max(Integer.parseInt(r.p("page")), 1) : 1;
        return " ORDER BY " + sorts[sort <= sorts.length ? sort - 1 : 0] + ", a.autograph_id DESC LIMIT 50 OFFSET " + (page - 1) * 50;
    }

    // no rows answer "fail", on which the app shows its "not registered yet" message
    static String list(List<Map<String, Object>> rows) {
        return rows.isEmpty() ? "fail" : StubServer.json(Collections.singletonMap("list", rows));
    }

    static String autographs(Request r) throws Exception {
        return list(StubServer.rows("SELECT " + COLUMNS + ", u.nickname AS \"nickname\"" + FROM + " WHERE a.private_flg <> '1'"
                + page(r, SORTS)));
    }

    static String user(Request r) throws Exception {
        return list(StubServer.rows("SELECT " + COLUMNS + FROM + " WHERE a.private_flg <> '1' AND a.user_id = ?"
                + page(r, SORTS), r.p("userId")));
    }

    // prefecture "" = all, else "01"-"48"; jbName only when sent
    static String own(Request r) throws Exception {
        int userId = Account.userId(r.p("email"), r.p("hashedPassword"));
        String where = " WHERE a.user_id = ? AND (? = '' OR j.prefecture = CAST(NULLIF(?, '') AS INT))"
                + " AND COALESCE(j.jb_name, '') LIKE ?";
        Object[] args = {userId, r.p("prefecture"), r.p("prefecture"), "%" + r.p("jbName") + "%"};
        List<Map<String, Object>> rows = StubServer.rows("SELECT " + COLUMNS + ", a.private_flg AS \"privateFlg\"" + FROM + where
                + page(r, OWN_SORTS), args);
        if (rows.isEmpty()) {
            return "fail";
        }
        Map<String, Object> counts = StubServer.row("SELECT COUNT(*) AS \"rowCounts\"" + FROM + where, args);
        counts.put("list", rows);
        return StubServer.json(counts);
    }

    // the newest house ad, "fail" when there is none
    static String ad(Request r) throws Exception {
        Map<String, Object> ad = StubServer.row("SELECT url AS \"url\", image_url AS \"imageUrl\" FROM autograph_ad"
                + " ORDER BY ad_id DESC LIMIT 1");
        return ad == null ? "fail" : StubServer.json(ad);
    }

    // private ones too: the owner's edit screen reads its comment from here
    static String detail(Request r) throws Exception {
        Map<String, Object> autograph = StubServer.row("SELECT a.autograph_id AS \"autographId\", a.jb_id AS \"jbId\","
                + " a.autograph_image AS \"autographImage\", a.autograph_date AS \"autographDate\", a.private_flg AS \"privateFlg\","
                + " a.comment AS \"comment\", u.nickname AS \"nickname\", COALESCE(j.jb_name, '') AS \"jbName\""
                + FROM + " WHERE a.autograph_id = ?", r.p("autographId"));
        if (autograph == null) {
            return "fail";
        }
        autograph.put("jbMap", Collections.singletonMap("jbName", autograph.remove("jbName")));
        autograph.put("commentList", StubServer.rows("SELECT c.comment_id AS \"commentId\", c.comment AS \"comment\","
                + " c.created_date AS \"createdDate\", u.nickname AS \"nickname\" FROM autograph_comment c"
                + " JOIN users u ON u.user_id = c.user_id WHERE c.autograph_id = ? ORDER BY c.created_date, c.comment_id",
                autograph.get("autographId")));
        return StubServer.json(autograph);
    }

    static String insertComment(Request r) throws Exception {
        int userId = Account.userId(r.p("email"), r.p("hashedPassword"));
        if (userId == 0 || StubServer.row("SELECT 1 FROM autograph WHERE autograph_id = ?", r.p("autographId")) == null) {
            return FAIL;
        }
        StubServer.update("INSERT INTO autograph_comment (autograph_id, user_id, comment) VALUES (?, ?, ?)",
                r.p("autographId"), userId, r.p("comment"));
        return SUCCESS;
    }

    static String insertAccess(Request r) throws Exception {
        StubServer.update("UPDATE autograph SET access_count = access_count + 1 WHERE autograph_id = ?", r.p("autographId"));
        return SUCCESS;
    }

    // the app's display text "yyyy年M月d日", or with " HH:mm"; null when it is neither
    static Timestamp date(String text) {
        for (String pattern : new String[] {"yyyy年M月d日 HH:mm", "yyyy年M月d日"}) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                format.setLenient(false);
                return new Timestamp(format.parse(text.trim()).getTime());
            } catch (ParseException e) {
                // try the next
            }
        }
        return null;
    }

    // no autographId inserts; with it, the user's own goshuin is updated (a new photo replaces the old
    // one) or, with flgDel "1", deleted with its comments
    static String insert(Request r) throws Exception {
        int userId = Account.userId(r.p("email"), r.p("hashedPassword"));
        if (userId == 0) {
            return FAIL;
        }
        if (!r.p("autographId").isEmpty()) {
            if (StubServer.row("SELECT 1 FROM autograph WHERE autograph_id = ? AND user_id = ?", r.p("autographId"), userId) == null) {
                return FAIL;
            }
            if (r.p("flgDel").equals("1")) {
                StubServer.update("DELETE FROM autograph_comment WHERE autograph_id = ?", r.p("autographId"));
                StubServer.update("DELETE FROM autograph WHERE autograph_id = ?", r.p("autographId"));
                return SUCCESS;
            }
        }
        Timestamp date = date(r.p("autographDate"));
        if (date == null) {
            return FAIL;
        }
        String image = r.save("inputFile1", "autographImages");
        String privateFlg = r.p("privateFlg").equals("1") ? "1" : "0";
        if (r.p("autographId").isEmpty()) {
            StubServer.update("INSERT INTO autograph (user_id, jb_id, autograph_date, autograph_image, comment, private_flg)"
                    + " VALUES (?, ?, ?, ?, ?, ?)", userId, r.p("jbId"), date, image, r.p("comment"), privateFlg);
        } else {
            StubServer.update("UPDATE autograph SET jb_id = ?, autograph_date = ?, autograph_image = COALESCE(NULLIF(?, ''),"
                    + " autograph_image), comment = ?, private_flg = ? WHERE autograph_id = ?",
                    r.p("jbId"), date, image, r.p("comment"), privateFlg, r.p("autographId"));
        }
        return SUCCESS;
    }

    static String ownBooks(Request r) throws Exception {
        return list(StubServer.rows("SELECT autograph_book_id AS \"autographBookId\", memo AS \"memo\","
                + " autograph_book_date AS \"autographBookDate\", autograph_book_image AS \"autographBookImage\""
                + " FROM autograph_book WHERE user_id = ? ORDER BY autograph_book_date, autograph_book_id",
                Account.userId(r.p("email"), r.p("hashedPassword"))));
    }

    // no autographBookId inserts; with it, the user's own book is updated or (flgDel "1") deleted. The image
    // is a new upload, else the sent autographBookImage ("" = removed)
    static String insertBook(Request r) throws Exception {
        int userId = Account.userId(r.p("email"), r.p("hashedPassword"));
        if (userId == 0) {
            return FAIL;
        }
        String id = r.p("autographBookId");
        if (!id.isEmpty() && StubServer.row("SELECT 1 FROM autograph_book WHERE autograph_book_id = ? AND user_id = ?", id, userId) == null) {
            return FAIL;
        }
        if (!id.isEmpty() && r.p("flgDel").equals("1")) {
            StubServer.update("DELETE FROM autograph_book WHERE autograph_book_id = ?", id);
            return SUCCESS;
        }
        Timestamp date = date(r.p("autographBookDate"));
        if (date == null) {
            return FAIL;
        }
        String image = r.save("inputFile1", "autographImages");
        if (image.isEmpty()) {
            image = r.p("autographBookImage");
        }
        if (id.isEmpty()) {
            StubServer.update("INSERT INTO autograph_book (user_id, autograph_book_date, memo, autograph_book_image) VALUES (?, ?, ?, ?)",
                    userId, date, r.p("memo"), image);
        } else {
            StubServer.update("UPDATE autograph_book SET autograph_book_date = ?, memo = ?, autograph_book_image = ?"
                    + " WHERE autograph_book_id = ?", date, r.p("memo"), image, id);
        }
        return SUCCESS;
    }
}
