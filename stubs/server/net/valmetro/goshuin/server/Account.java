// Stand-in for the app's web server: the account calls (registration, membership status, my page).
package net.valmetro.goshuin.server;

import net.myoji_yurai.util.string.StringUtil;

import java.sql.SQLException;
import java.util.Map;

class Account {

    static void routes() {
        StubServer.ROUTES.put("/mapp/userRegist.htm", Account::regist);
        StubServer.ROUTES.put("/mapp/isAdPremiumJSON.htm", Account::isAdPremium);
        StubServer.ROUTES.put("/mapp/userMyPageJSON.htm", Account::myPageJson);
        StubServer.ROUTES.put("/mapp/userMyPage.htm", Account::myPage);
    }

    // the user with this email and password hash, 0 when there is none
    static int userId(String email, String hashedPassword) throws SQLException {
        Map<String, Object> user = StubServer.row("SELECT user_id FROM users WHERE email = ? AND hashed_password = ?",
                email, hashedPassword);
        return user == null ? 0 : (Integer) user.get("USER_ID");
    }

    // no password comes: a new account has the app's default one, whose hash the app stores after registering
    static String regist(Request r) throws Exception {
        if (StubServer.row("SELECT user_id FROM users WHERE email = ?", r.p("email")) != null) {
            return "mailaddress-error";
        }
        StubServer.update("INSERT INTO users (email, hashed_password, nickname, age, sex, job, prefecture, question1, answer1,"
                        + " question2, answer2, question3, answer3, registration_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                r.p("email"), StringUtil.encryptionPassword("DEFAULT_PASSWORD_PLACEHOLDER"), r.p("nickname"), r.p("age"),
                r.p("sex"), r.p("job"), r.p("prefecture"), r.p("question1"), r.p("answer1"), r.p("question2"),
                r.p("answer2"), r.p("question3"), r.p("answer3"), r.p("registrationId"));
        return "success";
    }

    // ad-free ("isSuperPremium") only where the store records a purchase of 25204-25207
    static String isAdPremium(Request r) throws Exception {
        Map<String, Object> user = StubServer.row("SELECT CASE WHEN EXISTS (SELECT 1 FROM purchase p WHERE p.user_id = u.user_id"
                        + " AND p.product_id IN ('25204', '25205', '25206', '25207')) THEN '1' ELSE '0' END AS \"isSuperPremium\","
                        + " u.user_id AS \"userId\" FROM users u WHERE u.email = ? AND u.hashed_password = ?",
                r.p("email"), r.p("hashedPassword"));
        return user == null ? "fail" : StubServer.json(user);
    }

    static String myPageJson(Request r) throws Exception {
        Map<String, Object> user = StubServer.row("SELECT email AS \"EMAIL\", nickname AS \"NICKNAME\", age AS \"AGE\","
                        + " sex AS \"SEX\", job AS \"JOB\", user_id AS \"USERID\", prefecture AS \"PREFECTURE\","
                        + " email_valid_flg AS \"EMAILVALIDFLG\", question1 AS \"QUESTION1\", answer1 AS \"ANSWER1\","
                        + " question2 AS \"QUESTION2\", answer2 AS \"ANSWER2\", question3 AS \"QUESTION3\", answer3 AS \"ANSWER3\""
                        + " FROM users WHERE email = ? AND hashed_password = ?",
                r.p("email"), r.p("hashedPassword"));
        return user == null ? "fail" : StubServer.json(user);
    }

    // signed in with the stored (origin) credentials; an empty hashedPassword keeps the current one
    static String myPage(Request r) throws Exception {
        int userId = userId(r.p("originEmail"), r.p("originHashedPassword"));
        if (userId == 0) {
            return "fail";
        }
        if (StubServer.row("SELECT user_id FROM users WHERE email = ? AND user_id <> ?", r.p("email"), userId) != null) {
            return "mailaddress-error";
        }
        StubServer.update("UPDATE users SET email = ?, nickname = ?, hashed_password = COALESCE(NULLIF(?, ''), hashed_password),"
                        + " age = ?, sex = ?, job = ?, prefecture = ?, email_valid_flg = ?, question1 = ?, answer1 = ?,"
                        + " question2 = ?, answer2 = ?, question3 = ?, answer3 = ? WHERE user_id = ?",
                r.p("email"), r.p("nickname"), r.p("hashedPassword"), r.p("age"), r.p("sex"), r.p("job"), r.p("prefecture"),
                r.p("emailValidFlg"), r.p("question1"), r.p("answer1"), r.p("question2"), r.p("answer2"), r.p("question3"),
                r.p("answer3"), userId);
        return "success";
    }
}
