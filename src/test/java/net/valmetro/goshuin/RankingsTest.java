/*
 * Robolectric tests of the app's ranking, new-arrival, article-list and news screens, run against
 * a stub server whose database each test seeds through plain SQL first. Static helpers seed rows,
 * read the names listed on the shown screen, tap rows, menus and tabs, and check that a tapped row
 * opens a screen carrying the expected id argument. Each test starts the top activity, navigates,
 * and waits with waitFor for asynchronous loads before asserting. The main looper is idled after
 * taps so queued UI work has run before the next check.
 */
package net.valmetro.goshuin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.valmetro.goshuin.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RankingsTest extends JobTest {

    /**
     * Runs one update statement on the stub database, binding args in order to the 1-based JDBC
     * placeholders; try-with-resources closes the statement even when execution throws.
     */
    static void sql(String sql, Object... args) throws Exception {
        try (PreparedStatement ps = StubServer.db().prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            ps.executeUpdate();
        }
    }

    /** Leaves exactly these detail views in the store: one at the time given per jbId listed. */
    static void accesses(Object... whenAndJbIds) throws Exception {
        // Clearing first keeps views from other tests out of every count these tests rely on.
        sql("DELETE FROM jb_access");
        // A LocalDateTime argument sets the stamp for every id after it until the next one, so
        // accesses(now, 8, 8, 9) stores two views of 8 and one of 9, all at now; ids given before
        // any time get a null date.
        Timestamp when = null;
        for (Object o : whenAndJbIds) {
            if (o instanceof LocalDateTime) {
                when = Timestamp.valueOf((LocalDateTime) o);
            } else {
                sql("INSERT INTO jb_access (jb_id, accessed_date) VALUES (?, ?)", o, when);
            }
        }
    }

    /** The names in the rows of the list the shown screen holds in the layout listId. */
    static List<String> names(TopActivity top, int listId) {
        // Rows without a nameTextView are skipped, so the result lists only named rows, in layout
        // order.
        ViewGroup list = shown(top).getView().findViewById(listId);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.nameTextView);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    static void shows(TopActivity top, int listId, String... names) {
        try {
            // On timeout the equality is asserted once more so the failure reports the expected
            // and actual lists; order matters, not just membership.
            waitFor(() -> names(top, listId).equals(Arrays.asList(names)));
        } catch (AssertionError e) {
            assertEquals(Arrays.asList(names), names(top, listId));
        }
    }

    static void tapRow(TopActivity top, int listId, String name) {
        ViewGroup list = shown(top).getView().findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.nameTextView);
            // Every row whose name matches is clicked, not only the first.
            if (text != null && text.getText().toString().equals(name)) {
                list.getChildAt(i).performClick();
            }
        }
        // Idling lets the click's queued navigation run before the caller looks at the shown
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void opened(TopActivity top, Class<? extends Fragment> screen, String key, int id) {
        waitFor(() -> screen.isInstance(shown(top)));
        // The screen's arguments must hold the id as an int under key; checked only once the
        // expected fragment class is shown.
        assertEquals(id, shown(top).getArguments().getInt(key));
    }

    /** Whether the dialog shown last is a progress dialog still showing. */
    static boolean loading() {
        // When no dialog has been shown, instanceof is false, so this reads as not loading.
        return ShadowAlertDialog.getLatestDialog() instanceof ProgressDialog && ShadowAlertDialog.getLatestDialog().isShowing();
    }

    /** Taps the top screen's button and the item of the menu dialog it opens. */
    static void menu(TopActivity top, int buttonId, int item) {
        top.findViewById(buttonId).performClick();
        // Assumes the latest alert dialog is the menu the button just opened.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a tab button of the top activity: 0 top screen, 2 new arrivals, 3 rankings. */
    static void tab(TopActivity top, int index) {
        ((ViewGroup) top.findViewById(R.id.realtabcontent)).getChildAt(index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets the shown screen's prefecture spinner and shrine/temple toggle, then taps its search button. */
    static void search(TopActivity top, int prefecture, boolean temples) {
        View v = shown(top).getView();
        ((Spinner) v.findViewById(R.id.prefectureSpinner)).setSelection(prefecture);
        // The toggle is clicked only for temples; otherwise it keeps the screen's initial state.
        if (temples) {
            v.findViewById(R.id.oteraToggleButton).performClick();
        }
        // The search completes asynchronously, so callers follow with shows or waitFor.
        v.findViewById(R.id.searchButton).performClick();
    }

    @Test
    public void shrineAndTempleRankings() throws Exception {
        accesses(LocalDateTime.now(), 8, 8, 9);
        TopActivity top = startTop();
        tab(top, 3);
        waitFor(() -> shown(top) instanceof RankingTopFragment
                && ((RankingTopFragment) shown(top)).listView.getAdapter().getCount() == 2);
        RankingTopFragment rankings = (RankingTopFragment) shown(top);
        rankings.listView.performItemClick(null, 1, 1);
        waitFor(() -> shown(top) instanceof RankingFragment);
        // 8 has two views and 9 one, so 8's name comes first; the tapped second row then opens
        // jbId 9.
        shows(top, R.id.linearLayout, "清水寺", "住吉大社");
        tapRow(top, R.id.linearLayout, "住吉大社");
        opened(top, DetailFragment.class, "jbId", 9);
    }

    @Test
    public void dailyAndMonthlyAccessRankings() throws Exception {
        // Today gets three views of 4 and one each of 2 and 5; the first moment of the month gets
        // two of 8; twelve hours earlier, in the previous month, 7 gets five.
        LocalDateTime monthStart = LocalDate.now().withDayOfMonth(1).atStartOfDay();
        accesses(LocalDateTime.now(), 4, 4, 4, 2, 5, monthStart, 8, 8, monthStart.minusHours(12), 7, 7, 7, 7, 7);
        TopActivity top = startTop();
        // Menu item 0 is the daily ranking; 4, with three views, heads it and the tapped row opens
        // jbId 2.
        menu(top, R.id.topButton04, 0);
        shows(top, R.id.linearLayout, "鶴岡八幡宮", "明治神宮");
        // Prefecture index 13 with shrines narrows the list to one name.
        search(top, 13, false);
        shows(top, R.id.linearLayout, "明治神宮");
        tapRow(top, R.id.linearLayout, "明治神宮");
        opened(top, DetailFragment.class, "jbId", 2);

        tab(top, 0);
        // Menu item 1 is the monthly ranking, which this test then filters to temples across all
        // prefectures.
        menu(top, R.id.topButton04, 1);
        shows(top, R.id.linearLayout, "鶴岡八幡宮", "明治神宮");
        search(top, 0, true);
        shows(top, R.id.linearLayout, "清水寺", "建長寺");
    }

    @Test
    public void oneYearRanking() throws Exception {
        // One view of 3 this year; last year, on day 180, one view of 11 and two of 12.
        accesses(LocalDateTime.now(), 3, LocalDateTime.now().minusYears(1).withDayOfYear(180), 11, 12, 12);
        TopActivity top = startTop();
        menu(top, R.id.topButton04, 4);
        shows(top, R.id.linearLayout, "浅草寺");
        Spinner years = shown(top).getView().findViewById(R.id.rankingSpinner);
        // Two selectable years are expected; choosing index 1 lists last year's views, 12 (two
        // views) ahead of 11.
        assertEquals(2, years.getCount());
        years.setSelection(1);
        shown(top).getView().findViewById(R.id.searchButton).performClick();
        shows(top, R.id.linearLayout, "東大寺", "春日大社");
    }

    @Test
    public void evalRankingForPremiumMembers() throws Exception {
        // Ratings: 9 gets 5 from user 2; 10 gets 1 from user 2 and 2 from user 1.
        sql("INSERT INTO worship_card (user_id, jb_id, worship_date, eval) VALUES (2, 9, CURRENT_TIMESTAMP, 5),"
                + " (2, 10, CURRENT_TIMESTAMP, 1), (1, 10, CURRENT_TIMESTAMP, 2)");
        logIn(TARO, TARO_HASH);
        TopActivity top = startTop();
        menu(top, R.id.topButton06, 7);
        // Before any purchase row exists, menu item 7 leaves the top screen shown.
        assertTrue(shown(top) instanceof TopFragment);

        // A purchase row for user 1 with this product id is what the refreshed user data must turn
        // into isSuperPremium "1".
        sql("INSERT INTO purchase (user_id, order_id, product_id, purchase_time) VALUES (1, 'eval-test', '25204', CURRENT_TIMESTAMP)");
        try {
            GoshuinApplication application = (GoshuinApplication) RuntimeEnvironment.getApplication();
            application.getUserData();
            waitFor(() -> application.isSuperPremium.equals("1"));
            TopActivity pro = startTop();
            menu(pro, R.id.topButton06, 7);
            waitFor(() -> shown(pro) instanceof EvalRankingFragment && names(pro, R.id.linearLayout).contains("四天王寺"));
            List<String> names = names(pro, R.id.linearLayout);
            // 9, rated 5, must sit above the middle name, which must sit above 10, whose ratings
            // are 1 and 2.
            assertTrue(names.indexOf("住吉大社") < names.indexOf("伏見稲荷大社"));
            assertTrue(names.indexOf("伏見稲荷大社") < names.indexOf("四天王寺"));
            tapRow(pro, R.id.linearLayout, "四天王寺");
            opened(pro, DetailFragment.class, "jbId", 10);
        } finally {
            // Removing the purchase in finally keeps later tests from finding a premium purchase
            // in the store.
            sql("DELETE FROM purchase WHERE order_id = 'eval-test'");
        }
    }

    @Test
    public void goshuinAndVisitRecordRankings() throws Exception {
        // Two autographs of 11 from different users put it first in the menu item 3 ranking.
        sql("INSERT INTO autograph (user_id, jb_id, autograph_date) VALUES (2, 11, CURRENT_TIMESTAMP), (3, 11, CURRENT_TIMESTAMP)");
        TopActivity top = startTop();
        menu(top, R.id.topButton04, 3);
        waitFor(() -> names(top, R.id.linearLayout).size() > 0);
        assertEquals("春日大社", names(top, R.id.linearLayout).get(0));
        // Prefecture index 26 leaves a single entry.
        search(top, 26, false);
        shows(top, R.id.linearLayout, "伏見稲荷大社");

        tab(top, 0);
        // Menu item 2 is the visit-record ranking.
        menu(top, R.id.topButton04, 2);
        waitFor(() -> names(top, R.id.linearLayout).contains("明治神宮"));
        search(top, 0, true);
        // 善光寺's only record is a planned visit
        waitFor(() -> names(top, R.id.linearLayout).contains("東大寺"));
        assertFalse(names(top, R.id.linearLayout).contains("善光寺"));
        tapRow(top, R.id.linearLayout, "東大寺");
        // The tapped temple row opens jbId 12.
        opened(top, DetailFragment.class, "jbId", 12);
    }

    @Test
    public void userRankingTabs() throws Exception {
        // User 2 gets worship cards for 1 and 5, user 3 likes worship 1, and user 2 posts videos
        // for 7 and 8, giving each tab a leading user.
        sql("INSERT INTO worship_card (user_id, jb_id, worship_date) VALUES (2, 1, CURRENT_TIMESTAMP), (2, 5, CURRENT_TIMESTAMP)");
        sql("MERGE INTO worship_like (user_id, worship_id) KEY (user_id, worship_id) VALUES (3, 1)");
        sql("INSERT INTO video (user_id, jb_id, video_date) VALUES (2, 7, CURRENT_TIMESTAMP), (2, 8, CURRENT_TIMESTAMP)");
        TopActivity top = startTop();
        click(top, R.id.topButton03);
        // The four arrays are indexed by tab: list layout, expected first name, that user's id,
        // and the screen their row opens.
        int[] lists = {R.id.userLinearLayout, R.id.likeLinearLayout, R.id.autographLinearLayout, R.id.videoLinearLayout};
        String[] firsts = {"御朱印花子さん", "参拝太郎さん", "参拝太郎さん", "御朱印花子さん"};
        int[] userIds = {2, 1, 1, 2};
        List<Class<? extends Fragment>> screens = Arrays.asList(UserVisitHistoryFragment.class,
                UserVisitHistoryFragment.class, UserAutographFragment.class, UserVideoFragment.class);
        for (int tab = 0; tab < 4; tab++) {
            int list = lists[tab];
            // Switching tabs only after the progress dialog closes keeps one tab's load from
            // overlapping the next.
            waitFor(() -> shown(top) instanceof UserRankingFragment && !loading());
            ((TabHost) shown(top).getView().findViewById(R.id.tabHost)).setCurrentTab(tab);
            waitFor(() -> names(top, list).size() > 0 && !loading());
            assertEquals(firsts[tab], names(top, list).get(0));
            // the tab's first user opens the screen of that user's posts
            tapRow(top, list, firsts[tab]);
            opened(top, screens.get(tab), "userId", userIds[tab]);
            // Going back returns to the user ranking for the next tab.
            top.onBackPressed();
        }
    }

    @Test
    public void newArrivalsAndArticles() throws Exception {
        // Touching 6's updated date puts it first among new arrivals.
        sql("UPDATE jinja_bukkaku SET updated_date = CURRENT_TIMESTAMP WHERE jb_id = 6");
        for (int i = 1; i <= 30; i++) {
            // Thirty articles cycle over jb ids 2 to 12 then 1, each a day later than the last;
            // the count text at 269 reports 32 in all.
            sql("INSERT INTO article (jb_id, from_date) VALUES (?, ?)", i % 12 + 1,
                    Timestamp.valueOf(LocalDateTime.of(2025, 1, 1, 0, 0).plusDays(i)));
        }
        TopActivity top = startTop();
        tab(top, 2);
        waitFor(() -> shown(top) instanceof NewArrivalFragment && names(top, R.id.linearLayout).size() > 0);
        assertEquals("善光寺", names(top, R.id.linearLayout).get(0));
        waitFor(() -> ((TextView) top.findViewById(R.id.info3TextView)).getText().toString().equals("新しく登録された神社・お寺です。"));
        tapRow(top, R.id.linearLayout, "善光寺");
        opened(top, DetailFragment.class, "jbId", 6);

        tab(top, 0);
        click(top, R.id.articleListButton);
        waitFor(() -> shown(top) instanceof ArticleListFragment && names(top, R.id.linearLayout).size() == 30);
        TextView count = top.findViewById(R.id.searchConditionTextView);
        // With 30 rows per page, the first page shows entries 1 to 30 and the next button leads to
        // 31 and 32.
        assertEquals("32件中1〜30件目", count.getText().toString());
        assertTrue(top.findViewById(R.id.nextButton).isEnabled());
        click(top, R.id.nextButton);
        shows(top, R.id.linearLayout, "清水寺", "鶴岡八幡宮");
        assertEquals("32件中31〜32件目", count.getText().toString());
        tapRow(top, R.id.linearLayout, "鶴岡八幡宮");
        opened(top, DetailFragment.class, "jbId", 4);
    }

    /** The list fetch that a worker makes after the banners, once its screen has been left: nothing, and no throw. */
    @Test
    public void listFetchOfALeftScreen() {
        // These fragments are never attached to an activity, so each fetch runs with no screen
        // behind it.
        assertNull(new NewArrivalFragment().doGet());
        assertNull(new VisitHistoryRankingFragment().doGet());
        assertNull(new AutographRankingFragment().doGet());
        assertNull(new EvalRankingFragment().doGet());
        assertNull(new RankingDailyFragment().doGet());
        assertNull(new RankingFragment().doGet());
        assertNull(new RankingMonthlyFragment().doGet());
        assertNull(new OneYearRankingFragment().doGetRanking());
    }

    @Test
    public void newsLineAndPopup() {
        TopActivity top = startTop();
        TextViewMarquee news = top.findViewById(R.id.infoTextView);
        // Waits for both the news line to appear and the popup image's bitmap to load.
        waitFor(() -> news.getVisibility() == View.VISIBLE && ((BitmapDrawable) ((ImageButton) top.findViewById(
                R.id.popupImageButton)).getDrawable()).getBitmap() != null);
        assertEquals("年末年始は多くの神社・お寺で御朱印の受付時間が変わります。", news.getText().toString());
        news.performClick();
        // Tapping the news line must start a view intent for the item's link.
        Intent link = shadowOf(top).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.shrine-app.example/news/1.html", link.getDataString());
        assertEquals("御朱印帳の管理はPro会員の方がご利用いただけます。",
                ((TextView) top.findViewById(R.id.info2TextView)).getText().toString());

        click(top, R.id.popupCloseImageButton);
        // After closing, the popup button is no longer found in the activity's views.
        assertEquals(null, top.findViewById(R.id.popupImageButton));
    }
}
