/*
 * Drives the goshuin screens end to end under Robolectric against the seeded StubServer database.
 * Each test logs a seeded user in, opens TopActivity and taps through fragments, dialogs and
 * started activities. It then checks both what the views show and which rows the database holds.
 * Static helpers at the end of the class pick a test-made photo, open the first book cell, fire
 * menu items, run the save, confirm and OK sequence, and search lists and view trees. The purchase
 * set in the billing client and the purchase row inserted for the book test are both removed in
 * finally blocks.
 */
package net.valmetro.goshuin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.valmetro.goshuin.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Builds on JobTest, whose helpers (logIn, startTop, click, waitFor, shown, message, press, count)
 * and TARO credentials every test here uses.
 */
@RunWith(RobolectricTestRunner.class)
public class AutographTest extends JobTest {
    /** The second seeded user: goshuin 4 (伏見稲荷大社, public) and 5 (清水寺, private), no book. */
    static final String HANAKO = "hanako@example.com";
    /**
     * Passed with HANAKO to logIn as the second argument, the same way TARO_HASH goes with TARO.
     */
    static final String HANAKO_HASH = "1168ac73824b0db07d9eb5b4dcd97a975c238377aefc177630f2605b403e1c37";

    @Test
    public void everyonesGoshuinDetailAndComment() throws Exception {
        logIn(TARO, TARO_HASH);
        TopActivity top = startTop();
        click(top, R.id.autographButton);
        // autographs stays null until the list's first load arrives, so nothing below reads it
        // before this wait.
        waitFor(() -> ((AutographFragment) shown(top)).autographs != null);
        AutographFragment list = (AutographFragment) shown(top);
        // On the first page of the list the next-page button is disabled.
        assertFalse(top.findViewById(R.id.nextButton).isEnabled());
        // nickname descending, once the house ad has come: it takes the third cell
        waitFor(() -> list.adImageUrl != null);
        menu(list, R.id.menu_ranking_switch);
        // Item 5 of the sort dialog is the reverse nickname order, as the subtitle check below
        // confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        // Waiting on both conditions means the re-sorted list has arrived with the ad cell at
        // index 2, so list indexes match grid positions.
        waitFor(() -> "御朱印花子".equals(list.autographs.get(0).get("nickname")) && list.autographs.get(2).containsKey("banner"));
        assertEquals("名前順(逆順)", top.getActionBar().getSubtitle().toString());

        // The access count is read before the detail opens so that an increase of exactly one can
        // be checked afterwards.
        int views = count("SELECT access_count FROM autograph WHERE autograph_id = 4");
        // Autograph 4's position is looked up rather than fixed, because the sort order and the ad
        // cell both shift where it sits.
        int position = indexOf(list.autographs, "autographId", 4);
        GridView grid = top.findViewById(R.id.gridView);
        // With a null view the item listener gets only the position and id, both the list index
        // here.
        grid.performItemClick(null, position, position);
        waitFor(() -> ((TextView) top.findViewById(R.id.nicknameTextView)).getText().toString().equals("御朱印花子さんの御朱印"));
        // The server's access count can rise after the detail screen shows, so it gets its own
        // wait.
        waitFor(() -> count("SELECT access_count FROM autograph WHERE autograph_id = 4") == views + 1);
        assertEquals("御朱印日：2024年3月10日", ((TextView) top.findViewById(R.id.dateTextView)).getText().toString());

        click(top, R.id.commentButton);
        Dialog commentDialog = ShadowDialog.getLatestDialog();
        ((EditText) commentDialog.findViewById(R.id.commentText)).setText("見事な筆致です。");
        commentDialog.findViewById(R.id.postButton).performClick();
        // Posting leads to a completion alert; after its OK the new comment appears in the comment
        // list.
        waitFor(() -> message().startsWith("コメント投稿完了"));
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> shows(top.findViewById(R.id.commentLinearLayout), "見事な筆致です。"));

