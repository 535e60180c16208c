// Stand-in for the app's web server: the rankings (places and users), new arrivals, recommended articles,
// and the news line and popup pages of the maker's host.
package net.valmetro.goshuin.server;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

class Rankings {

    static final String PLACE = "j.jb_id AS \"jbId\", j.jb_name AS \"jbName\", j.prefecture AS \"prefecture\","
            + " j.address AS \"address\", j.jb_picture AS \"jbPicture\"";
    static final String PLACE_UPPER = "j.jb_id AS JBID, j.jb_name AS JBNAME, j.prefecture AS PREFECTURE,"
            + " j.address AS ADDRESS, j.jb_picture AS JBPICTURE";
    static final String ACCESSES = "SELECT jb_id, COUNT(*) c FROM jb_access WHERE accessed_date >= ? AND accessed_date < ?"
            + " GROUP BY jb_id";

    // the shrine/temple rankings: kind, title, comments and what each counts per place
    static final String[][] JB_RANKINGS = {
            {"1", "お気に入り登録数ランキング", "お気に入りに登録された数の多い神社・お寺です。",
                    "SELECT jb_id, COUNT(*) c FROM favorite GROUP BY jb_id"},
            {"2", "累計アクセスランキング", "これまでに詳細が多く見られた神社・お寺です。",
                    "SELECT jb_id, COUNT(*) c FROM jb_access GROUP BY jb_id"}};

    // the user rankings by rankingKind 1-4: the count's key and what it counts per user
    static final String[][] USER_RANKINGS = {
            {"visitedCount", "SELECT user_id, COUNT(*) c FROM worship_card WHERE plan_flg = '0' GROUP BY user_id"},
            {"likeCount", "SELECT w.user_id, COUNT(*) c FROM worship_like l JOIN worship_card w ON w.worship_id = l.worship_id"
                    + " GROUP BY w.user_id"},
            {"autographCount", "SELECT user_id, COUNT(*) c FROM autograph GROUP BY user_id"},
            {"videoCount", "SELECT user_id, COUNT(*) c FROM video GROUP BY user_id"}};

    static void routes() throws Exception {
        StubServer.ROUTES.put("/mapp/jinjaBukkakuRankingMasterJSON.htm", Rankings::master);
        StubServer.ROUTES.put("/mapp/jinjaBukkakuRankingJSON.htm", Rankings::jbRanking);
        StubServer.ROUTES.put("/mapp/rankingDailyJSON.htm", Rankings::daily);
        StubServer.ROUTES.put("/mapp/rankingMonthlyJSON.htm", Rankings::monthly);
        StubServer.ROUTES.put("/mapp/oneYearRankingJSON.htm", Rankings::years);
        StubServer.ROUTES.put("/mapp/oneYearRankingDataJSON.htm", Rankings::year);
        StubServer.ROUTES.put("/mapp/evalRankingJSON.htm", Rankings::eval);
        StubServer.ROUTES.put("/mapp/autographRankingJSON.htm", r -> counted(r, "autographCount",
                "SELECT jb_id, COUNT(*) c FROM autograph GROUP BY jb_id"));
        StubServer.ROUTES.put("/mapp/worshipCardRankingJSON.htm", r -> counted(r, "worshipCount",
                "SELECT jb_id, COUNT(*) c FROM worship_card WHERE plan_flg = '0' GROUP BY jb_id"));
        StubServer.ROUTES.put("/mapp/userRankingJSON.htm", Rankings::users);
        StubServer.ROUTES.put("/mapp/newArrivalJSON.htm", Rankings::newArrival);
        StubServer.ROUTES.put("/mapp/articleListJSON.htm", Rankings::articles);
        StubServer.ROUTES.put("/android/goshuin.html", r -> "<html><body>"
                + "<div id=\"message\">年末年始は多くの神社・お寺で御朱印の受付時間が変わります。</div>"
                + "<div id=\"url\">https://www.shrine-app.example/news/1.html</div>"
                + "<div id=\"message2\">御朱印帳の管理はPro会員の方がご利用いただけます。</div>"
                + "<div id=\"url2\">https://www.shrine-app.example/news/2.html</div></body></html>");
        StubServer.ROUTES.put("/popup/goshuinAndroid.html", r -> "<html><body><div id=\"popupId\">1</div>"
                + "<div id=\"popupImageUrl\">https://www.shrine-app.example/uploadImages/popup.png</div>"
                + "<div id=\"popupLinkUrl\">https://www.shrine-app.example/news/1.html</div></body></html>");
        StubServer.ROUTES.put("/android/jinja.html", r -> "<html><body>"
                + "<div id=\"message3\">新しく登録された神社・お寺です。</div>"
                + "<div id=\"url3\">https://www.app-maker.example/news/3.html</div></body></html>");
        // the popup picture: one solid light amber, apart from the white page
        BufferedImage popup = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = popup.getGraphics();
        graphics.setColor(new Color(0xFFE0A0));
        graphics.fillRect(0, 0, 320, 240);
        ImageIO.write(popup, "png", new File(new File(StubServer.files, "uploadImages"), "popup.png"));
    }

    // the places of counts (rows jb_id, c) in prefecture and kind (0 = all), highest count first
    static List<Map<String, Object>> places(String columns, String counts, int prefecture, int kind, int limit, int offset,
            Object... countArgs) throws Exception {
        List<Object> args = new ArrayList<Object>();
        for (Object arg : countArgs) {
            args.add(arg);
        }
        args.add(prefecture);
        args.add(prefecture);
        args.add(kind);
        args.add(kind);
        args.add(limit);
        args.add(offset);
        return StubServer.rows("SELECT " + columns + " FROM jinja_bukkaku j JOIN (" + counts + ") n ON n.jb_id = j.jb_id"
                + " WHERE (? = 0 OR j.prefecture = ?) AND (? = 0 OR j.jb_kind = ?) ORDER BY n.c DESC, j.jb_id LIMIT ? OFFSET ?",
                args.toArray());
    }

