// Stand-in for the app's web server: the shrine and temple calls (detail, search, categories, saved
// searches, favourites).
package net.valmetro.goshuin.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Places {

    static void routes() {
        StubServer.ROUTES.put("/mapp/jinjaBukkakuDetailJSON.htm", Places::detail);
        StubServer.ROUTES.put("/mapp/insertFavorite.htm", Places::insertFavorite);
        StubServer.ROUTES.put("/mapp/favoriteJSON.htm", Places::favorites);
        StubServer.ROUTES.put("/mapp/searchResultJSON.htm", Places::search);
        StubServer.ROUTES.put("/mapp/categoryJSON.htm", Places::categories);
        StubServer.ROUTES.put("/mapp/insertSavedSearch.htm", Places::insertSavedSearch);
        StubServer.ROUTES.put("/mapp/savedSearchJSON.htm", Places::savedSearches);
    }

    // every field of the place, "favorite" ("1"/"0") for the user signed in, and the name of its main
    // shrine/temple; each view is an access the rankings count
    static String detail(Request r) throws Exception {
        Map<String, Object> jb = StubServer.row("SELECT j.jb_id AS \"jbId\", j.jb_kind AS \"jbKind\", j.jb_name AS \"jbName\","
                        + " j.jb_name_kana AS \"jbNameKana\", j.prefecture AS \"prefecture\", j.post_code AS \"postCode\","
                        + " j.address AS \"address\", j.tel AS \"tel\", j.fax AS \"fax\", j.url AS \"url\", j.gods AS \"gods\","
                        + " j.establish AS \"establish\", j.denomination AS \"denomination\", j.jb_rank AS \"jbRank\","
                        + " j.fest_date AS \"festDate\", j.yurai AS \"yurai\", j.comment AS \"comment\", j.autograph_time AS \"autographTime\", j.latitude AS \"latitude\","
                        + " j.longitude AS \"longitude\", j.old_country_name AS \"oldCountryName\", j.old_area_name AS \"oldAreaName\","
                        + " j.access AS \"access\", j.kamon_id AS \"kamonId\", j.kamon_name AS \"kamonName\","
                        + " j.kamon_image AS \"kamonImage\", j.main_jb_id AS \"mainJbId\","
                        + " COALESCE((SELECT m.jb_name FROM jinja_bukkaku m WHERE m.jb_id = j.main_jb_id), '') AS \"mainJbName\","
                        + " j.jb_picture AS \"jbPicture\", CASE WHEN EXISTS (SELECT 1 FROM favorite f JOIN users u ON u.user_id = f.user_id"
                        + " WHERE f.jb_id = j.jb_id AND u.email = ? AND u.hashed_password = ?) THEN '1' ELSE '0' END AS \"favorite\""
                        + " FROM jinja_bukkaku j WHERE j.jb_id = ?",
                r.p("email"), r.p("hashedPassword"), r.p("jbId"));
        if (jb == null) {
            return "fail";
        }
        StubServer.update("INSERT INTO jb_access (jb_id) VALUES (?)", jb.get("jbId"));
        return StubServer.json(jb);
    }

    // flgDel "1" removes the favourite, otherwise it is added
    static String insertFavorite(Request r) throws Exception {
        int userId = Account.userId(r.p("email"), r.p("hashedPassword"));
        if (userId == 0 || StubServer.row("SELECT jb_id FROM jinja_bukkaku WHERE jb_id = ?", r.p("jbId")) == null) {
            return "{\"result\":\"fail\"}";
        }
        StubServer.update("DELETE FROM favorite WHERE user_id = ? AND jb_id = ?", userId, r.p("jbId"));
        if (!r.p("flgDel").equals("1")) {
            StubServer.update("INSERT INTO favorite (user_id, jb_id) VALUES (?, ?)", userId, r.p("jbId"));
        }
        return "{\"result\":\"success\"}";
    }

    // 50 a page
    static String favorites(Request r) throws Exception {
        int userId = Account.userId(r.p("email"), r.p("hashedPassword"));
        if (userId == 0) {
            return "fail";
        }
        Map<String, Object> answer = StubServer.row("SELECT COUNT(*) AS \"rowCounts\" FROM favorite WHERE user_id = ?", userId);
        answer.put("list", StubServer.rows("SELECT j.jb_id AS \"jbId\", j.jb_name AS \"jbName\", j.longitude AS \"longitude\","
                        + " j.latitude AS \"latitude\", j.jb_picture AS \"jbPicture\", j.prefecture AS \"prefecture\","
                        + " j.address AS \"address\" FROM favorite f JOIN jinja_bukkaku j ON j.jb_id = f.jb_id WHERE f.user_id = ?"
                        + " ORDER BY j.jb_id LIMIT 50 OFFSET ?",
                userId, (page(r) - 1) * 50));
        return StubServer.json(answer);
    }

    // the user's records of a place, by the flags of a detailed search and the status keys
    static final String VISITED = "EXISTS (SELECT 1 FROM worship_card w WHERE w.jb_id = j.jb_id AND w.user_id = ? AND w.plan_flg = '0')";
    static final String PLANNED = "EXISTS (SELECT 1 FROM worship_card w WHERE w.jb_id = j.jb_id AND w.user_id = ? AND w.plan_flg = '1')";
    static final String AUTOGRAPH = "EXISTS (SELECT 1 FROM autograph a WHERE a.jb_id = j.jb_id AND a.user_id = ?)";
    static final String FAVORITE = "EXISTS (SELECT 1 FROM favorite f WHERE f.jb_id = j.jb_id AND f.user_id = ?)";

    // the conditions of each kind (0 name, 1 deities, 2 address, 3 near, 4 category, 5 old province,
    // 6 near a point, 7 near here, 8 full text, 00 detailed), the prefecture(s) and the shrine/temple kind;
    // with a point and a distance only places that near, nearest first (kind 7, sent without a distance:
    // all, nearest first); 500 a page; "fail" when nothing matches (the app's "not found")
    static String search(Request r) throws Exception {
        int userId = Account.userId(r.p("email"), r.p("hashedPassword"));
        String kind = r.p("kind");
        StringBuilder where = new StringBuilder(" WHERE 1 = 1");
        List<Object> args = new ArrayList<Object>();
        if (kind.equals("0")) {
            like(where, args, r.p("name"), "j.jb_name", "j.jb_name_kana");
        } else if (kind.equals("8")) {
            like(where, args, r.p("name"), "j.jb_name", "j.jb_name_kana", "j.address", "j.gods", "j.denomination", "j.jb_rank",
                    "j.establish", "j.fest_date", "j.yurai", "j.comment", "j.access", "j.old_country_name");
        } else if (kind.equals("5")) {
            where.append(" AND j.old_country_name = ?");
            args.add(r.p("oldCountryName"));
        } else if (kind.equals("00") || kind.isEmpty()) {
            like(where, args, r.p("jbName"), "j.jb_name", "j.jb_name_kana");
            if (!r.p("oldCountry").isEmpty()) {
                where.append(" AND j.old_country_name = ANY(?)");
                args.add(r.p("oldCountry").split(","));
            }
            String[][] flags = {{"visitedFlg", VISITED}, {"planFlg", PLANNED}, {"unVisitedFlg", "NOT " + VISITED},
                    {"autographFlg", AUTOGRAPH}, {"favoriteFlg", FAVORITE}};
            StringBuilder any = new StringBuilder();
            for (String[] flag : flags) {
                if (r.p(flag[0]).equals("1")) {
                    any.append(any.length() == 0 ? "" : " OR ").append(flag[1]);
                    args.add(userId);
                }
            }
            if (any.length() != 0) {
                where.append(" AND (").append(any).append(')');
            }
        }
        if (kind.equals("1") || kind.equals("00") || kind.isEmpty()) {
            like(where, args, r.p("gods"), "j.gods");
        }
        if (kind.equals("2") || kind.equals("00") || kind.isEmpty()) {
            like(where, args, r.p("address"), "j.address");
        }
        if (kind.equals("4") || ((kind.equals("00") || kind.isEmpty()) && !r.p("categoryId").isEmpty())) {
            where.append(" AND EXISTS (SELECT 1 FROM jb_category c WHERE c.jb_id = j.jb_id AND c.category_id = ?)");
            args.add(r.p("categoryId"));
        }
        if (!r.p("prefecture").isEmpty() && !r.p("prefecture").equals("00")) {
            where.append(" AND j.prefecture = ANY(?)");
            args.add(Arrays.stream(r.p("prefecture").split(",")).map(Integer::valueOf).toArray());
        }
        if (r.p("jbKind").equals("1") || r.p("jbKind").equals("2")) {
            where.append(" AND j.jb_kind = ?");
            args.add(r.p("jbKind"));
        }
        if (r.p("autographExistFlg").equals("1")) {
            where.append(" AND EXISTS (SELECT 1 FROM autograph a WHERE a.jb_id = j.jb_id AND a.private_flg = '0')");
        }
        if (r.p("isMain").equals("1")) {
            where.append(" AND j.main_jb_id = 0");
        }
        int recordUser = r.p("showRecord").equals("true") ? userId : 0;
        args.add(0, recordUser);
        args.add(0, recordUser);
        args.add(0, recordUser);
        List<Map<String, Object>> rows = StubServer.rows("SELECT j.jb_id AS \"jbId\", j.jb_kind AS \"jbKind\","
                + " j.prefecture AS \"prefecture\", j.jb_name AS \"jbName\", j.jb_name_kana AS \"jbNameKana\","
                + " j.address AS \"address\", j.longitude AS \"longitude\", j.latitude AS \"latitude\","
                + " j.jb_picture AS \"jbPicture\", CASE WHEN " + VISITED + " THEN '1' ELSE '0' END AS \"worshipStatus\","
                + " CASE WHEN " + AUTOGRAPH + " THEN '1' ELSE '0' END AS \"autographStatus\","
                + " CASE WHEN " + PLANNED + " THEN '1' ELSE '0' END AS \"worshipPlanStatus\""
                + " FROM jinja_bukkaku j" + where + " ORDER BY j.jb_id", args.toArray());
        if (!r.p("latitude").isEmpty() && !r.p("longitude").isEmpty()) {
            double latitude = Double.parseDouble(r.p("latitude"));
            double longitude = Double.parseDouble(r.p("longitude"));
            for (Map<String, Object> row : rows) {
                row.put("distance", km(latitude, longitude, (Double) row.get("latitude"), (Double) row.get("longitude")));
            }
            if (!r.p("distance").isEmpty()) {
                rows.removeIf(row -> (Double) row.get("distance") > Double.parseDouble(r.p("distance")));
            }
            if (!r.p("distance").isEmpty() || kind.equals("7")) {
                rows.sort(Comparator.comparing(row -> (Double) row.get("distance")));
            }
        }
        if (rows.isEmpty()) {
            return "fail";
        }
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("rowCounts", rows.size());
        int from = Math.min((page(r) - 1) * 500, rows.size());
        answer.put("list", rows.subList(from, Math.min(from + 500, rows.size())));
        return StubServer.json(answer);
    }

    // the text in one of the columns
    static void like(StringBuilder where, List<Object> args, String text, String... columns) {
        if (text.isEmpty()) {
            return;
        }
        where.append(" AND (");
        for (int i = 0; i < columns.length; i++) {
            where.append(i == 0 ? "" : " OR ").append(columns[i]).append(" LIKE ?");
            args.add("%" + text + "%");
        }
        where.append(')');
    }

    // great-circle distance in km
    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    static String categories(Request r) throws Exception {
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("list", StubServer.rows("SELECT category_id AS \"categoryId\", category_name AS \"categoryName\","
                + " comment AS \"comment\" FROM category ORDER BY category_id"));
        return StubServer.json(answer);
    }

    // a new search, or the user's search searchId updated or (flgDel "1") deleted; kind "00" when none
    // is sent (a detailed search)
    static String insertSavedSearch(Request r) throws Exception {
        int userId = Account.userId(r.p("email"), r.p("hashedPassword"));
        if (userId == 0) {
            return "{\"result\":\"fail\"}";
        }
        if (r.p("flgDel").equals("1")) {
            StubServer.update("DELETE FROM saved_search WHERE search_id = ? AND user_id = ?", r.p("searchId"), userId);
            return "{\"result\":\"success\"}";
        }
        String columns = "name, jb_kind, kind, keyword, prefecture, longitude, latitude, category_id, category_name, distance,"
                + " old_country, zoom, gods, jb_name, visited_flg, plan_flg, un_visited_flg, favorite_flg, autograph_flg, address, user_id";
        List<Object> values = new ArrayList<Object>(Arrays.asList(r.p("name"), r.p("jbKind"), r.p("kind").isEmpty() ? "00" : r.p("kind"),
                r.p("keyword"), r.p("prefecture").isEmpty() ? "00" : r.p("prefecture"), number(r.p("longitude")),
                number(r.p("latitude")), r.p("categoryId"), r.p("categoryName"), (int) number(r.p("distance")), r.p("oldCountry"),
                (int) number(r.p("zoom")), r.p("gods"), r.p("jbName"), r.p("visitedFlg"), r.p("planFlg"), r.p("unVisitedFlg"),
                r.p("favoriteFlg"), r.p("autographFlg"), r.p("address"), userId));
        if (r.p("searchId").isEmpty()) {
            StubServer.update("INSERT INTO saved_search (" + columns + ") VALUES (" + String.join(", ", Collections.nCopies(values.size(), "?"))
                    + ")", values.toArray());
        } else {
            values.add(r.p("searchId"));
            values.add(userId);
            StubServer.update("UPDATE saved_search SET " + columns.replace(",", " = ?,") + " = ? WHERE search_id = ? AND user_id = ?",
                    values.toArray());
        }
        return "{\"result\":\"success\"}";
    }

    static double number(String value) {
        return value.isEmpty() ? 0 : Double.parseDouble(value);
    }

    // 50 a page
    static String savedSearches(Request r) throws Exception {
        int userId = Account.userId(r.p("email"), r.p("hashedPassword"));
        if (userId == 0) {
            return "fail";
        }
        Map<String, Object> answer = StubServer.row("SELECT COUNT(*) AS \"rowCounts\" FROM saved_search WHERE user_id = ?", userId);
        answer.put("list", StubServer.rows("SELECT search_id AS \"searchId\", jb_kind AS \"jbKind\", name AS \"name\","
                        + " kind AS \"kind\", keyword AS \"keyword\", prefecture AS \"prefecture\", longitude AS \"longitude\","
                        + " latitude AS \"latitude\", category_id AS \"categoryId\", COALESCE((SELECT c.category_name FROM category c"
                        + " WHERE CAST(c.category_id AS VARCHAR(10)) = saved_search.category_id), category_name) AS \"categoryName\","
                        + " distance AS \"distance\","
                        + " old_country AS \"oldCountry\", zoom AS \"zoom\", gods AS \"gods\", jb_name AS \"jbName\","
                        + " visited_flg AS \"visitedFlg\", plan_flg AS \"planFlg\", un_visited_flg AS \"unVisitedFlg\","
                        + " favorite_flg AS \"favoriteFlg\", autograph_flg AS \"autographFlg\", address AS \"address\""
                        + " FROM saved_search WHERE user_id = ? ORDER BY search_id LIMIT 50 OFFSET ?",
                userId, (page(r) - 1) * 50));
        return StubServer.json(answer);
    }

    static int page(Request r) {
        return r.p("page").isEmpty() ? 1 : Integer.parseInt(r.p("page"));
    }
}
