/*
 * Drives the place form (JbEditFragment) end to end against the server that JobTest starts, then
 * reads the server's jinja_bukkaku table to check what the form sent. Each child screen (photo
 * picker, map, crest search) is built by hand from the intent the top activity asked to start, and
 * its result is handed back through receiveResult, because the test runner does not start those
 * activities itself. registerPlace saves a new place and then saves the same place again to reach
 * the similar-place list; editPlace changes an existing place; the crest tests run
 * KamonSearchActivity. The static helpers are shared with other tests, and pin returns only once
 * the form holds the exact coordinates passed in, so a save that follows uses them.
 */
package net.valmetro.goshuin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;

import net.valmetro.goshuin.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlaceEditTest extends JobTest {

    @Test
    public void registerPlace() throws Exception {
        // The seeded user's credentials go into the preferences before the top screen is built, so
        // the screen starts already logged in.
        logIn(TARO, TARO_HASH);
        TopActivity top = startTop();
        JbEditFragment form = openForm(top);
        View v = form.getView();
        type(v, R.id.jbNameEditText, "青葉稲荷神社");
        type(v, R.id.jbNameKanaEditText, "あおばいなりじんじゃ");
        ((Spinner) v.findViewById(R.id.prefectureSpinner)).setSelection(13);
        // The hyphenated post code is entered on purpose: the first save below must stop on the
        // seven-digit message, and the test then retypes it as 1500001.
        type(v, R.id.postCodeEditText, "150-0001");
        type(v, R.id.addressEditText, "渋谷区神宮前9-9-9");
        type(v, R.id.godsEditText, "宇迦之御魂神");

        // a photo from the album
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // With READ_MEDIA_IMAGES granted just above, the click asks for an activity result; that
        // request is taken back further down through getNextStartedActivityForResult.
        v.findViewById(R.id.image1Button).performClick();
        // This URI is only a key: the shadow content resolver below serves both the PNG bytes and
        // a cursor for it.
        Uri photo = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 800x600 bitmap encoded as PNG in memory gives the form real image bytes to read and
        // upload.
        Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ContentResolver resolver = top.getContentResolver();
        shadowOf(resolver).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        // A cursor whose moveToFirst succeeds and whose getInt returns 0 for every column, so any
        // integer the app queries for this URI reads as 0.
        shadowOf(resolver).setCursor(photo, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public int getInt(int column) {
                return 0;
            }
        });
        // RESULT_OK with the photo URI as data, delivered as the answer to the picker request, is
        // how the form receives the chosen image.
        shadowOf(top).receiveResult(shadowOf(top).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(photo));

        // These coordinates are checked against the stored row below with a tolerance of 1e-9.
        pin(top, form, 35.6702, 139.7027);
        form.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        // message() reads the latest alert dialog, so this shows that validation stopped the save
        // before any confirmation dialog was raised.
        assertEquals("郵便番号は7桁の数字で入力してください", message());
        type(v, R.id.postCodeEditText, "1500001");
        form.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        // no similar place: straight to the confirmation
        waitFor(() -> message().equals("神社・お寺情報を保存します"));
        // The positive button starts the save; the request answers in the background, so the
        // result message is awaited rather than read at once.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> message().startsWith("保存しました"));

        int jbId;
        // The row is found by the name typed above, and its jb_id is kept to check the
        // similar-place list at the end.
        try (PreparedStatement ps = StubServer.db().prepareStatement("SELECT jb_id, prefecture, post_code, gods,"
                + " latitude, longitude, jb_picture FROM jinja_bukkaku WHERE jb_name = ?")) {
            ps.setString(1, "青葉稲荷神社");
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            jbId = rs.getInt("jb_id");
            // Spinner position 13, selected above, comes back as the stored prefecture 13.
            assertEquals(13, rs.getInt("prefecture"));
            assertEquals("1500001", rs.getString("post_code"));
            assertEquals("宇迦之御魂神", rs.getString("gods"));
            assertEquals(35.6702, rs.getDouble("latitude"), 1e-9);
            assertEquals(139.7027, rs.getDouble("longitude"), 1e-9);
            // A non-empty picture column shows that the photo fed through the resolver was
            // uploaded with the place.
            assertNotEquals("", rs.getString("jb_picture"));
        }

        // registering it again warns of the new place, which opens in its detail
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Idling lets the result dialog close and the screen change finish before the add menu is
        // used again.
        shadowOf(Looper.getMainLooper()).idle();
        form = openForm(top);
        v = form.getView();
        type(v, R.id.jbNameEditText, "青葉稲荷神社");
        ((Spinner) v.findViewById(R.id.prefectureSpinner)).setSelection(13);
        type(v, R.id.addressEditText, "渋谷区神宮前9-9-9");
        pin(top, form, 35.6702, 139.7027);
        // This save finds the place saved in the first half, so a list of similar places appears
        // instead of the confirmation.
        form.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        // ShadowDialog finds a dialog of any kind, not just an AlertDialog; the list view is there
        // only once the similarity answer has arrived.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.listView) != null);
        ListView similar = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // Exactly one similar place: the one saved earlier in this test.
        assertEquals(1, similar.getAdapter().getCount());
        // Clicks position 0 with no view and id 0, which is all the list's item listener is given
        // here.
        similar.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The detail opened from the list carries the jbId of the row saved above.
        assertEquals(jbId, ((DetailFragment) shown(top)).getArguments().getInt("jbId"));
    }

    @Test
    public void editPlace() throws Exception {
        logIn(TARO, TARO_HASH);
        TopActivity top = startTop();
        // the detail of 鶴岡八幡宮 (4), from its search result
        PlacesTest.search(top, 0, 0, true, true, "鶴岡八幡宮");
        ((ViewGroup) top.findViewById(R.id.linearLayout)).getChildAt(0).performClick();
        // Waits until jbMap is set, not only until the detail is shown, before the edit button is
        // pressed.
        waitFor(() -> shown(top) instanceof DetailFragment && ((DetailFragment) shown(top)).jbMap != null);
        // click idles the main looper, so the form is already shown when it is read on the next
        // line.
        click(top, R.id.editButton);
        JbEditFragment form = (JbEditFragment) shown(top);
        type(form.getView(), R.id.commentEditText, "駐車場あり");
        type(form.getView(), R.id.autographTimeEditText, "9:00〜16:30");
        // Unlike the first save in registerPlace, nothing is awaited before the confirmation's
        // button is pressed, because the confirmation is already up right after this call.
        form.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> message().startsWith("保存しました"));
        // The neutral button closes the result and goes back to the detail, whose info text
        // reloads with the new comment.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(() -> ((TextView) top.findViewById(R.id.infoTextView)).getText().toString().contains("備考: 駐車場あり"));
        assertTrue(((TextView) top.findViewById(R.id.infoTextView)).getText().toString().contains("御朱印受付時間: 9:00〜16:30"));

        // The edited comment is stored, while the name and latitude, which the form left alone,
        // keep their seeded values.
        try (PreparedStatement ps = StubServer.db().prepareStatement(
                "SELECT comment, jb_name, latitude FROM jinja_bukkaku WHERE jb_id = 4")) {
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            assertEquals("駐車場あり", rs.getString("comment"));
            assertEquals("鶴岡八幡宮", rs.getString("jb_name"));
            assertEquals(35.3259, rs.getDouble("latitude"), 1e-9);
        }
    }

    @Test
    public void crestSearch() {
        logIn(TARO, TARO_HASH);
        TopActivity top = startTop();
        JbEditFragment form = openForm(top);
        // The crest button requests an activity result; KamonSearchActivity is then built from
        // that very intent so that it sees the same extras.
        form.getView().findViewById(R.id.kamonImageButton).performClick();
        Intent request = shadowOf(top).getNextStartedActivityForResult().intent;
        KamonSearchActivity search = Robolectric.buildActivity(KamonSearchActivity.class, request).setup().get();
        ((EditText) search.findViewById(R.id.keywordEditText)).setText("丸に");
        ((Spinner) search.findViewById(R.id.spinner)).setSelection(6);
        // Keyword 丸に with genre position 6 of the spinner.
        search.findViewById(R.id.searchButton).performClick();
        LinearLayout rows = (LinearLayout) search.findViewById(R.id.linearLayout);
        // one crest named 丸に… in the genre 文字, with its picture from the catalog's image host
        waitFor(() -> rows.getChildCount() == 1 && hasPicture((ImageView) rows.getChildAt(0).findViewById(R.id.kamonImageView)));
        // Checks the single row's name, once both the row and its picture are in.
        assertEquals("丸に十字", ((TextView) rows.getChildAt(0).findViewById(R.id.nameTextView)).getText().toString());
        // The click sets the search activity's result, which is then passed to the top activity as
        // the answer to the original request.
        rows.getChildAt(0).performClick();
        ShadowActivity shadow = shadowOf(search);
        shadowOf(top).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());

        View v = form.getView();
        // The crest name arrives at once; the picture comes later through Picasso, hence the wait.
        assertEquals("丸に十字", ((EditText) v.findViewById(R.id.kamonNameEditText)).getText().toString());
        waitFor(() -> hasPicture((ImageView) v.findViewById(R.id.kamonImageView)));
    }

    @Test
    public void crestSearchFindsNothing() {
        logIn(TARO, TARO_HASH);
        TopActivity top = startTop();
        openForm(top).getView().findViewById(R.id.kamonImageButton).performClick();
        Intent request = shadowOf(top).getNextStartedActivityForResult().intent;
        KamonSearchActivity search = Robolectric.buildActivity(KamonSearchActivity.class, request).setup().get();
        ((EditText) search.findViewById(R.id.keywordEditText)).setText("存在しない紋");
        search.findViewById(R.id.searchButton).performClick();
        // A search with no match is reported in an alert dialog, and this waits for its message.
        waitFor(() -> message().equals("この条件では見つかりませんでした。"));
    }

    /** The top screen's add menu, then 神社新規追加. */
    static JbEditFragment openForm(TopActivity top) {
        ((TopFragment) shown(top)).onOptionsItemSelected(new RoboMenuItem(R.id.menu_add));
        // The positive button of the add menu's dialog is the new-place entry.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling commits the fragment transaction, so shown() returns the form.
        shadowOf(Looper.getMainLooper()).idle();
        return (JbEditFragment) shown(top);
    }

    /** The form's map button, then the user's long press on the map screen and its OK. */
    static void pin(TopActivity top, JbEditFragment form, double latitude, double longitude) {
        form.getView().findViewById(R.id.mapButton).performClick();
        Intent request = shadowOf(top).getNextStartedActivityForResult().intent;
        LocationSelectActivity map = Robolectric.buildActivity(LocationSelectActivity.class, request).setup().get();
        ((MapView) map.findViewById(R.id.mapView)).getMapAsync(googleMap -> googleMap.performLongClick(new LatLng(latitude, longitude)));
        // Idling runs the map callback; the long press raises a confirmation dialog, whose
        // positive button is pressed next.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The map screen's result code and intent go back to the top activity as the answer to the
        // map request.
        shadowOf(top).receiveResult(request, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        // The doubles are compared exactly, so the form must hold the very values passed in before
        // the caller continues.
        waitFor(() -> form.lastLatitude == latitude && form.lastLongitude == longitude);
    }

    /** Whether Picasso has put a picture in: it hands them over 200 ms later on Robolectric's clock, so the clock moves on. */
    static boolean hasPicture(ImageView view) {
        // Each call moves Robolectric's clock on by 200 ms, so inside waitFor every poll gives
        // Picasso's delayed hand-over a chance to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return view.getDrawable() != null;
    }

    static void type(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }
}
