package net.valmetro.goshuin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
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

import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.valmetro.goshuin.server.StubServer;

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

@RunWith(RobolectricTestRunner.class)
public class PlacesTest extends JobTest {

    /** The device's geocoder: every name is at Kyoto station. */
    @Implements(Geocoder.class)
    public static class KyotoStation {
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
    public void keywordSearch() throws Exception {
        TopActivity top = startTop();
        assertEquals(Collections.singletonList("明治神宮"), search(top, 0, 13, true, true, "神宮"));
        assertEquals(Arrays.asList("浅草寺", "建長寺", "清水寺", "四天王寺"), search(top, 1, 0, false, true, "菩薩"));
        assertEquals(Collections.singletonList("鶴岡八幡宮"), search(top, 2, 14, true, false, "鎌倉市"));
        assertEquals(Collections.singletonList("東大寺"), search(top, 4, 0, true, true, "華厳宗"));

        // 駅名: 5 km around the point the geocoder finds (KyotoStation)
        assertEquals(Arrays.asList("伏見稲荷大社", "清水寺"), search(top, 3, 0, true, true, "京都駅"));

        // the list and the map of the results
        search(top, 2, 0, true, true, "奈良市");
        ((SearchResultFragment) shown(top)).onOptionsItemSelected(new RoboMenuItem(R.id.menu_switch));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, top.findViewById(R.id.searchResultLinearLayout).getVisibility());
        List<String> pins = new ArrayList<String>();
        for (Marker marker : map(top, R.id.mapView).getMarkers()) {
            pins.add(marker.getTitle());
        }
        assertEquals(Arrays.asList("春日大社", "東大寺"), pins);

        // an empty name: the app's own message, no search
        top.onBackPressed();
        waitFor(() -> shown(top) instanceof TopFragment);
        ((EditText) top.findViewById(R.id.keywordEditText)).setText("");
        ((Spinner) top.findViewById(R.id.spinner)).setSelection(0);
        click(top, R.id.searchButton);
        assertEquals("検索条件を入力してください", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(shown(top) instanceof TopFragment);
    }

    @Test
    public void searchResultsArePaged() throws Exception {
        try (Statement st = StubServer.db().createStatement()) {
            st.execute("INSERT INTO jinja_bukkaku (jb_kind, jb_name, prefecture) SELECT 2, '試験寺' || X, 48 FROM SYSTEM_RANGE(1, 501)");
        }
        try {
            TopActivity top = startTop();
            type(top, 0, 0, true, true, "試験寺");
            click(top, R.id.searchButton);
            waitFor(() -> condition(top).endsWith("501件中1〜500件目"));
            assertEquals(500, names(top).size());
            assertFalse(top.findViewById(R.id.previousButton).isEnabled());
            click(top, R.id.nextButton);
            waitFor(() -> condition(top).endsWith("501件中501〜501件目"));
            assertEquals(Collections.singletonList("試験寺501"), names(top));
            assertTrue(top.findViewById(R.id.previousButton).isEnabled());
            assertFalse(top.findViewById(R.id.nextButton).isEnabled());
        } finally {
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
        waitFor(() -> names(top).size() == 1);
        ((ViewGroup) top.findViewById(R.id.linearLayout)).getChildAt(0).performClick();
        waitFor(() -> shown(top) instanceof DetailFragment && text(top, R.id.nameTextView).equals("明治神宮"));
        assertEquals("東京都渋谷区代々木神園町1-1", text(top, R.id.addressTextView));
        assertTrue(text(top, R.id.infoTextView).contains("よみがな: めいじじんぐう"));
        assertTrue(text(top, R.id.infoTextView).contains("御祭神・御本尊: 明治天皇、昭憲皇太后"));
        ImageView picture = top.findViewById(R.id.imageView);
        assertEquals(R.drawable.no_photo_jinja, shadowOf(picture.getDrawable()).getCreatedFromResId());
        Marker pin = map(top, R.id.mapView).getMarkers().get(0);
        assertEquals(35.6764, pin.getPosition().latitude, 1e-9);
        assertEquals(139.6993, pin.getPosition().longitude, 1e-9);

        // the history tab lists it and opens it again
        ((ViewGroup) top.findViewById(R.id.realtabcontent)).getChildAt(1).performClick();
        waitFor(() -> shown(top) instanceof HistoryFragment);
        assertEquals(Collections.singletonList("明治神宮"), names(top));
        ((ViewGroup) top.findViewById(R.id.linearLayout)).getChildAt(0).performClick();
        waitFor(() -> shown(top) instanceof DetailFragment && text(top, R.id.nameTextView).equals("明治神宮"));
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
        if (!(shown(top) instanceof TopFragment)) {
            top.onBackPressed();
            waitFor(() -> shown(top) instanceof TopFragment);
        }
        type(top, kind, prefecture, jinja, otera, keyword);
        click(top, R.id.searchButton);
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
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.nameTextView)).getText().toString());
        }
        return names;
    }

    static GoogleMap map(android.app.Activity activity, int id) {
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(id)).getMapAsync(googleMap -> map[0] = googleMap);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }
}
