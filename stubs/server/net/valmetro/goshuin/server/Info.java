// Stand-in for the app maker's site: the how-to-use page HowToUseFragment shows, with the links it intercepts.
package net.valmetro.goshuin.server;

class Info {

    static void routes() {
        StubServer.ROUTES.put("/howToUseAndroid/goshuin/howToUse.html", r -> "<!DOCTYPE html>\n"
                + "<html><head><meta charset=\"UTF-8\"><title>使い方・Q&amp;A</title></head><body>\n"
                + "<h3 id=\"tutorial\">使い方</h3><p>トップ画面から神社・お寺を検索し、詳細画面から御朱印を登録します。</p>\n"
                + "<h3 id=\"guideline\">登録のガイドライン</h3><p>実在する神社・お寺を、正しい名前と住所で登録してください。</p>\n"
                + "<h3 id=\"faq\">Q&amp;A</h3><p><a href=\"https://www.appmaker.example/mapp/userRegist.htm\">会員登録</a></p>\n"
                + "<p><a href=\"https://www.appmaker.example/mapp/userRegistPremium.htm\">プレミアム会員登録</a></p>\n"
                + "<p><a href=\"https://www.appmaker.example/contact_app.html\">お問い合わせ</a></p>\n"
                + "</body></html>\n");
    }
}
