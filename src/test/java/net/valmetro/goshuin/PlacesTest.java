/*
 * Robolectric tests of the shrine and temple searches against the stub server: keyword, station,
 * paged, near, map-area, category and old-province searches. They also cover the detail screen
 * with its browsing history and favourite button, and saved searches for a premium user. Helpers
 * at the end fill in and read the top screen, fetch a map view's GoogleMap, and read or change
 * HANAKO's rows in the server's store. Each premium test pairs startPremium with endPremium in a
 * finally block so the server rows it adds are removed, and clearHistory empties the process-wide
 * local history after every test.
 */
package net.valmetro.goshuin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.valmetro.goshuin.server.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlacesTest extends JobTest {

    /** SqliteUserData is one per process and outlives a test's app: the history a detail view wrote goes. */
    @After
    public void clearHistory() {
        // Every row that getHistory(1) returns is deleted by its historyId, so the next test's
        // history tab holds only what that test opens.
        SqliteUserData data = SqliteUserData.getInstance(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getAssets());
        for (Object row : data.getHistory(1)) {
            data.deleteHistory((Integer) ((Map) row).get("historyId"));
        }
    }

    /** The device's geocoder: every name is at Kyoto station. */
    @Implements(Geocoder.class)
    public static class KyotoStation {
        /**
         * One address is returned whatever name and limit are asked, so a station search always
         * centres on these coordinates.
         */
        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            Address station = new Address(Locale.JAPANESE);
            station.setLatitude(34.9858);
            station.setLongitude(135.7588);
            return Collections.singletonList(station);
        }
    }

    @Test
    @Config(shadows = KyotoStation.class)
    public void keywordSearch() {
        TopActivity top = startTop();
        // Each call covers one kind position with its prefecture and toggles; the third has the
        // temple toggle off and lists a single name.
        assertEquals(Collections.singletonList("明治神宮"), search(top, 0, 13, true, true, "神宮"));
        assertEquals(Arrays.asList("浅草寺", "建長寺", "清水寺", "四天王寺"), search(top, 1, 0, false, true, "菩薩"));
        assertEquals(Collections.singletonList("鶴岡八幡宮"), search(top, 2, 14, true, false, "鎌倉市"));
        assertEquals(Collections.singletonList("東大寺"), search(top, 4, 0, true, true, "華厳宗"));

        // 駅名: 5 km around the point the geocoder finds (KyotoStation)
        assertEquals(Arrays.asList("伏見稲荷大社", "清水寺"), search(top, 3, 0, true, true, "京都駅"));

        // the list and the map of the results
        search(top, 2, 0, true, true, "奈良市");
        ((SearchResultFragment) shown(top)).onOptionsItemSelected(new RoboMenuItem(R.id.menu_switch));
        // Selecting the switch item swaps the result list for the map; idling lets the markers be
        // added before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, top.findViewById(R.id.searchResultLinearLayout).getVisibility());
        List<String> pins = new ArrayList<String>();
        for (Marker marker : map(top, R.id.mapView).getMarkers()) {
            pins.add(marker.getTitle());
        }
        assertEquals(Arrays.asList("春日大社", "東大寺"), pins);

        // nothing found, and an empty name: the app's own messages
        top.onBackPressed();
        waitFor(() -> shown(top) instanceof TopFragment);
        type(top, 0, 0, true, true, "存在しない寺");
        click(top, R.id.searchButton);
        // The no-result message arrives after the server answers, so it is polled; while no dialog
        // exists the lookup throws, and waitFor treats that as not yet.
        waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().equals("この条件では見つかりませんでした。"));
        top.onBackPressed();
        waitFor(() -> shown(top) instanceof TopFragment);
        ((EditText) top.findViewById(R.id.keywordEditText)).setText("");
        ((Spinner) top.findViewById(R.id.spinner)).setSelection(0);
        click(top, R.id.searchButton);
        // An empty keyword with the first kind is refused at once: the message is checked right
        // after the click with no wait, and the top screen stays shown.
        assertEquals("検索条件を入力してください", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(shown(top) instanceof TopFragment);
    }

    @Test
    public void searchResultsArePaged() throws Exception {
        try (Statement st = StubServer.db().createStatement()) {
            // Adds 501 rows named 試験寺1 to 試験寺501 by joining the range value to the name, one more
            // than the 500 rows a page shows, so the second page holds exactly one row.
            st.execute("INSERT INTO jinja_bukkaku (jb_kind, jb_name, prefecture) SELECT 2, '試験寺' || X, 48 FROM SYSTEM_RANGE(1, 501)");
        }
        try {
            TopActivity top = startTop();
            type(top, 0, 0, true, true, "試験寺");
            click(top, R.id.searchButton);
            // Page one reads 1 to 500 of 501 and offers no previous page.
            waitFor(() -> condition(top).endsWith("501件中1〜500件目"));
            assertEquals(500, names(top).size());
            assertFalse(top.findViewById(R.id.previousButton).isEnabled());
            click(top, R.id.nextButton);
            waitFor(() -> condition(top).endsWith("501件中501〜501件目"));
            // The second page's only row is 試験寺501, and from there only the previous button is
            // enabled.
            assertEquals(Collections.singletonList("試験寺501"), names(top));
            assertTrue(top.findViewById(R.id.previousButton).isEnabled());
            assertFalse(top.findViewById(R.id.nextButton).isEnabled());
        } finally {
            // The finally block removes the added rows by their name prefix even when an assertion
            // failed, so they do not stay in the store.
            try (Statement st = StubServer.db().createStatement()) {
                st.execute("DELETE FROM jinja_bukkaku WHERE jb_name LIKE '試験寺%'");
            }
        }
    }

    @Test
    public void detailAndHistory() {
        TopActivity top = startTop();
        type(top, 0, 0, true, true, "明治神宮");
        click(top, R.id.searchButton);
        // The full name matches exactly one row; tapping it opens the detail, which is awaited
        // until its name field is filled.
        waitFor(() -> names(top).size() == 1);
        ((ViewGroup) top.findViewById(R.id.linearLayout)).getChildAt(0).performClick();
        waitFor(() -> shown(top) instanceof DetailFragment && text(top, R.id.nameTextView).equals("明治神宮"));
        assertEquals("東京都渋谷区代々木神園町1-1", text(top, R.id.addressTextView));
        assertTrue(text(top, R.id.infoTextView).contains("よみがな: めいじじんぐう"));
        assertTrue(text(top, R.id.infoTextView).contains("御祭神・御本尊: 明治天皇、昭憲皇太后"));
        ImageView picture = top.findViewById(R.id.imageView);
        // The image view holds the no_photo_jinja resource.
        assertEquals(R.drawable.no_photo_jinja, shadowOf(picture.getDrawable()).getCreatedFromResId());
        // The detail map carries one pin at the stored coordinates, compared to within 1e-9
        // degrees.
        Marker pin = map(top, R.id.mapView).getMarkers().get(0);
        assertEquals(35.6764, pin.getPosition().latitude, 1e-9);
        assertEquals(139.6993, pin.getPosition().longitude, 1e-9);

        // the history tab lists it and opens it again
        ((ViewGroup) top.findViewById(R.id.realtabcontent)).getChildAt(1).performClick();
        // The second child of the tab content opens the history tab, whose first row is this
        // visit.
        waitFor(() -> shown(top) instanceof HistoryFragment);
        assertEquals("明治神宮", names(top).get(0));
        ((ViewGroup) top.findViewById(R.id.linearLayout)).getChildAt(0).performClick();
        waitFor(() -> shown(top) instanceof DetailFragment && text(top, R.id.nameTextView).equals("明治神宮"));

        // deleting the only entry leaves its row on screen, and a tap on that row does nothing
        top.onBackPressed();
        waitFor(() -> shown(top) instanceof HistoryFragment && names(top).size() == 1);
        ((ViewGroup) top.findViewById(R.id.linearLayout)).getChildAt(0).performLongClick();
        // A long tap asks to delete; the positive button deletes the entry, and the empty-history
        // message follows.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("閲覧履歴がありません", message());
        ((ViewGroup) top.findViewById(R.id.linearLayout)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the leftover row keeps the history fragment shown.
        assertTrue(shown(top) instanceof HistoryFragment);
    }

    @Test
    public void nearSearch() {
        // Location permission is granted before any top screen starts; with no known location, the
        // near search shows the no-location message and stays on the top screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TopActivity noFix = startTop();
        click(noFix, R.id.searchNearButton);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("現在地が取得できませんでした。"));
        assertTrue(shown(noFix) instanceof TopFragment);

        // in Kamakura, nearer to 建長寺 than to 鶴岡八幡宮
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.3340);
        here.setLongitude(139.5540);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // A last known GPS fix is set before the second top screen starts; its fragment picks the
        // fix up later, so the test waits for lastLatitude to leave 0 before tapping.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        TopActivity top = startTop();
        waitFor(() -> ((TopFragment) shown(top)).lastLatitude != 0);
        click(top, R.id.searchNearButton);
        waitFor(() -> shown(top) instanceof SearchResultFragment && condition(top).contains("件中"));
        assertEquals(Arrays.asList("建長寺", "鶴岡八幡宮"), names(top));
        ViewGroup list = top.findViewById(R.id.linearLayout);
        // The nearest row's address ends with its distance from here, 0.27 km.
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.addressTextView)).getText().toString().endsWith("現在地から0.27km"));
    }

    @Test
    public void advancedSearchIsSavedAndRunAgain() throws Exception {
        // startPremium adds the server purchase and waits for the premium state; the finally block
        // runs endPremium whatever the outcome.
        TopActivity top = startPremium();
        try {
            click(top, R.id.topButton06);
            // Item 5 of the top button's dialog opens the saved searches.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
            waitFor(() -> shown(top) instanceof SavedSearchFragment);
            shown(top).onOptionsItemSelected(new RoboMenuItem(R.id.menu_add));
            // The edit screen is ready once its spinner has loaded four entries.
            waitFor(() -> shown(top) instanceof SearchEditFragment && ((Spinner) top.findViewById(R.id.spinner)).getCount() == 4);
            ((EditText) top.findViewById(R.id.nameEditText)).setText("奈良の世界遺産");
            click(top, R.id.oteraToggleButton);
            click(top, R.id.prefectureButton);
            // In the prefecture dialog the all box is tapped before box 29, and the saved row ends
            // up with prefecture 29 alone.
            tick(R.id.allCheckBox, R.id.checkBox29);
            click(top, R.id.userStatusButton);
            tick(R.id.visitedCheckBox);
            ((Spinner) top.findViewById(R.id.spinner)).setSelection(3);
            shown(top).onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
            // Saving asks for confirmation; after the positive button, the server's confirmation
            // message is polled and then dismissed with its neutral button.
            press(AlertDialog.BUTTON_POSITIVE);
            waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().equals("保存しました"));
            press(AlertDialog.BUTTON_NEUTRAL);
            // The saved row is read straight from the store; the labels come back in upper case
            // and in select order, which the LinkedHashMap keeps, so the whole map string can be
            // compared.
            Map<String, Object> saved = row("SELECT kind, jb_kind, prefecture, category_id, visited_flg FROM saved_search"
                    + " WHERE user_id = (SELECT user_id FROM users WHERE email = ?) AND name = '奈良の世界遺産'", HANAKO);
            assertEquals("{KIND=00, JB_KIND=2, PREFECTURE=29, CATEGORY_ID=3, VISITED_FLG=1}", saved.toString());

            // The saved list shows one entry, and tapping it runs the search again, listing 東大寺
            // alone.
            waitFor(() -> shown(top) instanceof SavedSearchFragment && ((ViewGroup) top.findViewById(R.id.linearLayout)).getChildCount() == 1);
            assertEquals("名称：奈良の世界遺産", text(top, R.id.conditionTextView));
            ((ViewGroup) top.findViewById(R.id.linearLayout)).getChildAt(0).performClick();
            waitFor(() -> shown(top) instanceof SearchResultFragment && condition(top).contains("件中"));
            assertEquals(Collections.singletonList("東大寺"), names(top));
        } finally {
            endPremium();
        }
    }

    @Test
    public void categorySearchIsSavedAndListed() throws Exception {
        TopActivity top = startPremium();
        try {
            click(top, R.id.topButton05);
            // The category list is ready once five entries are loaded; position 1 runs a category
            // search.
            waitFor(() -> shown(top) instanceof CategoryFragment && ((ListView) top.findViewById(R.id.listView)).getCount() == 5);
            ((ListView) top.findViewById(R.id.listView)).performItemClick(null, 1, 0);
            waitFor(() -> shown(top) instanceof SearchResultFragment && condition(top).contains("件中"));
            // The results screen's save button stores the search after confirmation.
            click(top, R.id.saveButton);
            press(AlertDialog.BUTTON_POSITIVE);
            waitFor(() -> message().startsWith("お気に入り検索条件を保存しました。"));

            // A second top activity opens the saved list again; its kind text carries a leading
            // space.
            TopActivity again = startTop();
            click(again, R.id.topButton06);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
            waitFor(() -> shown(again) instanceof SavedSearchFragment && ((ViewGroup) again.findViewById(R.id.linearLayout)).getChildCount() == 1);
            assertEquals(" 縁結び", text(again, R.id.kindTextView));
        } finally {
            endPremium();
        }
    }

    @Test
    public void mapAreaSearch() {
        TopActivity top = startTop();
        click(top, R.id.topButton05);
        waitFor(() -> shown(top) instanceof CategoryFragment && ((ListView) top.findViewById(R.id.listView)).getCount() == 5);
        ((ListView) top.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        // Category position 0 opens the location search, and a 3 km distance is typed before the
        // map is opened.
        waitFor(() -> shown(top) instanceof SearchLocationFragment);
        ((EditText) top.findViewById(R.id.distanceEditText)).setText("3");
        click(top, R.id.mapButton);

        // the point is picked in LocationSelectActivity (a long tap on its map, then OK)
        Intent pick = shadowOf(top).getNextStartedActivityForResult().intent;
        // Robolectric does not launch started activities, so the picker is built by hand from the
        // started intent; a long tap on its map followed by OK finishes it.
        LocationSelectActivity select = Robolectric.buildActivity(LocationSelectActivity.class, pick).setup().get();
        map(select, R.id.mapView).performLongClick(new LatLng(34.6850, 135.8430));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(select.isFinishing());
        // The picker's result code and intent are passed to the top activity as its activity
        // result, which starts the area search.
        shadowOf(top).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());

        waitFor(() -> shown(top) instanceof SearchResultFragment && condition(top).contains("件中"));
        // The condition line names the 3 km radius typed earlier.
        assertTrue(condition(top).startsWith("【位置から検索】指定位置から3km以内"));
        assertEquals(Arrays.asList("東大寺", "春日大社"), names(top));
    }

    @Test
    public void categoriesAndOldProvinces() {
        TopActivity top = startTop();
        click(top, R.id.topButton05);
        ListView categories = top.findViewById(R.id.listView);
        waitFor(() -> shown(top) instanceof CategoryFragment && categories.getCount() == 5);
        // Position 1 is the category whose condition line starts with 縁結び.
        categories.performItemClick(null, 1, 0);
        waitFor(() -> shown(top) instanceof SearchResultFragment && condition(top).contains("件中"));
        assertTrue(condition(top).startsWith("縁結び"));
        assertEquals(Arrays.asList("明治神宮", "鶴岡八幡宮"), names(top));

        top.onBackPressed();
        waitFor(() -> shown(top) instanceof CategoryFragment && ((ListView) top.findViewById(R.id.listView)).getCount() == 5);
        ((ListView) top.findViewById(R.id.listView)).performItemClick(null, 4, 0);
        // Position 4 leads through old areas and then old provinces to a province search; choosing
        // position 0 at each level ends in 大和.
        waitFor(() -> shown(top) instanceof OldAreaFragment);
        ((ListView) top.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        waitFor(() -> shown(top) instanceof OldCountryFragment);
        ((ListView) top.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        waitFor(() -> shown(top) instanceof SearchResultFragment && condition(top).contains("件中"));
        assertTrue(condition(top).startsWith("【旧国名で検索】大和"));
        assertEquals(Arrays.asList("春日大社", "東大寺"), names(top));
    }

    @Test
    public void favoriteFromTheDetail() throws Exception {
        // the addresses that the app's HTTP connections ask for, as the platform's cache is told them
        List<String> asked = Collections.synchronizedList(new ArrayList<String>());
        // HttpURLConnection asks the default cache before each request; get records the address
        // and returns null, a miss, so the request still reaches the server, and put returns null
        // so nothing is stored.
        ResponseCache.setDefault(new ResponseCache() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                asked.add(uri.toString());
                return null;
            }

            @Override
            public CacheRequest put(URI uri, URLConnection connection) {
                return null;
            }
        });
        TopActivity top = startPremium();
        try {
            search(top, 0, 0, true, true, "春日大社");
            ((ViewGroup) top.findViewById(R.id.linearLayout)).getChildAt(0).performClick();
            // Waits until the detail has its data and the button offers adding, so the click adds
            // the favourite rather than removing it.
            waitFor(() -> shown(top) instanceof DetailFragment && ((DetailFragment) shown(top)).jbMap != null
                    && text(top, R.id.favoriteButton).equals("お気に入りに追加"));
            click(top, R.id.favoriteButton);
            waitFor(() -> text(top, R.id.favoriteButton).equals("お気に入りから削除"));
            // The server's favourite row for HANAKO holds jb_id 11.
            assertEquals(11, row("SELECT f.jb_id FROM favorite f JOIN users u ON u.user_id = f.user_id WHERE u.email = ?", HANAKO).get("JB_ID"));

            top.onBackPressed();
            // Two back presses return from the detail and then the results to the top screen.
            top.onBackPressed();
            waitFor(() -> shown(top) instanceof TopFragment);
            click(top, R.id.topButton06);
            // Item 4 of the top button's dialog opens the favourites list.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
            waitFor(() -> shown(top) instanceof FavoriteFragment && names(top).size() == 1);
            assertEquals(Collections.singletonList("春日大社"), names(top));
            // the search and the list sent the login in their bodies: their addresses carry no query
            assertTrue(asked.contains("https://localhost/mapp/searchResultJSON.htm?"));
            assertTrue(asked.contains("https://localhost/mapp/favoriteJSON.htm?"));
        } finally {
            // The default cache is process-wide, so it is reset here.
            ResponseCache.setDefault(null);
            endPremium();
        }
    }

    static final String HANAKO = "hanako@example.com";

    /** HANAKO logged in, with a Pro purchase recorded by the server (and so premium), on the top screen. */
    static TopActivity startPremium() throws Exception {
        // The order id 'PlacesTest' marks this row so that endPremium deletes only this purchase.
        hanako("INSERT INTO purchase (user_id, order_id, product_id, purchase_time)"
                + " SELECT user_id, 'PlacesTest', '25204', CURRENT_TIMESTAMP FROM users WHERE email = ?");
        logIn(HANAKO, "1168ac73824b0db07d9eb5b4dcd97a975c238377aefc177630f2605b403e1c37");
        GoshuinApplication application = (GoshuinApplication) RuntimeEnvironment.getApplication();
        // getUserData fetches the user's state from the server, and isSuperPremium turns "1" once
        // the recorded purchase is seen.
        application.getUserData();
        waitFor(() -> application.isSuperPremium.equals("1"));
        return startTop();
    }

    /** Removes what startPremium and the premium tests stored. */
    static void endPremium() throws Exception {
        // The purchase delete is limited to the marked row, but the saved_search and favorite
        // deletes remove every row HANAKO has.
        hanako("DELETE FROM purchase WHERE order_id = 'PlacesTest' AND user_id = (SELECT user_id FROM users WHERE email = ?)");
        hanako("DELETE FROM saved_search WHERE user_id = (SELECT user_id FROM users WHERE email = ?)");
        hanako("DELETE FROM favorite WHERE user_id = (SELECT user_id FROM users WHERE email = ?)");
    }

    static void hanako(String sql) throws Exception {
        // Each statement passed here must have exactly one placeholder, which receives HANAKO.
        try (PreparedStatement ps = StubServer.db().prepareStatement(sql)) {
            ps.setString(1, HANAKO);
            ps.executeUpdate();
        }
    }

    static Map<String, Object> row(String sql, String email) throws Exception {
        try (PreparedStatement ps = StubServer.db().prepareStatement(sql)) {
            ps.setString(1, email);
            ResultSet rs = ps.executeQuery();
            // Only the first row is read; if there is none, next() returns false and the following
            // getObject throws.
            rs.next();
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                // The keys are the labels the store reports, kept in column order.
                row.put(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
            }
            return row;
        }
    }

    /** Taps boxes of the shown dialog and confirms it. */
    static void tick(int... ids) {
        // Acts on the latest dialog: the ids are tapped in the order given, then okButton, then
        // the looper is idled so the dialog's choice is applied.
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int id : ids) {
            dialog.findViewById(id).performClick();
        }
        dialog.findViewById(R.id.okButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills in the top screen's search: kind (spinner position), prefecture, shrine/temple toggles, keyword. */
    static void type(TopActivity top, int kind, int prefecture, boolean jinja, boolean otera, String keyword) {
        ((Spinner) top.findViewById(R.id.spinner)).setSelection(kind);
        ((Spinner) top.findViewById(R.id.prefectureSpinner)).setSelection(prefecture);
        ((ToggleButton) top.findViewById(R.id.jinjaToggleButton)).setChecked(jinja);
        ((ToggleButton) top.findViewById(R.id.oteraToggleButton)).setChecked(otera);
        ((EditText) top.findViewById(R.id.keywordEditText)).setText(keyword);
    }

    /** Searches from the top screen and returns the names listed; the results stay shown. */
    static List<String> search(TopActivity top, int kind, int prefecture, boolean jinja, boolean otera, String keyword) {
        // From any other screen, a single back press is expected to reach the top screen.
        if (!(shown(top) instanceof TopFragment)) {
            top.onBackPressed();
            waitFor(() -> shown(top) instanceof TopFragment);
        }
        type(top, kind, prefecture, jinja, otera, keyword);
        click(top, R.id.searchButton);
        // The condition line contains 件中 only once the results have arrived, so it marks the end
        // of the search.
        waitFor(() -> shown(top) instanceof SearchResultFragment && condition(top).contains("件中"));
        return names(top);
    }

    static String condition(TopActivity top) {
        return text(top, R.id.searchConditionTextView);
    }

    static String text(TopActivity top, int id) {
        return ((TextView) top.findViewById(id)).getText().toString();
    }

    /** The names of the rows in the shown list (R.id.linearLayout). */
    static List<String> names(TopActivity top) {
        ViewGroup list = top.findViewById(R.id.linearLayout);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Reads each row's nameTextView in display order; an empty list gives an empty result.
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.nameTextView)).getText().toString());
        }
        return names;
    }

    static GoogleMap map(android.app.Activity activity, int id) {
        // A one-element array holds the map because the lambda cannot assign a local;
        // getMapAsync's callback runs when the main looper is idled, and map[0] stays null if it
        // has not run.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(id)).getMapAsync(googleMap -> map[0] = googleMap);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }
}
