// Stand-in for the app's web server: visit records (worship cards) with their likes, comments and photo
// page, the timeline and my room (visit records and goshuin together), one user's visit records and the
// user rankings.
package net.valmetro.goshuin.server;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Worship {

    static final int TIMELINE_PAGE = 20;
    static final int USER_PAGE = 50;

    // visit records and goshuin as one list of posts; a goshuin row has worship_id 0, a visit row autograph_id 0
    static final String POSTS = "(SELECT worship_id, 0 AS autograph_id, jb_id, user_id, worship_date AS post_date, private_flg,"
            + " access_count, created_date, '' AS autograph_image, worship_picture1, worship_picture2, worship_picture3,"
            + " worship_picture4, worship_picture5, worship_picture6, worship_picture7, worship_picture8, worship_picture9,"
            + " worship_picture10 FROM worship_card UNION ALL SELECT 0, autograph_id, jb_id, user_id, autograph_date,"
            + " private_flg, access_count, created_date, autograph_image, '', '', '', '', '', '', '', '', '', ''"
            + " FROM autograph) p JOIN users u ON u.user_id = p.user_id LEFT JOIN jinja_bukkaku j ON j.jb_id = p.jb_id";

    static final String POST_COLUMNS = "p.worship_id AS \"worshipId\", p.worship_picture1 AS \"worshipPicture1\","
            + " (SELECT COUNT(*) FROM worship_like l WHERE l.worship_id = p.worship_id) AS \"likeCount\","
            + " p.autograph_id AS \"autographId\", p.jb_id AS \"jbId\", p.autograph_image AS \"autographImage\","
            + " p.post_date AS \"date\", p.user_id AS \"createdUserId\", COALESCE(j.prefecture, 0) AS \"prefecture\","
            + " COALESCE(j.address, '') AS \"address\", COALESCE(j.jb_name, '') AS \"jbName\","
            + " COALESCE(j.jb_kind, 0) AS \"jbKind\", p.access_count AS \"accessCount\"";

    // kind 0 all, 1 visit records, 2 goshuin (the "?" is the kind, three times)
    static final String KIND = "(? = '0' OR ? = '1' AND p.worship_id <> 0 OR ? = '2' AND p.autograph_id <> 0)";

    // my posts of kind 0-2, or (kind 3) the visit records I liked: kind, user, kind x3, kind, user
    static final String OWN = " WHERE (? <> '3' AND p.user_id = ? AND " + KIND + ") OR (? = '3' AND EXISTS"
            + " (SELECT 1 FROM worship_like l WHERE l.worship_id = p.worship_id AND l.user_id = ?))";

    static void routes() {
        StubServer.ROUTES.put("/mapp/timelineJSON.htm", Worship::timeline);
        StubServer.ROUTES.put("/mapp/insertWorshipLike.htm", Worship::like);
        StubServer.ROUTES.put("/mapp/insertWorshipCardAccess.htm", Worship::access);
        StubServer.ROUTES.put("/mapp/worshipPicture.htm", Worship::picture);
        StubServer.ROUTES.put("/mapp/insertWorshipCard.htm", Worship::insert);
        StubServer.ROUTES.put("/mapp/worshipDetailJSON.htm", Worship::detail);
        StubServer.ROUTES.put("/mapp/insertWorshipComment.htm", Worship::comment);
        StubServer.ROUTES.put("/mapp/userOwnJSON.htm", Worship::userOwn);
        StubServer.ROUTES.put("/mapp/ownJSON.htm", Worship::own);
        StubServer.ROUTES.put("/mapp/userWorshipCardJSON.htm", Worship::userWorshipCard);
    }

    static int offset(Request r, int size) {
        return (Math.max(Integer.parseInt(r.p("page")), 1) - 1) * size;
    }

    static String list(List<Map<String, Object>> rows) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("list", rows);
        return StubServer.json(result);
    }

    // public posts, newest first; liked for the viewer (0 = nobody logged in)
    static String timeline(Request r) throws Exception {
        int viewer = Account.userId(r.p("email"), r.p("hashedPassword"));
        String kind = r.p("kind");
        return list(StubServer.rows("SELECT " + POST_COLUMNS + ", u.nickname AS \"nickname\", CASE WHEN EXISTS"
                        + " (SELECT 1 FROM worship_like l WHERE l.worship_id = p.worship_id AND l.user_id = ?) THEN '1' ELSE '0' END"
                        + " AS \"liked\" FROM " + POSTS + " WHERE p.private_flg = '0' AND " + KIND
                        + " ORDER BY p.created_date DESC, p.worship_id DESC, p.autograph_id DESC LIMIT ? OFFSET ?",
                viewer, kind, kind, kind, TIMELINE_PAGE, offset(r, TIMELINE_PAGE)));
    }

    // flgDel "1" takes the like back
    static String like(Request r) throws Exception {
        int userId = Account.userId(r.p("email"), r.p("hashedPassword"));
        if (userId == 0) {
            return "{\"result\":\"fail\"}";
        }
        StubServer.update("DELETE FROM worship_like WHERE user_id = ? AND worship_id = ?", userId, r.p("worshipId"));
        if (!r.p("flgDel").equals("1")) {
            StubServer.update("INSERT INTO worship_like (user_id, worship_id) VALUES (?, ?)", userId, r.p("worshipId"));
        }
        return "{\"result\":\"success\"}";
    }

    static String access(Request r) throws Exception {
        StubServer.update("UPDATE worship_card SET access_count = access_count + 1 WHERE worship_id = ?", r.p("worshipId"));
        return "{\"result\":\"success\"}";
    }

    // the photo page the app shows in a web view
    static String picture(Request r) throws Exception {
        Map<String, Object> card = StubServer.row("SELECT * FROM worship_card WHERE worship_id = ?", r.p("worshipId"));
        StringBuilder html = new StringBuilder("<html><body style=\"margin:0\">");
        for (int i = 1; card != null && i <= 10; i++) {
            String picture = card.get("WORSHIP_PICTURE" + i).toString();
            if (!picture.isEmpty()) {
                html.append("<img src=\"/uploadImages/").append(picture).append("\" style=\"width:100%\">");
            }
        }
        return html.append("</body></html>").toString();
    }

    // new (no worshipId), changed or (flgDel "1") deleted; photo N is a new file inputFileN or a kept worshipPictureN
    static String insert(Request r) throws Exception {
        int userId = Account.userId(r.p("email"), r.p("hashedPassword"));
        if (userId == 0) {
            return "{\"result\":\"fail\"}";
        }
        if (!r.p("worshipId").isEmpty() && StubServer.row("SELECT 1 FROM worship_card WHERE worship_id = ? AND user_id = ?",
                r.p("worshipId"), userId) == null) {
            return "{\"result\":\"fail\"}";
        }
        if (r.p("flgDel").equals("1")) {
            StubServer.update("DELETE FROM worship_like WHERE worship_id = ?", r.p("worshipId"));
            StubServer.update("DELETE FROM worship_comment WHERE worship_id = ?", r.p("worshipId"));
            StubServer.update("DELETE FROM worship_card WHERE worship_id = ?", r.p("worshipId"));
            return "{\"result\":\"success\"}";
        }
        String date = r.p("worshipDate");
        Date worshipDate = new SimpleDateFormat(date.contains(":") ? "yyyy年M月d日 HH:mm" : "yyyy年M月d日").parse(date);
        Object[] values = new Object[17];
        values[0] = r.p("jbId");
        values[1] = new Timestamp(worshipDate.getTime());
        values[2] = r.p("eval").isEmpty() ? "0" : r.p("eval");
        values[3] = r.p("comment");
        values[4] = r.p("planFlg").equals("1") ? "1" : "0";
        values[5] = r.p("privateFlg").equals("1") ? "1" : "0";
        for (int i = 1; i <= 10; i++) {
            String saved = r.save("inputFile" + i, "uploadImages");
            values[5 + i] = saved.isEmpty() ? r.p("worshipPicture" + i) : saved;
        }
        String columns = "jb_id = ?, worship_date = ?, eval = ?, comment = ?, plan_flg = ?, private_flg = ?, worship_picture1 = ?,"
                + " worship_picture2 = ?, worship_picture3 = ?, worship_picture4 = ?, worship_picture5 = ?, worship_picture6 = ?,"
                + " worship_picture7 = ?, worship_picture8 = ?, worship_picture9 = ?, worship_picture10 = ?, user_id = ?";
        values[16] = userId;
        if (r.p("worshipId").isEmpty()) {
            StubServer.update("INSERT INTO worship_card SET " + columns, values);
        } else {
            Object[] withId = Arrays.copyOf(values, 18);
            withId[17] = r.p("worshipId");
            StubServer.update("UPDATE worship_card SET " + columns + " WHERE worship_id = ?", withId);
        }
        return "{\"result\":\"success\"}";
    }

    static String detail(Request r) throws Exception {
        Map<String, Object> card = StubServer.row("SELECT w.worship_id AS \"worshipId\", w.jb_id AS \"jbId\","
                        + " w.worship_date AS \"worshipDate\", w.private_flg AS \"privateFlg\", w.comment AS \"comment\","
                        + " u.nickname AS \"nickname\", w.eval AS \"eval\", w.plan_flg AS \"planFlg\", j.jb_name AS \"jbName\""
                        + " FROM worship_card w JOIN users u ON u.user_id = w.user_id JOIN jinja_bukkaku j ON j.jb_id = w.jb_id"
                        + " WHERE w.worship_id = ?",
                r.p("worshipId"));
        if (card == null) {
            return "fail";
        }
        Map<String, Object> jbMap = new LinkedHashMap<String, Object>();
        jbMap.put("jbName", card.remove("jbName"));
        card.put("jbMap", jbMap);
        card.put("commentList", StubServer.rows("SELECT c.comment_id AS \"commentId\", c.comment AS \"comment\","
                + " c.created_date AS \"createdDate\", u.nickname AS \"nickname\" FROM worship_comment c"
                + " JOIN users u ON u.user_id = c.user_id WHERE c.worship_id = ? ORDER BY c.created_date", r.p("worshipId")));
        return StubServer.json(card);
    }

    static String comment(Request r) throws Exception {
        int userId = Account.userId(r.p("email"), r.p("hashedPassword"));
        if (userId == 0 || StubServer.row("SELECT 1 FROM worship_card WHERE worship_id = ?", r.p("worshipId")) == null) {
            return "{\"result\":\"fail\"}";
        }
        StubServer.update("INSERT INTO worship_comment (worship_id, user_id, comment) VALUES (?, ?, ?)",
                r.p("worshipId"), userId, r.p("comment"));
        return "{\"result\":\"success\"}";
    }

    static long ownCount(String kind, int userId) throws Exception {
        return (Long) StubServer.row("SELECT COUNT(*) AS n FROM " + POSTS + OWN, kind, userId, kind, kind, kind, kind, userId)
                .get("N");
    }

    // the counts of my room's four lists (ownJSON kinds 0-3); the likes shown are those of list 3
    static String userOwn(Request r) throws Exception {
        int userId = Account.userId(r.p("email"), r.p("hashedPassword"));
        if (userId == 0) {
            return "fail";
        }
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("NICKNAME", StubServer.row("SELECT nickname FROM users WHERE user_id = ?", userId).get("NICKNAME"));
        result.put("allCount", ownCount("0", userId));
        result.put("visitHistoryCount", ownCount("1", userId));
        result.put("autographCount", ownCount("2", userId));
        result.put("likeCount", ownCount("3", userId));
        result.put("likeWorshipCount", ownCount("3", userId));
        return StubServer.json(result);
    }

    static String own(Request r) throws Exception {
        int userId = Account.userId(r.p("email"), r.p("hashedPassword"));
        if (userId == 0) {
            return "fail";
        }
        String kind = r.p("kind");
        return list(StubServer.rows("SELECT " + POST_COLUMNS + ", p.private_flg AS \"privateFlg\", p.worship_picture2 AS"
                        + " \"worshipPicture2\", p.worship_picture3 AS \"worshipPicture3\", p.worship_picture4 AS \"worshipPicture4\","
                        + " p.worship_picture5 AS \"worshipPicture5\", p.worship_picture6 AS \"worshipPicture6\", p.worship_picture7"
                        + " AS \"worshipPicture7\", p.worship_picture8 AS \"worshipPicture8\", p.worship_picture9 AS"
                        + " \"worshipPicture9\", p.worship_picture10 AS \"worshipPicture10\" FROM " + POSTS + OWN
                        + " ORDER BY p.created_date DESC, p.worship_id DESC, p.autograph_id DESC LIMIT ? OFFSET ?",
                kind, userId, kind, kind, kind, kind, userId, TIMELINE_PAGE, offset(r, TIMELINE_PAGE)));
    }

    // one user's visit records; the private ones only for that user
    static String userWorshipCard(Request r) throws Exception {
        int viewer = Account.userId(r.p("email"), r.p("hashedPassword"));
        String where = " FROM worship_card w JOIN jinja_bukkaku j ON j.jb_id = w.jb_id WHERE w.user_id = ?"
                + " AND (w.private_flg = '0' OR w.user_id = ?)";
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("rowCounts", StubServer.row("SELECT COUNT(*) AS n" + where, r.p("userId"), viewer).get("N"));
        result.put("list", StubServer.rows("SELECT w.jb_id AS \"jbId\", w.worship_id AS \"worshipId\", j.jb_name AS \"jbName\","
                        + " j.longitude AS \"longitude\", j.latitude AS \"latitude\", j.prefecture AS \"prefecture\","
                        + " j.address AS \"address\", w.eval AS \"eval\", w.comment AS \"comment\", w.plan_flg AS \"planFlg\","
                        + " w.private_flg AS \"privateFlg\", w.worship_date AS \"worshipDate\","
                        + " w.worship_picture1 AS \"worshipPicture1\", CASE WHEN EXISTS (SELECT 1 FROM worship_like l"
                        + " WHERE l.worship_id = w.worship_id AND l.user_id = ?) THEN '1' ELSE '0' END AS \"liked\","
                        + " (SELECT COUNT(*) FROM worship_like l WHERE l.worship_id = w.worship_id) AS \"likeCount\","
                        + " w.access_count AS \"accessCount\"" + where + " ORDER BY w.worship_date DESC, w.worship_id DESC"
                        + " LIMIT ? OFFSET ?",
                viewer, r.p("userId"), viewer, USER_PAGE, offset(r, USER_PAGE)));
        return StubServer.json(result);
    }
}
