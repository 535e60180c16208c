// Stand-in for the app's web server and the outside hosts of the terms and privacy texts: the premium
// and Pro pages shown in the app's web views, the purchase report, the terms and the privacy policy.
package net.valmetro.goshuin.server;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

class Premium {

    static final List<String> PRODUCTS = Arrays.asList("25201", "25202", "25203", "25204", "25205", "25206", "25207");
    static final String FAIL = "{\"result\":\"fail\"}";

    static final String TERMS = "&appName 利用規約\n\n"
            + "第1条（適用）本規約は、&appName（以下「本アプリ」）のすべての利用に適用されます。\n"
            + "第2条（会員）基本情報設定をされた方を会員とします。プレミアム会員・Pro会員は所定の会費をお支払いいただいた会員です。\n"
            + "第3条（会費）会費はGoogle Play決済でお支払いいただきます。お支払い済みの会費は返金いたしません。\n"
            + "第4条（禁止事項）他の利用者や神社・お寺の迷惑となる投稿をしてはなりません。\n"
            + "第5条（変更）本規約は予告なく変更することがあります。";
    static final String PRIVACY = "個人情報保護に関する方針\n\n"
            + "1. 基本情報設定でお預かりするニックネーム・年代・性別・職業・都道府県は、サービスの提供と統計にのみ利用します。\n"
            + "2. ご本人の同意なく第三者に提供することはありません（法令に基づく場合を除きます）。\n"
            + "3. 登録内容はマイページでいつでも確認・変更できます。";

    static void routes() {
        StubServer.ROUTES.put("/mapp/joinPremiumGoshuinAndroid.htm", r -> page(r, false));
        StubServer.ROUTES.put("/mapp/superPremiumGoshuinAndroid.htm", r -> page(r, true));
        StubServer.ROUTES.put("/mapp/purchaseGoshuinGooglePlay.htm", Premium::purchase);
        StubServer.ROUTES.put("/android/goshuin/terms.txt", r -> TERMS);
        StubServer.ROUTES.put("/privacy.txt", r -> PRIVACY);
    }

    // the web view sends the query unencoded, so a "+" of the email arrives as a space
    static String page(Request r, boolean pro) throws Exception {
        Map<String, Object> user = StubServer.row("SELECT u.nickname, (SELECT MAX(p.product_id) FROM purchase p"
                        + " WHERE p.user_id = u.user_id) AS plan FROM users u WHERE u.email = ? AND u.hashed_password = ?",
                r.p("email").replace(' ', '+'), r.p("hashedPassword"));
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"UTF-8\"></head><body>");
        if (user == null) {
            html.append("<p>お手続きには基本情報設定が必要です。</p><p><a href=\"userRegist.htm\">基本情報設定</a>"
                    + " / <a href=\"login.htm\">ログイン</a></p>");
        } else {
            String plan = (String) user.get("PLAN");
            html.append("<p>").append(escape((String) user.get("NICKNAME"))).append(" さん: ")
                    .append(plan == null ? "無料会員" : plan.compareTo("25204") < 0 ? "プレミアム会員" : "Pro会員").append("</p>");
        }
        if (pro) {
            html.append("<h2>Pro会員（プレミアム会員の機能＋広告なし）</h2>")
                    .append("<p><a href=\"25204.htm\">1か月</a> <a href=\"25205.htm\">1年</a> <a href=\"25206.htm\">3年</a></p>")
                    .append("<p><a href=\"25207.htm\">プレミアム会員からPro会員へアップグレード</a></p>");
        } else {
            html.append("<h2>プレミアム会員</h2>")
                    .append("<p><a href=\"25201.htm\">1か月</a> <a href=\"25202.htm\">1年</a> <a href=\"25203.htm\">3年</a></p>")
                    .append("<h2>プレミアム会員＋広告なし</h2>")
                    .append("<p><a href=\"25204.htm\">1か月</a> <a href=\"25205.htm\">1年</a> <a href=\"25206.htm\">3年</a></p>")
                    .append("<p><a href=\"superPremium.htm\">Pro会員について</a></p>");
        }
        return html.append("<p><a href=\"terms.htm\">利用規約</a> <a href=\"privacy.htm\">個人情報保護に関する方針</a>"
                + " <a href=\"about.htm\">特定商取引法に関する表示</a></p></body></html>").toString();
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // Recorded only for a verified order: a known user, the store's signature over signedData checked with
    // the store's public key (-Dgoshuin.storeKey, X.509 in Base64; without it no order verifies), signedData
    // naming the same order, product and time, and an order not recorded before.
    static String purchase(Request r) throws Exception {
        int userId = Account.userId(r.p("email"), r.p("hashedPassword"));
        String key = System.getProperty("goshuin.storeKey");
        String signedData = r.p("signedData");
        if (userId == 0 || key == null || !PRODUCTS.contains(r.p("productId")) || !r.p("purchaseTime").matches("[0-9]+")
                || !signedData.contains("\"orderId\":\"" + r.p("orderId") + "\"")
                || !signedData.contains("\"" + r.p("productId") + "\"")
                || !signedData.contains("\"purchaseTime\":" + r.p("purchaseTime"))
                || StubServer.row("SELECT purchase_id FROM purchase WHERE order_id = ?", r.p("orderId")) != null) {
            return FAIL;
        }
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key))));
        signature.update(signedData.getBytes(StandardCharsets.UTF_8));
        try {
            if (!signature.verify(Base64.getDecoder().decode(r.p("signature")))) {
                return FAIL;
            }
        } catch (IllegalArgumentException | java.security.SignatureException e) {
            return FAIL;
        }
        StubServer.update("INSERT INTO purchase (user_id, order_id, product_id, purchase_time, signed_data, signature)"
                        + " VALUES (?, ?, ?, ?, ?, ?)", userId, r.p("orderId"), r.p("productId"),
                new Timestamp(Long.parseLong(r.p("purchaseTime"))), signedData, r.p("signature"));
        return "{\"result\":\"success\"}";
    }
}
