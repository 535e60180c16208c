/*
 * Robolectric tests drive the app's visit-record screens from TopActivity against the database
 * behind StubServer. Each test logs in and clicks through buttons, menu items and dialogs. Where
 * another activity or the gallery would answer, the test feeds the activity result by hand. Each
 * check hands waitFor a condition on a fragment's list field, its isLoading flag or a view's text,
 * then compares the screen with rows and counts read straight from the database with SQL. The
 * timeline test deletes the rows it inserts for paging in a finally block, so they are gone even
 * when a check fails.
 */
package net.valmetro.goshuin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import net.valmetro.goshuin.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Visit records: the timeline, posting and editing, the detail with comments, users' records, my room. */
@RunWith(RobolectricTestRunner.class)
public class VisitRecordTest extends JobTest {

    /**
     * Clicks one of the DialogInterface.BUTTON_* buttons of the most recently shown AlertDialog.
     * If no AlertDialog has been shown yet, getLatestAlertDialog gives null and this throws
     * NullPointerException.
     */
    static void pressLatest(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        waitFor(() -> true);
    }

    /**
     * True only while the latest AlertDialog exists, is still showing and has exactly this
     * message. The null check lets it run inside waitFor before any dialog appears. The isShowing
     * check keeps an already dismissed dialog from matching. For example, the second "保存しました" wait
     * in the posting test does not match the first one, which BUTTON_NEUTRAL closed.
     */
    static boolean latestSays(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && message.equals(shadowOf(dialog).getMessage().toString());
    }

    /**
     * Returns the position of the first row whose "worshipId" equals the id, or -1 when none does.
     * A row with no "worshipId" key fails the unboxing cast with NullPointerException. Autograph
     * rows carry worshipId 0, so searching for 0 would find an autograph. For rows with worshipIds
     * [0, 3, 5], indexOf(rows, 3) is 1.
     */
    static int indexOf(List<Map<String, Object>> rows, int worshipId) {
        for (int i = 0; i < rows.size(); i++) {
            if ((Integer) rows.get(i).get("worshipId") == worshipId) {
                return i;
            }
        }
        return -1;
    }

