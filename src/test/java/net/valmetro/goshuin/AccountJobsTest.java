/*
 * Robolectric end-to-end tests of the account flows, driven through TopActivity against
 * StubServer, whose database the tests query directly. Each test taps through the screens with
 * inherited helpers and waits on conditions for async replies. It then checks the UI, the saved
 * preferences and the server rows. The static helpers at the end read preferences and rows, fetch
 * the latest dialog and its title, fill the login form and pass web view link taps on.
 */
package net.valmetro.goshuin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import net.myoji_yurai.util.string.StringUtil;
import net.valmetro.goshuin.server.StubServer;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Register, log in and out, my page, the premium screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends JobTest {

    @Test
    public void register() throws Exception {
        TopActivity top = startTop();
        click(top, R.id.addAutographButton);
        press(DialogInterface.BUTTON_NEUTRAL); // 基本情報設定
        click(top, R.id.freeButton);
        waitFor(() -> shown(top) instanceof UserRegistFragment);
        ((Spinner) top.findViewById(R.id.prefectureSpinner)).setSelection(27);
        ((Spinner) top.findViewById(R.id.question1Spinner)).setSelection(1);
        ((Spinner) top.findViewById(R.id.question2Spinner)).setSelection(2);
        ((Spinner) top.findViewById(R.id.question3Spinner)).setSelection(3);
        // Counted before the attempt so the refused registration can be shown to add no user.
        Object users = row("SELECT COUNT(*) AS n FROM users").get("N");

        // With no nickname the form is refused: an error message, no stored email and an unchanged
        // user count.
        click(top, R.id.registButton); // no nickname
        assertEquals("ニックネームを入力してください", message());
        assertEquals("", stored(R.string.email));
        assertEquals(users, row("SELECT COUNT(*) AS n FROM users").get("N"));

        ((EditText) top.findViewById(R.id.nicknameText)).setText("御朱印三郎");
        click(top, R.id.registButton);
        waitFor(() -> title().equals("基本情報設定完了"));
        // The stored email is used to find the new user's row.
        String email = stored(R.string.email);
        Map<String, Object> user = row("SELECT * FROM users WHERE email = ?", email);
        assertEquals("御朱印三郎", user.get("NICKNAME"));
        // Spinner positions are what the server stores here: position 27 is saved as "27", and
        // position 3 of question 3 as "3".
        assertEquals("27", user.get("PREFECTURE"));
        assertEquals("3", user.get("QUESTION3"));
        // The hash the server saved is the one kept in preferences.
        assertEquals(user.get("HASHED_PASSWORD"), stored(R.string.hashedPassword));
    }

    @Test
    public void logInAndOut() {
        TopActivity top = startTop();
        GoshuinApplication application = (GoshuinApplication) top.getApplication();
        click(top, R.id.topButton16);
        logInWith(top, TARO, "sanpai-hanako");
        // A wrong password shows the failure message and stores no email.
        waitFor(() -> message().equals("ログインできませんでした。メールアドレスとパスワードをご確認ください。"));
        assertEquals("", stored(R.string.email));

        logInWith(top, TARO, "sanpai-taro");
        waitFor(() -> message().equals("ログインしました。"));
        assertEquals(TARO_HASH, stored(R.string.hashedPassword));
        waitFor(() -> application.loginUserId == 1);
        assertEquals("0", application.isSuperPremium);
        // Closing the success dialog returns to the top screen.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(shown(top) instanceof TopFragment);

        click(top, R.id.topButton16);
        click(top, R.id.logoutButton);
        press(DialogInterface.BUTTON_POSITIVE);
        // Logging out clears both stored credentials and the in-memory user id.
        assertEquals("", stored(R.string.email));
        assertEquals("", stored(R.string.hashedPassword));
        assertEquals(0, application.loginUserId);
        assertEquals("ログインしていません", ((TextView) top.findViewById(R.id.statusTextView)).getText().toString());
    }

    @Test
    public void myPage() throws Exception {
        // the user seeded for this job (password "sanpai-jiro"): the others keep their passwords
        logIn("jiro@example.com", "13c17c903c7d19f053b9f8419f55743781fafc2dd2fb4c422ac5814d9a00110b");
        TopActivity top = startTop();
        click(top, R.id.topButton06);
        shadowOf(latest()).clickOnItem(0); // タイムライン表示: the own room
        waitFor(() -> shown(top) instanceof OwnFragment);
        shown(top).onOptionsItemSelected(new RoboMenuItem(R.id.menu_edit));
        waitFor(() -> ((EditText) top.findViewById(R.id.nicknameText)).getText().toString().equals("参拝次郎"));
        EditText nickname = top.findViewById(R.id.nicknameText);
        // Positions 14 and 1 show that the saved profile was loaded into the edit form.
        assertEquals(14, ((Spinner) top.findViewById(R.id.prefectureSpinner)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) top.findViewById(R.id.job_spinner)).getSelectedItemPosition());

        nickname.setText("参拝二郎");
        ((EditText) top.findViewById(R.id.passwordText)).setText("new-jiro");
        ((EditText) top.findViewById(R.id.passwordConfirmText)).setText("new-jiro");
        click(top, R.id.updateButton);
        waitFor(() -> title().equals("更新完了"));
        Map<String, Object> user = row("SELECT * FROM users WHERE email = ?", "jiro@example.com");
        assertEquals("参拝二郎", user.get("NICKNAME"));
        // The new password is stored as the encryptionPassword of its plain text.
        assertEquals(StringUtil.encryptionPassword("new-jiro"), stored(R.string.hashedPassword));

        // the stored new credentials log in, as at the next start
        GoshuinApplication application = (GoshuinApplication) top.getApplication();
        // Reloading with only the stored credentials must log the same user in.
        application.getUserData();
        waitFor(() -> application.loginUserId == (Integer) user.get("USER_ID"));
    }

    @Test
    public void premiumScreens() throws Exception {
        logIn(TARO, TARO_HASH);
        TopActivity top = startTop();
        click(top, R.id.topButton14);
        waitFor(() -> shown(top) instanceof JoinPremiumFragment);
        WebView webView = top.findViewById(R.id.userRegistWebView);
        // The page the web view loaded is fetched again with Jsoup so its links can be found by
        // href.
        Document page = Jsoup.connect(shadowOf(webView).getLastLoadedUrl()).get();
        assertTrue(page.text().contains("参拝太郎 さん: 無料会員"));
        tap(webView, page, "terms.htm");
        waitFor(() -> title().equals("利用規約"));
        assertTrue(message().startsWith("御朱印帳 利用規約"));
        tap(webView, page, "25201.htm"); // the billing stand-in answers unpaid

        tap(webView, page, "superPremium.htm");
        waitFor(() -> shown(top) instanceof SuperPremiumFragment);
        webView = top.findViewById(R.id.userRegistWebView);
        page = Jsoup.connect(shadowOf(webView).getLastLoadedUrl()).get();
        tap(webView, page, "privacy.htm");
        waitFor(() -> title().equals("個人情報保護に関する方針"));
        tap(webView, page, "25207.htm");

        // After both purchase links, the app is still not premium, user 1 has no purchase row, and
        // the last dialog is still the privacy one.
        assertEquals("0", top.isPremium);
        assertEquals("個人情報保護に関する方針", title());
        assertNull(row("SELECT * FROM purchase WHERE user_id = 1"));
    }

    static String stored(int key) {
        // Empty string is the default, so "" means the key is absent or was cleared.
        Context context = RuntimeEnvironment.getApplication();
        return context.getSharedPreferences(context.getString(R.string.prefs_name), Context.MODE_PRIVATE)
                .getString(context.getString(key), "");
    }

    /** The first row of a query on the server's store, keyed by column label; null when none. */
    static Map<String, Object> row(String sql, Object... args) throws SQLException {
        // Parameters bind in order from index 1; only the first row is read, and labels come back
        // as the store reports them, so AS n is read as N.
        try (PreparedStatement ps = StubServer.db().prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) {
                return null;
            }
            Map<String, Object> row = new HashMap<String, Object>();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                row.put(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
            }
            return row;
        }
    }

    static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String title() {
        return shadowOf(latest()).getTitle().toString();
    }

    static void logInWith(TopActivity top, String email, String password) {
        // Waits for the login screen before filling it, so the fields exist.
        waitFor(() -> shown(top) instanceof PreferenceFragment);
        ((EditText) top.findViewById(R.id.emailText)).setText(email);
        ((EditText) top.findViewById(R.id.passwordText)).setText(password);
        click(top, R.id.loginButton);
    }

    /** A tap on a link of the page the web view loaded: its address goes to the app's WebViewClient. */
    static void tap(WebView webView, Document page, String href) {
        // Matches the exact href and resolves it against the fetched page's address; a missing
        // link fails the test with a NullPointerException.
        String url = page.selectFirst("a[href=" + href + "]").absUrl("href");
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        // Idling the main looper runs the work the client posted before the caller checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