    static String list(List<Map<String, Object>> list) {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("list", list);
        return StubServer.json(json);
    }

    static int number(String value) {
        return value.isEmpty() ? 0 : Integer.parseInt(value);
    }

    static String master(Request r) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (String[] ranking : JB_RANKINGS) {
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            row.put("rankingKind", ranking[0]);
            row.put("rankingTitle", ranking[1]);
            row.put("comments", ranking[2]);
            list.add(row);
        }
        return list(list);
    }

    static String jbRanking(Request r) throws Exception {
        for (String[] ranking : JB_RANKINGS) {
            if (ranking[0].equals(r.p("rankingKind"))) {
                return list(places(PLACE, ranking[3], 0, 0, 30, 0));
            }
        }
        return "fail";
    }

    // accesses (detail views) from the start of the day / month to the next
    static String daily(Request r) throws Exception {
        LocalDate from = LocalDate.now();
        return accesses(r, from, from.plusDays(1));
    }

    static String monthly(Request r) throws Exception {
        LocalDate from = LocalDate.now().withDayOfMonth(1);
        return accesses(r, from, from.plusMonths(1));
    }

    static String accesses(Request r, LocalDate from, LocalDate to) throws Exception {
        return list(places(PLACE_UPPER, ACCESSES, number(r.p("prefecture")), number(r.p("jbKind")), 30, 0,
                Timestamp.valueOf(from.atStartOfDay()), Timestamp.valueOf(to.atStartOfDay())));
    }

    // one access ranking per year, from the first year with an access to this one; id 1 = the first year,
    // listed newest first
    static int firstYear() throws Exception {
        Object first = StubServer.row("SELECT YEAR(MIN(accessed_date)) AS y FROM jb_access").get("Y");
        return first == null ? LocalDate.now().getYear() : Math.min((Integer) first, LocalDate.now().getYear());
    }

    static String years(Request r) throws Exception {
        int first = firstYear();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (int year = LocalDate.now().getYear(); year >= first; year--) {
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            row.put("ranking", year - first + 1);
            row.put("rankingName", year + "年 アクセスランキング");
            row.put("comments", year + "年の1年間に詳細が多く見られた神社・お寺です。");
            list.add(row);
        }
        return list(list);
    }

    static String year(Request r) throws Exception {
        LocalDate from = LocalDate.of(firstYear() + number(r.p("id")) - 1, 1, 1);
        return list(places(PLACE_UPPER, ACCESSES, 0, 0, 30, 0,
                Timestamp.valueOf(from.atStartOfDay()), Timestamp.valueOf(from.plusYears(1).atStartOfDay())));
    }

    // the average evaluation of the visit records that give one, 50 a page
    static String eval(Request r) throws Exception {
        return list(places(PLACE + ", ROW_NUMBER() OVER (ORDER BY n.c DESC, j.jb_id) AS \"rank\", n.c AS \"eval\"",
                "SELECT jb_id, AVG(CAST(eval AS DOUBLE PRECISION)) c FROM worship_card WHERE eval > 0 AND plan_flg = '0'"
                        + " GROUP BY jb_id", 0, 0, 50, (number(r.p("page")) - 1) * 50));
    }

    static String counted(Request r, String key, String counts) throws Exception {
        return list(places(PLACE + ", n.c AS \"" + key + "\"", counts, number(r.p("prefecture")), number(r.p("jbKind")), 30, 0));
    }

    static String users(Request r) throws Exception {
        String[] ranking = USER_RANKINGS[number(r.p("rankingKind")) - 1];
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("list", StubServer.rows("SELECT RANK() OVER (ORDER BY n.c DESC) AS \"rank\", u.nickname AS \"nickname\","
                        + " u.user_id AS \"userId\", n.c AS \"" + ranking[0] + "\" FROM users u JOIN (" + ranking[1] + ") n"
                        + " ON n.user_id = u.user_id ORDER BY n.c DESC, u.user_id LIMIT 100 OFFSET ?",
                (number(r.p("page")) - 1) * 100));
        json.put("rowCounts", StubServer.row("SELECT COUNT(*) AS n FROM (" + ranking[1] + ") n").get("N"));
        return StubServer.json(json);
    }

    static String newArrival(Request r) throws Exception {
        return list(StubServer.rows("SELECT " + PLACE_UPPER + ", j.updated_date AS UPDATEDDATE FROM jinja_bukkaku j"
                + " ORDER BY j.updated_date DESC, j.jb_id DESC LIMIT 100"));
    }

    // the articles whose date has come, newest first, 30 a page
    static String articles(Request r) throws Exception {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("total", StubServer.row("SELECT COUNT(*) AS n FROM article WHERE from_date <= CURRENT_TIMESTAMP").get("N"));
        json.put("list", StubServer.rows("SELECT " + PLACE + ", a.image1 AS \"image1\", a.from_date AS \"fromDate\""
                        + " FROM article a JOIN jinja_bukkaku j ON j.jb_id = a.jb_id WHERE a.from_date <= CURRENT_TIMESTAMP"
                        + " ORDER BY a.from_date DESC, a.article_id DESC LIMIT 30 OFFSET ?",
                (number(r.p("page")) - 1) * 30));
        return StubServer.json(json);
    }
}