    // the row of a list built into a LinearLayout whose nameTextView reads text
    static View row(TopActivity top, int list, String text) {
        // Gives null when no child matches. Every child must have a nameTextView, or the cast
        // chain throws. The match is exact, so callers must include any suffix such as "さん".
        LinearLayout rows = (LinearLayout) top.findViewById(list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i).findViewById(R.id.nameTextView)).getText().toString().equals(text)) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    // top screen → user ranking → the user's visit records
    static void openUserVisits(TopActivity top, String nickname) {
        // The ranking lists nicknames with "さん" appended, so both the wait and the lookup add it.
        // The lookup runs again after the wait because the lambda's result is not kept.
        click(top, R.id.topButton03);
        waitFor(() -> row(top, R.id.userLinearLayout, nickname + "さん") != null);
        row(top, R.id.userLinearLayout, nickname + "さん").performClick();
        // The wait's condition is only that the user's visit list has at least one row.
        waitFor(() -> ((LinearLayout) top.findViewById(R.id.linearLayout)).getChildCount() > 0);
    }

    @Test
    public void timelineFiltersPagesAndLikes() throws Exception {
        logIn(TARO, TARO_HASH);
        TopActivity top = startTop();
        click(top, R.id.timelineButton);
        TimelineFragment timeline = (TimelineFragment) shown(top);
        // The first page has loaded when the list is non-empty and isLoading is false.
        waitFor(() -> !timeline.l.isEmpty() && !timeline.isLoading);
        // With no filter the timeline mixes kinds: at least one row is an autograph, with a
        // non-zero autographId.
        assertTrue(timeline.l.stream().anyMatch(m -> (Integer) m.get("autographId") != 0));
        click(top, R.id.autographButton);
        // Each row is one kind, and the other kind's id is 0. So the autograph filter shows only
        // worshipId 0, and the visit-record filter only autographId 0.
        waitFor(() -> !timeline.l.isEmpty() && timeline.l.stream().allMatch(m -> (Integer) m.get("worshipId") == 0));
        click(top, R.id.visitHistoryButton);
        waitFor(() -> !timeline.l.isEmpty() && timeline.l.stream().allMatch(m -> (Integer) m.get("autographId") == 0));
        // Every public card fits in the first page here, before any paging rows exist.
        assertEquals(count("SELECT COUNT(*) FROM worship_card WHERE private_flg = '0'"), timeline.l.size());

        // like hanako's 東大寺 record, then take it back
        GridView grid = (GridView) top.findViewById(R.id.gridView);
        // Builds a detached cell for worship 3 through the adapter. Its like button and count view
        // are then used directly.
        View cell = grid.getAdapter().getView(indexOf(timeline.l, 3), null, grid);
        TextView likes = (TextView) cell.findViewById(R.id.likeCountTextView);
        // This relies on the seeded data having no like on worship 3.
        assertEquals("0", likes.getText().toString());
        cell.findViewById(R.id.likeButton).performClick();
        waitFor(() -> likes.getText().toString().equals("1"));
        // User 1 is the logged-in TARO, as the posting test's user_id check also shows.
        assertEquals(1, count("SELECT COUNT(*) FROM worship_like WHERE user_id = 1 AND worship_id = 3"));
        cell.findViewById(R.id.likeButton).performClick();
        waitFor(() -> likes.getText().toString().equals("0"));
        assertEquals(0, count("SELECT COUNT(*) FROM worship_like WHERE user_id = 1 AND worship_id = 3"));

        // a second page once there are more records than one page holds
        StubServer.db().createStatement().execute("INSERT INTO worship_card (user_id, jb_id, worship_date, comment)"
                + " SELECT 2, 1, CURRENT_TIMESTAMP, 'paging' FROM SYSTEM_RANGE(1, 20)");
        // The INSERT above adds 20 public-timeline candidates for user 2 via H2's SYSTEM_RANGE(1,
        // 20). Their 'paging' comment marks them for the finally block.
        try {
            click(top, R.id.allButton);
            // A page holds 20 rows, so the first page is full.
            waitFor(() -> timeline.l.size() == 20 && !timeline.isLoading);
            // The listener is built and called by hand in place of a real scroll. It is an inner
            // class, so it needs timeline.new.
            TimelineFragment.GridViewOnScrollListener scroll = timeline.new GridViewOnScrollListener();
            scroll.onScrollStateChanged(grid, TimelineFragment.GridViewOnScrollListener.SCROLL_STATE_FLING);
            // With first visible item 14 and 6 visible items, 14 + 6 = 20, so the last visible
            // item is the last of the 20 loaded rows.
            scroll.onScroll(grid, 14, 6, 20);
            long all = count("SELECT (SELECT COUNT(*) FROM worship_card WHERE private_flg = '0')"
                    + " + (SELECT COUNT(*) FROM autograph WHERE private_flg = '0')");
            // Two pages at most: for example, 35 public items in all gives 35, and 50 gives 40.
            waitFor(() -> timeline.l.size() == Math.min(all, 40));
            scroll.onScrollStateChanged(grid, TimelineFragment.GridViewOnScrollListener.SCROLL_STATE_IDLE);
        } finally {
            // Removes exactly the inserted rows, found by their comment, even when a wait or
            // assertion above fails.
            StubServer.db().createStatement().execute("DELETE FROM worship_card WHERE comment = 'paging'");
        }

        // logged out, a like leads to the login dialog
        logIn("", "");
        // The detached cell from before still works. Without a login, its like button shows a
        // dialog titled "いいね" instead of writing a like.
        cell.findViewById(R.id.likeButton).performClick();
        assertEquals("いいね", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        pressLatest(DialogInterface.BUTTON_POSITIVE);
        // The dialog's positive button moves the top screen to PreferenceFragment.
        assertTrue(shown(top) instanceof PreferenceFragment);
    }

    @Test
    public void postAVisitRecordAndEditItFromMyRoom() throws Exception {
        logIn(TARO, TARO_HASH);
        TopActivity top = startTop();
        click(top, R.id.timelineButton);
        TimelineFragment timeline = (TimelineFragment) shown(top);
        waitFor(() -> !timeline.l.isEmpty() && !timeline.isLoading);
        click(top, R.id.addButton);
        ViewGroup frame = (ViewGroup) top.findViewById(R.id.topFrameLayout);
        // The add button puts its chooser on top of topFrameLayout, so the search starts at the
        // frame's last child. A search from the activity could reach the timeline's own
        // visitHistoryButton first.
        frame.getChildAt(frame.getChildCount() - 1).findViewById(R.id.visitHistoryButton).performClick();
        waitFor(() -> shown(top) instanceof VisitHistoryEditFragment);
        VisitHistoryEditFragment edit = (VisitHistoryEditFragment) shown(top);

        // the place, as JbSearchAutographActivity returns it
        click(top, R.id.jbSelectButton);
        Intent pick = shadowOf(top).getNextStartedActivityForResult().intent;
        // The result carries jbId 8, which the saved card's jb_id must match below.
        shadowOf(top).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("jbId", 8).putExtra("jbName", "清水寺"));
        click(top, R.id.dateTextView);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so (2024, 10, 3) is stored as 2024-11-03.
        date.updateDate(2024, 10, 3);
        pressLatest(DialogInterface.BUTTON_POSITIVE);
        ((RatingBar) top.findViewById(R.id.ratingBar)).setRating(4);
        ((EditText) top.findViewById(R.id.commentEditText)).setText("紅葉の舞台");
        // a photo from the gallery
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 64x48 PNG is registered at a content URI so the fragment can read the picked
        // photo through the ContentResolver.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri photo = Uri.parse("content://media/external/images/media/1");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        click(top, R.id.pictureButton);
        Intent gallery = shadowOf(top).getNextStartedActivityForResult().intent;
        shadowOf(top).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(photo));
        // One picked photo gives one thumbnail.
        assertEquals(1, ((LinearLayout) top.findViewById(R.id.pictureLinearLayout)).getChildCount());

        // Save first asks for confirmation. The positive button saves, "保存しました" reports success,
        // and BUTTON_NEUTRAL closes that report.
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        pressLatest(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> latestSays("保存しました"));
        pressLatest(DialogInterface.BUTTON_NEUTRAL);
        // The card is found by its unique comment. Columns 1 to 6 are its id, place, rating, day,
        // stored picture name and owner.
        ResultSet card = StubServer.db().createStatement().executeQuery("SELECT worship_id, jb_id, eval,"
                + " FORMATDATETIME(worship_date, 'yyyy-MM-dd'), worship_picture1, user_id FROM worship_card"
                + " WHERE comment = '紅葉の舞台'");
        assertTrue(card.next());
        int worshipId = card.getInt(1);
        assertEquals(8, card.getInt(2));
        assertEquals(4, card.getInt(3));
        assertEquals("2024-11-03", card.getString(4));
        // Kept for the photo page check and for the later check that editing leaves the picture
        // unchanged.
        String picture = card.getString(5);
        assertEquals(1, card.getInt(6));

        // it heads the timeline's visit records; its photo page shows the uploaded photo
        assertTrue(shown(top) instanceof TimelineFragment);
        click(top, R.id.visitHistoryButton);
        // The new record must head the visit-record filter.
        waitFor(() -> !timeline.l.isEmpty() && (Integer) timeline.l.get(0).get("worshipId") == worshipId);
        GridView grid = (GridView) top.findViewById(R.id.gridView);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Dialog photoDialog = ShadowDialog.getLatestDialog();
        WebView web = (WebView) ((ViewGroup) photoDialog.findViewById(android.R.id.content)).getChildAt(0);
        // Fetches the URL the WebView last loaded with java.net.URL. The \A delimiter makes
        // Scanner return the whole body as one token.
        String page = new Scanner(new URL(shadowOf(web).getLastLoadedUrl()).openStream(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(page.contains("/uploadImages/" + picture));
        // read() >= 0 means the uploaded image is served with at least one byte.
        assertTrue(new URL("https://localhost/uploadImages/" + picture).openStream().read() >= 0);
        photoDialog.dismiss();

        // my room lists it; a tap opens it for editing
        timeline.onOptionsItemSelected(new RoboMenuItem(R.id.menu_own));
        waitFor(() -> shown(top) instanceof OwnFragment);
        OwnFragment own = (OwnFragment) shown(top);
        // The newest card comes first in my room too.
        waitFor(() -> !own.l.isEmpty() && (Integer) own.l.get(0).get("worshipId") == worshipId);
        ListView list = (ListView) top.findViewById(R.id.listView);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        waitFor(() -> shown(top) instanceof VisitHistoryEditFragment);
        EditText comment = (EditText) top.findViewById(R.id.commentEditText);
        // The edit screen fills its fields from the saved card before they are checked.
        waitFor(() -> comment.getText().toString().equals("紅葉の舞台"));
        assertEquals(4, (int) ((RatingBar) top.findViewById(R.id.ratingBar)).getRating());
        comment.setText("紅葉の舞台、二度目");
        ((CheckBox) top.findViewById(R.id.privateCheckBox)).performClick();
        ((VisitHistoryEditFragment) shown(top)).onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        pressLatest(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> latestSays("保存しました"));
        // The id, picture and place must survive the edit even though neither was picked again.
        assertEquals(1, count("SELECT COUNT(*) FROM worship_card WHERE worship_id = ? AND comment = '紅葉の舞台、二度目'"
                + " AND private_flg = '1' AND worship_picture1 = ? AND jb_id = 8", worshipId, picture));
    }
    @Test
    public void visitRecordDetailWithComments() throws Exception {
        logIn(TARO, TARO_HASH);
        TopActivity top = startTop();
        openUserVisits(top, "御朱印花子");
        // Read before opening the detail, to check below that one view adds exactly one.
        long views = count("SELECT access_count FROM worship_card WHERE worship_id = 2");
        row(top, R.id.linearLayout, "伏見稲荷大社").performClick();
        // Tapping a row shows a list of choices, and item 1 opens the detail.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(() -> shown(top) instanceof VisitHistoryDetailFragment);
        TextView nickname = (TextView) top.findViewById(R.id.nicknameTextView);
        waitFor(() -> nickname.getText().toString().equals("御朱印花子さんの参拝記録"));
        // The detail shows worship 2's seeded visit time in this Japanese date format.
        assertEquals("参拝日：2024年3月10日 09:00", ((TextView) top.findViewById(R.id.dateTextView)).getText().toString());
        waitFor(() -> count("SELECT access_count FROM worship_card WHERE worship_id = 2") == views + 1);

        click(top, R.id.commentButton);
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.commentText)).setText("千本鳥居、見事ですね");
        form.findViewById(R.id.postButton).performClick();
        // Posting shows this message, and its positive button closes it.
        waitFor(() -> latestSays("コメント投稿完了しました。反映まで時間がかかる場合があります。"));
        pressLatest(DialogInterface.BUTTON_POSITIVE);
        LinearLayout comments = (LinearLayout) top.findViewById(R.id.commentLinearLayout);
        // The new comment is the last child of the comment list.
        waitFor(() -> comments.getChildCount() > 0 && ((TextView) comments.getChildAt(comments.getChildCount() - 1)
                .findViewById(R.id.commentTextView)).getText().toString().equals("千本鳥居、見事ですね"));
        // The poster's name is the logged-in user's nickname with "さん".
        assertEquals("参拝太郎さん", ((TextView) comments.getChildAt(comments.getChildCount() - 1)
                .findViewById(R.id.nameTextView)).getText().toString());
    }

    @Test
    public void usersAndEveryonesVisitRecords() throws Exception {
        logIn(TARO, TARO_HASH);
        TopActivity top = startTop();
        openUserVisits(top, "御朱印花子");
        long total = count("SELECT COUNT(*) FROM worship_card WHERE user_id = 2 AND private_flg = '0'");
        // The list shows every public card of user 2 at once: with 3 cards the header reads
        // "3件中1〜3件目".
        assertEquals(total, ((LinearLayout) top.findViewById(R.id.linearLayout)).getChildCount());
        assertEquals(total + "件中1〜" + total + "件目",
                ((TextView) top.findViewById(R.id.searchConditionTextView)).getText().toString());
        View todaiji = row(top, R.id.linearLayout, "東大寺");
        assertEquals("奈良県奈良市雑司町406-1", ((TextView) todaiji.findViewById(R.id.addressTextView)).getText().toString());
        assertEquals(5, (int) ((RatingBar) todaiji.findViewById(R.id.ratingBar)).getRating());

        // everyone's visit records: the timeline on its visit-record filter
        TopActivity again = startTop();
        click(again, R.id.topButton02);
        TimelineFragment timeline = (TimelineFragment) shown(again);
        waitFor(() -> !timeline.l.isEmpty() && !timeline.isLoading);
        // topButton02 opens the timeline already on its visit-record filter.
        assertTrue(timeline.l.stream().allMatch(m -> (Integer) m.get("autographId") == 0));
        assertEquals(count("SELECT COUNT(*) FROM worship_card WHERE private_flg = '0'"), timeline.l.size());
    }

    @Test
    public void myRoomCountsMatchItsLists() throws Exception {
        logIn(TARO, TARO_HASH);
        TopActivity top = startTop();
        // my visit records, then my room's four lists
        click(top, R.id.topButton06);
        // topButton06 shows a list of choices, and item 1 opens my room.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(() -> shown(top) instanceof OwnFragment);
        OwnFragment own = (OwnFragment) shown(top);
        Button visits = (Button) top.findViewById(R.id.visitHistoryButton);
        // The button label turns into "label\ncount" once my room has loaded its counts.
        waitFor(() -> visits.getText().toString().contains("\n") && !own.isLoading && !own.l.isEmpty());
        assertTrue(own.l.stream().allMatch(m -> (Integer) m.get("worshipId") != 0));
        assertEquals("参拝太郎さん", ((TextView) top.findViewById(R.id.nameTextView)).getText().toString());
        // The count has no private_flg condition, so the owner's private cards are counted too.
        assertEquals("参拝記録\n" + count("SELECT COUNT(*) FROM worship_card WHERE user_id = 1"), visits.getText().toString());
        // Every tab must list as many rows as the count in its label.
        for (int id : new int[] {R.id.allButton, R.id.autographButton, R.id.likeButton, R.id.visitHistoryButton}) {
            Button button = (Button) top.findViewById(id);
            click(top, id);
            // For a label such as "参拝記録\n5", split("\n")[1] is "5". The value is held in a local
            // so the lambda can use it.
            int shown = Integer.parseInt(button.getText().toString().split("\n")[1]);
            waitFor(() -> !own.isLoading && own.l.size() == shown);
        }
    }
}
