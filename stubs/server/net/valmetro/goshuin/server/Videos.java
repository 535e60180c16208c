// Stand-in for the app's web server: the video calls (everyone's, one user's and my videos, likes, posting).
package net.valmetro.goshuin.server;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

class Videos {

    // videoJSON's sorts 1-8: visit date, posted, nickname, likes; 5-8 the same reversed
    private static final String[] SORTS = {"v.video_date DESC", "v.created_date DESC", "u.nickname", "\"likeCount\" DESC",
            "v.video_date", "v.created_date", "u.nickname DESC", "\"likeCount\""};

    // one row per video, with its place, poster, like count and whether the viewer (?) liked it
    private static final String SELECT = "SELECT v.jb_id AS \"jbId\", v.video_id AS \"videoId\", j.jb_name AS \"jbName\","
            + " j.longitude AS \"longitude\", j.latitude AS \"latitude\", u.nickname AS \"nickname\","
            + " j.prefecture AS \"prefecture\", j.address AS \"address\", v.comment AS \"comment\","
            + " v.private_flg AS \"privateFlg\", v.video_date AS \"videoDate\", v.video AS \"video\", v.key_image AS \"keyImage\","
            + " CASE WHEN EXISTS (SELECT 1 FROM video_like l WHERE l.video_id = v.video_id AND l.user_id = ?) THEN '1' ELSE '0' END AS \"liked\","
            + " (SELECT COUNT(*) FROM video_like l WHERE l.video_id = v.video_id) AS \"likeCount\""
            + " FROM video v JOIN jinja_bukkaku j ON j.jb_id = v.jb_id JOIN users u ON u.user_id = v.user_id";

    static void routes() {
        StubServer.ROUTES.put("/mapp/videoJSON.htm", Videos::videos);
        StubServer.ROUTES.put("/mapp/userVideoJSON.htm", Videos::userVideos);
        StubServer.ROUTES.put("/mapp/ownVideoJSON.htm", Videos::ownVideos);
        StubServer.ROUTES.put("/mapp/insertVideoLike.htm", Videos::like);
        StubServer.ROUTES.put("/mapp/insertVideo.htm", Videos::insert);
    }

    static int offset(Request r) {
        return (Integer.parseInt(r.p("page").isEmpty() ? "1" : r.p("page")) - 1) * 50;
    }

    // public videos, 50 a page
    static String videos(Request r) throws Exception {
        int viewer = Account.userId(r.p("email"), r.p("hashedPassword"));
        int sort = r.p("sort").matches("[1-8]") ? Integer.parseInt(r.p("sort")) : 1;
        return StubServer.json(Collections.singletonMap("list", StubServer.rows(SELECT + " WHERE v.private_flg = '0' ORDER BY "
                + SORTS[sort - 1] + ", v.video_id DESC LIMIT 50 OFFSET ?", viewer, offset(r))));
    }

    // one user's videos, the private ones only for that user, newest visit first
    static String list(Request r, int userId, int viewer) throws Exception {
        String where = " WHERE v.user_id = ? AND (v.private_flg = '0' OR v.user_id = ?)";
        Map<String, Object> count = StubServer.row("SELECT COUNT(*) AS \"rowCounts\" FROM video v" + where, userId, viewer);
        count.put("list", StubServer.rows(SELECT + where + " ORDER BY v.video_date DESC, v.video_id DESC LIMIT 50 OFFSET ?",
                viewer, userId, viewer, offset(r)));
        return StubServer.json(count);
    }

    static String userVideos(Request r) throws Exception {
        return list(r, Integer.parseInt(r.p("userId")), Account.userId(r.p("email"), r.p("hashedPassword")));
    }

    static String ownVideos(Request r) throws Exception {
        int userId = Account.userId(r.p("email"), r.p("hashedPassword"));
        return userId == 0 ? "fail" : list(r, userId, userId);
    }

    static String like(Request r) throws Exception {
        int userId = Account.userId(r.p("email"), r.p("hashedPassword"));
        if (userId == 0) {
            return "{\"result\":\"fail\"}";
        }
        StubServer.update("DELETE FROM video_like WHERE user_id = ? AND video_id = ?", userId, r.p("videoId"));
        if (r.p("flgDel").equals("0")) {
            StubServer.update("INSERT INTO video_like (user_id, video_id) VALUES (?, ?)", userId, r.p("videoId"));
        }
        return "{\"result\":\"success\"}";
    }

    // a new video (both files), an edit (videoId) or a delete (flgDel 1); free users post 3 a month
    static String insert(Request r) throws Exception {
        int userId = Account.userId(r.p("email"), r.p("hashedPassword"));
        if (userId == 0) {
            return "{\"result\":\"fail\"}";
        }
        if (r.p("flgDel").equals("1")) {
            StubServer.update("DELETE FROM video_like WHERE video_id IN (SELECT video_id FROM video WHERE video_id = ? AND user_id = ?)",
                    r.p("videoId"), userId);
            StubServer.update("DELETE FROM video WHERE video_id = ? AND user_id = ?", r.p("videoId"), userId);
            return "{\"result\":\"success\"}";
        }
        Date videoDate;
        try {
            videoDate = new SimpleDateFormat(r.p("videoDate").contains(":") ? "yyyy年M月d日 HH:mm" : "yyyy年M月d日").parse(r.p("videoDate"));
        } catch (ParseException e) {
            return "{\"result\":\"fail\"}";
        }
        if (!r.p("videoId").isEmpty()) {
            StubServer.update("UPDATE video SET video_date = ?, private_flg = ?, comment = ? WHERE video_id = ? AND user_id = ?",
                    new java.sql.Timestamp(videoDate.getTime()), r.p("privateFlg"), r.p("comment"), r.p("videoId"), userId);
            return "{\"result\":\"success\"}";
        }
        if (!r.files.containsKey("inputFile1") || !r.files.containsKey("inputFile2")) {
            return "{\"result\":\"fail\"}";
        }
        List<Map<String, Object>> pro = StubServer.rows("SELECT 1 FROM purchase WHERE user_id = ?"
                + " AND product_id IN ('25204', '25205', '25206', '25207')", userId);
        Map<String, Object> month = StubServer.row("SELECT COUNT(*) AS n FROM video WHERE user_id = ?"
                + " AND created_date > DATEADD('MONTH', -1, CURRENT_TIMESTAMP)", userId);
        if (pro.isEmpty() && ((Number) month.get("N")).intValue() >= 3) {
            return "{\"result\":\"limitError\"}";
        }
        StubServer.update("INSERT INTO video (user_id, jb_id, video_date, comment, private_flg, video, key_image)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?)", userId, r.p("jbId"), new java.sql.Timestamp(videoDate.getTime()),
                r.p("comment"), r.p("privateFlg"), r.save("inputFile1", "uploadVideo"), r.save("inputFile2", "uploadVideo"));
        return "{\"result\":\"success\"}";
    }
}