        // With empty credentials the comment button is expected to refuse with the registration
        // prompt instead of opening the dialog.
        logIn("", "");
        click(top, R.id.commentButton);
        assertTrue(message().startsWith("コメントを投稿するには、会員登録が必要です。"));
    }

    @Test
    public void postAndEditGoshuin() throws Exception {
        logIn(TARO, TARO_HASH);
        // here: by the gate of 清水寺, 3 km from 伏見稲荷大社
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(34.9960);
        here.setLongitude(135.7830);
        // The shadow LocationManager serves this fix as the last known GPS location, and the
        // fine-location grant lets the app read it, both set before the top screen starts.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TopActivity top = startTop();
        click(top, R.id.addAutographButton);
        waitFor(() -> shown(top) instanceof AutographEditFragment);
        Fragment edit = shown(top);

        // the place: JbSearchAutographActivity, by name, then near here; a row goes back to the form
        click(top, R.id.jbSelectButton);
        // The form starts the search for a result; the search activity is built by hand from that
        // intent.
        Intent pick = shadowOf(top).getNextStartedActivityForResult().intent;
        JbSearchAutographActivity search = Robolectric.buildActivity(JbSearchAutographActivity.class, pick).setup().get();
        ViewGroup rows = search.findViewById(R.id.linearLayout);
        ((EditText) search.findViewById(R.id.keywordEditText)).setText("きよみず");
        search.findViewById(R.id.searchButton).performClick();
        waitFor(() -> rows.getChildCount() == 1 && shows(rows.getChildAt(0), "清水寺"));
        // Waiting until lastLatitude is set means the near search runs with the fix given above.
        waitFor(() -> search.lastLatitude != 0);
        search.findViewById(R.id.searchNearButton).performClick();
        // Near the fix, 清水寺 is row 0 (tapped next) and 伏見稲荷大社 row 1.
        waitFor(() -> rows.getChildCount() > 2 && shows(rows.getChildAt(1), "伏見稲荷大社"));
        rows.getChildAt(0).performClick();
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        Intent result = shadowOf(search).getResultIntent();
        // jbId 8 is the same place id checked as jb_id in the saved row below.
        assertEquals(8, result.getIntExtra("jbId", 0));
        // The search result is handed back to TopActivity by hand, which passes it on to the form
        // so the place label updates.
        shadowOf(top).receiveResult(pick, Activity.RESULT_OK, result);
        assertEquals("名称:清水寺", ((TextView) top.findViewById(R.id.jbNameTextView)).getText().toString());
        click(top, R.id.imageButton);
        choosePhoto(top);
        click(top, R.id.dateTextView);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 10 is November and the label reads
        // 2024年11月3日.
        picker.updateDate(2024, 10, 3);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the date callback update the label before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2024年11月3日", ((TextView) top.findViewById(R.id.dateTextView)).getText().toString());
        ((EditText) top.findViewById(R.id.commentEditText)).setText("紅葉の清水の舞台。");
        save(edit, "保存しました");
        waitFor(() -> shown(top) instanceof TopFragment);
        try (ResultSet row = StubServer.db().createStatement().executeQuery("SELECT * FROM autograph WHERE comment = '紅葉の清水の舞台。'")) {
            assertTrue(row.next());
            // user_id 1 is the logged-in TARO, and the date is stored at midnight because only a
            // day was picked.
            assertEquals(1, row.getInt("user_id"));
            assertEquals(8, row.getInt("jb_id"));
            assertEquals("2024-11-03 00:00:00.0", row.getTimestamp("autograph_date").toString());
            // A non-empty image column shows the chosen photo was sent with the form.
            assertNotEquals("", row.getString("autograph_image"));
        }

        // public: in everyone's list
        click(top, R.id.autographButton);
        waitFor(() -> indexOf(((AutographFragment) shown(top)).autographs, "comment", "紅葉の清水の舞台。") >= 0);
        // Popping back to TopFragment lets the own list be opened from the top screen.
        top.getSupportFragmentManager().popBackStack();
        waitFor(() -> shown(top) instanceof TopFragment);

        click(top, R.id.ownAutographButton);
        GridView grid = top.findViewById(R.id.gridView);
        waitFor(() -> indexOf(((OwnAutographFragment) shown(top)).autographList, "comment", "紅葉の清水の舞台。") >= 0
                && grid.getAdapter() != null);
        OwnAutographFragment own = (OwnAutographFragment) shown(top);
        // The cell for the saved post is built from the adapter at the post's index, and its edit
        // button is tapped directly.
        View cell = grid.getAdapter().getView(indexOf(own.autographList, "comment", "紅葉の清水の舞台。"), null, grid);
        cell.findViewById(R.id.editButton).performClick();
        waitFor(() -> shown(top) instanceof AutographEditFragment && ((EditText) top.findViewById(R.id.commentEditText)).length() > 0);
        // Editing an existing post hides the place picker, so the place cannot change after the
        // first save.
        assertEquals(View.GONE, top.findViewById(R.id.jbSelectButton).getVisibility());
        ((EditText) top.findViewById(R.id.commentEditText)).setText("自分だけの記録に。");
        ((CheckBox) top.findViewById(R.id.privateCheckBox)).setChecked(true);
        save(shown(top), "保存しました");
        waitFor(() -> shown(top) instanceof OwnAutographFragment
                && indexOf(((OwnAutographFragment) shown(top)).autographList, "comment", "自分だけの記録に。") >= 0);
        // The count checks that the edit changed only the comment and privacy, while the date and
        // image stay as first saved.
        assertEquals(1, count("SELECT COUNT(*) FROM autograph WHERE comment = '自分だけの記録に。' AND private_flg = '1'"
                + " AND autograph_date = TIMESTAMP '2024-11-03 00:00:00' AND autograph_image <> ''"));
    }

    @Test
    public void ownGoshuinFilterSortAndDesign() throws Exception {
        logIn(TARO, TARO_HASH);
        TopActivity top = startTop();
        click(top, R.id.ownAutographButton);
        waitFor(() -> ((OwnAutographFragment) shown(top)).autographList != null);
        OwnAutographFragment own = (OwnAutographFragment) shown(top);

        ((Spinner) top.findViewById(R.id.prefectureSpinner)).setSelection(13);
        click(top, R.id.searchButton);
        waitFor(() -> "13".equals(own.prefecture) && names(own).equals("浅草寺,明治神宮"));
        // '2件中1〜2件目' means both of the two hits are shown on the first page.
        assertEquals("2件中1〜2件目", ((TextView) top.findViewById(R.id.searchConditionTextView)).getText().toString());
        menu(own, R.id.menu_ranking_switch);
        // Item 7 of the sort dialog reverses the order of the two rows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(7);
        waitFor(() -> names(own).equals("明治神宮,浅草寺"));

        // designs: 0-2 free, 3-9 paid; the billing stand-in answers unpaid until the test owns a purchase
        menu(own, R.id.menu_design);
        GridView designs = ShadowDialog.getLatestDialog().findViewById(R.id.gridView);
        GridView grid = top.findViewById(R.id.gridView);
        // Design 1 is free and applies at once as a plain colour background.
        designs.performItemClick(null, 1, 1);
        assertEquals(0xff81afc1, ((ColorDrawable) grid.getBackground()).getColor());
        // A paid design shows its buy mark while it is not owned.
        assertEquals(View.VISIBLE, designs.getAdapter().getView(3, null, designs).findViewById(R.id.buyImageView).getVisibility());
        designs.performItemClick(null, 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping a paid design without a purchase leaves backgroundId at 1, the last free choice.
        assertEquals(1, own.backgroundId);
        try {
            // Registers an owned in-app purchase for the tapped design's product, dated now.
            BillingClient.setPurchase(BillingClient.SkuType.INAPP, new Purchase("{\"productId\":\"25243\",\"purchaseToken\":\"t3\","
                    + "\"orderId\":\"GPA.3\",\"purchaseTime\":" + System.currentTimeMillis() + "}", "sig"));
            // With the purchase owned, the first tap shows the 購入完了 alert and the second tap
            // applies design 3.
            designs.performItemClick(null, 3, 3);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("購入完了", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            designs.performItemClick(null, 3, 3);
            assertEquals(3, own.backgroundId);
            // Design 3 is an image, so the background is no longer a plain ColorDrawable.
            assertFalse(grid.getBackground() instanceof ColorDrawable);
        } finally {
            // Clearing the purchase in finally means later tests again see no purchase, even if an
            // assertion fails.
            BillingClient.setPurchase(null, null);
        }
    }

    @Test
    public void goshuinBooks() throws Exception {
        // 御朱印帳管理 is for Pro members: a Pro purchase in the store
        StubServer.db().createStatement().execute("INSERT INTO purchase (user_id, product_id, purchase_time)"
                + " VALUES (2, '25204', CURRENT_TIMESTAMP)");
        // The try starts right after the insert so the finally removes the row whatever happens.
        try {
            logIn(HANAKO, HANAKO_HASH);
            GoshuinApplication application = (GoshuinApplication) RuntimeEnvironment.getApplication();
            application.getUserData();
            // This wait makes sure the app has picked up the inserted purchase before the top
            // screen opens.
            waitFor(() -> application.isSuperPremium.equals("1"));
            TopActivity top = startTop();
            click(top, R.id.topButton06);
            // Item 6 opens the book list, which shows its empty prompt because user 2 has no book
            // yet.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6);
            waitFor(() -> message().startsWith("まだ登録されていません。\n画面下部の「御朱印帳を登録」"));

            click(top, R.id.addButton);
            waitFor(() -> shown(top) instanceof AutographBookEditFragment);
            Fragment edit = shown(top);
            menu(edit, R.id.menu_save);
            // Saving without a date is refused with this prompt before any confirmation dialog.
            assertEquals("日付を入力してください", message());
            // era and year: 令和6 is 2024
            Spinner era = top.findViewById(R.id.autographJpnDateEraSpinner);
            era.setSelection(0);
            assertEquals("令和", era.getSelectedItem());
            ((CheckBox) top.findViewById(R.id.timeCheckBox)).setChecked(true);
            EditText year = top.findViewById(R.id.autographJpnDateYearText);
            // The label is checked only after focus leaves the year field, which is when the typed
            // year takes effect.
            year.requestFocus();
            year.setText("6");
            top.findViewById(R.id.commentEditText).requestFocus();
            String date = ((TextView) top.findViewById(R.id.autographDateTextView)).getText().toString();
            // Only the year is fixed here: 令和6 gives 2024, and the month and day are left free.
            assertTrue(date, date.matches("2024年\\d+月\\d+日"));
            // The book image picker needs this media permission before the tap.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
            click(top, R.id.image1Button);
            choosePhoto(top);
            ((EditText) top.findViewById(R.id.commentEditText)).setText("二冊目");
            save(edit, "保存しました");
            waitFor(() -> ((OwnAutographBookFragment) shown(top)).autographBooks.size() == 1);
            // YEAR(...) = 2024 checks that the era year reached the server as a Gregorian year.
            assertEquals(1, count("SELECT COUNT(*) FROM autograph_book WHERE user_id = 2 AND memo = '二冊目'"
                    + " AND YEAR(autograph_book_date) = 2024 AND autograph_book_image <> ''"));

            openBook(top);
            // The reopened book must show the same date label it was saved with.
            assertEquals(date, ((TextView) top.findViewById(R.id.autographDateTextView)).getText().toString());
            // a date without its time, the time box unticked: a typed year still applies (令和5 is 2023)
            ((CheckBox) top.findViewById(R.id.timeCheckBox)).setChecked(false);
            EditText reopenedYear = top.findViewById(R.id.autographJpnDateYearText);
            reopenedYear.requestFocus();
            reopenedYear.setText("5");
            top.findViewById(R.id.commentEditText).requestFocus();
            // Only the year changes: the same month and day, with 2024 replaced by 2023.
            assertEquals(date.replace("2024", "2023"), ((TextView) top.findViewById(R.id.autographDateTextView)).getText().toString());
            ((EditText) top.findViewById(R.id.commentEditText)).setText("二冊目（寺）");
            save(shown(top), "保存しました");
            // The image check confirms the edit keeps the uploaded picture even though none was
            // chosen again.
            waitFor(() -> count("SELECT COUNT(*) FROM autograph_book WHERE user_id = 2 AND memo = '二冊目（寺）'"
                    + " AND autograph_book_image <> ''") == 1);

            waitFor(() -> shown(top) instanceof OwnAutographBookFragment
                    && "二冊目（寺）".equals(((OwnAutographBookFragment) shown(top)).autographBooks.get(0).get("memo")));
            openBook(top);
            menu(shown(top), R.id.menu_delete);
            press(AlertDialog.BUTTON_POSITIVE);
            waitFor(() -> message().equals("削除しました"));
            // After the confirmed delete, user 2 has no books left.
            assertEquals(0, count("SELECT COUNT(*) FROM autograph_book WHERE user_id = 2"));
        } finally {
            // Removing the purchase row returns user 2 to having no Pro purchase for later tests.
            StubServer.db().createStatement().execute("DELETE FROM purchase WHERE user_id = 2");
        }
    }

    @Test
    public void oneUsersGoshuin() {
        TopActivity top = startTop();
        // the user ranking, once its first tab has come
        click(top, R.id.topButton03);
        // Waiting for the first tab's rows makes sure the ranking has loaded before the tab is
        // switched.
        waitFor(() -> ((ViewGroup) top.findViewById(R.id.userLinearLayout)).getChildCount() > 0);
        // its 御朱印数 tab (Robolectric's TabHost makes no tab views: the tap's setCurrentTab)
        ((TabHost) top.findViewById(R.id.tabHost)).setCurrentTab(2);
        // The row lookup is polled until the nickname's row has loaded.
        waitFor(() -> VisitRecordTest.row(top, R.id.autographLinearLayout, "御朱印花子さん") != null);
        VisitRecordTest.row(top, R.id.autographLinearLayout, "御朱印花子さん").performClick();
        waitFor(() -> shown(top) instanceof UserAutographFragment);
        ViewGroup rows = top.findViewById(R.id.linearLayout);
        waitFor(() -> rows.getChildCount() > 0);
        // the private 清水寺 is not shown
        assertEquals(1, rows.getChildCount());
        assertTrue(shows(rows, "伏見稲荷大社"));
        // The title names the user and the first page.
        assertEquals("御朱印花子さん御朱印(1ページ)", top.getActionBar().getTitle().toString());
        rows.getChildAt(0).performClick();
        // Tapping the one row opens the same detail screen as everyone's list does.
        waitFor(() -> ((TextView) top.findViewById(R.id.nicknameTextView)).getText().toString().equals("御朱印花子さんの御朱印"));
    }

    // the gallery hands back a test-made picture (a content Uri whose bytes and orientation the resolver serves)
    static void choosePhoto(TopActivity top) throws Exception {
        // Takes the pick intent the screen just started and answers it as the gallery would.
        Intent pick = shadowOf(top).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 320x240 RGB image encoded as PNG gives the app real image bytes to decode and
        // upload.
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "png", png);
        Uri uri = Uri.parse("content://media/external/images/media/12");
        shadowOf(top.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        // The cursor answers the orientation query: moveToFirst succeeds and every int column
        // reads 0.
        shadowOf(top.getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public int getInt(int column) {
                return 0;
            }
        });
        // Delivers the Uri as the picked data, which hands control back to the screen's result
        // handler.
        shadowOf(top).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    }

    static void openBook(TopActivity top) {
        GridView grid = top.findViewById(R.id.gridView);
        // Takes the first book's cell from the adapter and taps its edit button.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.editButton).performClick();
        // It also waits for the date label so callers can read it straight away.
        waitFor(() -> shown(top) instanceof AutographBookEditFragment && top.findViewById(R.id.autographDateTextView) != null);
    }

    static void menu(Fragment fragment, int id) {
        // Calls the fragment's menu handler directly with an item carrying the id, then idles the
        // main looper so any dialog or work it queued runs.
        fragment.onOptionsItemSelected(new RoboMenuItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // save menu, "はい", then the result's OK
    static void save(Fragment fragment, String result) {
        menu(fragment, R.id.menu_save);
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> message().equals(result));
        // The neutral button is the OK of the result message, as distinct from the positive はい of
        // the confirmation.
        press(AlertDialog.BUTTON_NEUTRAL);
    }

    static int indexOf(List<Map<String, Object>> list, String key, Object value) {
        // A null list, as before a load, gives -1 instead of throwing, so waitFor conditions can
        // poll it early.
        for (int i = 0; list != null && i < list.size(); i++) {
            // value must be non-null; an entry lacking the key reads null and never matches.
            if (value.equals(list.get(i).get(key))) {
                return i;
            }
        }
        return -1;
    }

    static String names(OwnAutographFragment own) {
        StringBuilder names = new StringBuilder();
        for (Map<String, Object> autograph : own.autographList) {
            // Joins jbName in list order with commas and no trailing comma, for example
            // '浅草寺,明治神宮'.
            names.append(names.length() == 0 ? "" : ",").append(autograph.get("jbName"));
        }
        return names.toString();
    }

    static boolean shows(View view, String text) {
        // A TextView matches only on exact text, and groups are searched depth first so that any
        // matching descendant counts.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString().equals(text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        // Views that are neither a TextView nor a group, such as images, never match.
        return false;
    }
}
