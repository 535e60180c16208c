/*
 * Shows the signed-in user's favorites one page at a time, as a list or as map markers, fetched
 * from the server on a background thread. onStart and the paging buttons each show a progress
 * dialog and start a thread that runs run(). run() fetches with doGet, parses with parseJSON, and
 * then messages handler, which rebuilds the rows, paging buttons, range text and title on the UI
 * thread. The handler then asks the MapView for its map, and onMapReady redraws the markers.
 * response, favorites, page and progressDialog are shared by the worker thread and the UI thread.
 * Tapping a row or a marker's info window opens DetailFragment for that jbId.
 */
package net.valmetro.goshuin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Runnable so the fragment itself is the body of each fetch thread, and
 * OnMapReadyCallback so each getMapAsync call comes back to onMapReady.
 */
public class FavoriteFragment extends Fragment implements Runnable, OnMapReadyCallback {


    private OnFragmentInteractionListener mListener;
    /**
     * Set on every onMapReady call; the map-loaded callback moves its camera later.
     */
    private GoogleMap mGoogleMap;
    private MapView mMapView;

    /**
     * Raw body from the last fetch, written by the worker thread and read by the handler: null
     * means the request failed, and empty or "fail" means no favorites.
     */
    String response;
    /**
     * One-based page number kept as a string; the handler's arithmetic assumes 50 rows per page.
     */
    String page = "1";
    /**
     * When this equals "1" the handler skips the "none registered yet" dialog on an empty result.
     */
    String planFlg = "";
    /**
     * Rows of the last successful parse, keyed jbId, jbName, longitude, latitude, jbPicture,
     * prefecture and address; left as is when the response is empty or "fail".
     */
    List<Map<String, Object>> favorites;
    /**
     * Replaced each time a fetch starts; the handler dismisses it when that fetch ends.
     */
    private ProgressDialog progressDialog;

    /**
     * Indexed by numeric prefecture code: index 0 and the last entry are empty, 1 is 北海道 and 47 is
     * 沖縄県, so a prefecture of "13" gives 東京都; a code that is not a number, or is above 48, throws.
     */
    List<String> prefectureKanji = Arrays.asList("",
            "北海道", "青森県", "岩手県", "宮城県", "秋田県", "山形県", "福島県",
            "茨城県", "栃木県", "群馬県", "埼玉県", "千葉県", "東京都", "神奈川県",
            "新潟県", "富山県", "石川県", "福井県", "山梨県", "長野県", "岐阜県",
            "静岡県", "愛知県", "三重県", "滋賀県", "京都府", "大阪府", "兵庫県",
            "奈良県", "和歌山県", "鳥取県", "島根県", "岡山県", "広島県", "山口県",
            "徳島県", "香川県", "愛媛県", "高知県", "福岡県", "佐賀県", "長崎県",
            "熊本県", "大分県", "宮崎県", "鹿児島県", "沖縄県", "");

    /**
     * A Handler built with no Looper binds to the thread that creates the fragment, so
     * handleMessage runs on the UI thread; run() always sends message 0, whatever the outcome.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {

            try {

                // The dialog is dismissed here because the throw skips the dismiss at the end; the
                // catch below then shows the fetch-failure dialog.
                if (response == null) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    throw new IllegalStateException("fetch failed");
                }

                // No favorites: the rows and range text are cleared, the paging buttons keep their
                // state, and the map is not redrawn.
                if (response.length() == 0 || response.equals("fail")) {

                    LinearLayout linearLayout = (LinearLayout) getView().findViewById(R.id.linearLayout);
                    linearLayout.removeAllViews();
                    TextView searchConditionTextView = (TextView) getView().findViewById(R.id.searchConditionTextView);
                    searchConditionTextView.setText("");

                    getActivity().getActionBar().setTitle("お気に入り(" + page + "ページ)");

                    if (getActivity() != null) {
                        if (!planFlg.equals("1")) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("お気に入り")
                                    .setMessage("まだ登録されていません")
                                    .setNeutralButton("OK", null)
                                    .show();
                        }
                    }

                } else {

                    // Total favorites across all pages; 0 when the key is missing or the JSON is
                    // invalid, which blanks the range text.
                    int rowCounts = parseJSONRowCounts(response);
                    LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    // Screen density turns the 60dp thumbnail size into pixels, so a density of
                    // 2.0 gives 120px.
                    WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                    DisplayMetrics metrics = new DisplayMetrics();
                    windowManager.getDefaultDisplay().getMetrics(metrics);
                    float density = metrics.density;

                    LinearLayout linearLayout = (LinearLayout) getView().findViewById(R.id.linearLayout);
                    // Cleared first so a page change replaces the rows instead of appending to
                    // them.
                    linearLayout.removeAllViews();
                    for (int i = 0; i < favorites.size(); i++) {
                        View listLayout = inflater.inflate(R.layout.favorite_list, null);
                        Map<String, Object> map = favorites.get(i);

                        TextView nameTextView = (TextView) listLayout.findViewById(R.id.nameTextView);
                        TextView addressTextView = (TextView) listLayout.findViewById(R.id.addressTextView);
                        ImageView imageView = (ImageView) listLayout.findViewById(R.id.imageView);
                        nameTextView.setText(map.get("jbName").toString());
                        // The prefecture name goes before the street address; prefecture "26"
                        // gives 京都府 followed by the address.
                        addressTextView.setText(prefectureKanji.get(Integer.parseInt(map.get("prefecture").toString())) + map.get("address").toString());

                        // Catching here keeps a bad image from reaching the outer catch, which
                        // would stop building rows and show the error dialog.
                        try {
                            if (map.get("jbPicture") != null && map.get("jbPicture").toString().length() != 0) {
                                // The image URL is built from the serverUrl resource and the file
                                // name; Picasso loads it asynchronously, and centerInside keeps
                                // the aspect ratio within the square.
                                RequestCreator requestCreator = Picasso.get().load("https://" + getText(R.string.serverUrl) + "/uploadImages/" + map.get("jbPicture").toString());
                                int imageSize = (int) (60 * density);
                                requestCreator.resize(imageSize, imageSize).centerInside().into(imageView);
                            } else {
                                imageView.setImageResource(R.drawable.no_photo_jinja);
                            }
                        } catch (Exception e) {
                            // 画像の読み込み失敗は無視
                        }

                        // The captured index is used to read jbId from favorites only when the row
                        // is tapped.
                        final int position = i;
                        listLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int jbId = Integer.parseInt(favorites.get(position).get("jbId").toString());
                                // Replaces the shared fragment container with the detail screen;
                                // adding it to the back stack lets Back return to this list.
                                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                Bundle arguments = new Bundle();
                                arguments.putInt("jbId", jbId);
                                DetailFragment detailFragment = new DetailFragment();
                                detailFragment.setArguments(arguments);
                                fragmentTransaction.replace(R.id.fragment, detailFragment, detailFragment.getClass().getSimpleName());
                                fragmentTransaction.addToBackStack(null);
                                fragmentTransaction.commit();
                            }
                        });

                        linearLayout.addView(listLayout);
                    }

                    Button previousSearchButton = (Button) getView().findViewById(R.id.previousButton);
                    Button nextSearchButton = (Button) getView().findViewById(R.id.nextButton);

                    // Previous is enabled on any page above 1.
                    if (!page.equals("1")) {
                        previousSearchButton.setEnabled(true);
                    } else {
                        previousSearchButton.setEnabled(false);
                    }

                    // Only a full page of 50 rows enables Next, as the sign that more rows may
                    // follow.
                    if (favorites.size() == 50) {
                        nextSearchButton.setEnabled(true);
                    } else {
                        nextSearchButton.setEnabled(false);
                    }

                    TextView searchConditionTextView = (TextView) getView().findViewById(R.id.searchConditionTextView);
                    // With page "3", 20 rows and rowCounts 120, this shows "120件中101〜120件目": start
                    // (3-1)*50+1=101, end 100+20=120.
                    searchConditionTextView.setText(rowCounts != 0 ? rowCounts + "件中" + ((Integer.parseInt(page) - 1) * 50 + 1) + "〜" + ((Integer.parseInt(page) - 1) * 50 + favorites.size()) + "件目" : "");

                    getActivity().getActionBar().setTitle("お気に入り(" + page + "ページ)");

                    // Markers are rebuilt for the new page even while the map is hidden, so
                    // switching views shows current data.
                    mMapView.getMapAsync(FavoriteFragment.this);
                }

                // Dismissed only once every row has been built.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

            } catch (Exception e) {
                // Any exception in building the page, such as a failed fetch or a bad prefecture
                // or jbId value, ends here with the generic failure dialog.
                e.printStackTrace();

                if (getActivity() != null) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("お気に入り")
                            .setMessage("データが取得できませんでした。しばらくお待ちいただき、再度お試しください。")
                            .setNeutralButton("OK", null)
                            .show();
                }
                return;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onCreateOptionsMenuを実行させる
        setHasOptionsMenu(true);

        // Only the layout and the button listeners are set up here; fetching starts in onStart.
        View v = inflater.inflate(R.layout.favorite, container, false);

        Button nextSearchButton = (Button) v.findViewById(R.id.nextButton);
        nextSearchButton.setOnClickListener(nextSearchListener);

        Button previousSearchButton = (Button) v.findViewById(R.id.previousButton);
        previousSearchButton.setOnClickListener(previousSearchListener);

        mMapView = (MapView) v.findViewById(R.id.mapView);
        // MapView needs each lifecycle event passed on to it: onCreate here, then onResume,
        // onPause, onDestroy and onLowMemory below.
        mMapView.onCreate(savedInstanceState);

        return v;
    }

    public void onResume() {
        // The null check covers the case where onCreateView has not created the map view.
        if (mMapView != null) mMapView.onResume();
        super.onResume();
    }

    public void onDestroy() {
        super.onDestroy();
        if (mMapView != null) mMapView.onDestroy();
    }

    public void onLowMemory() {
        if (mMapView != null) mMapView.onLowMemory();
        super.onLowMemory();
    }

    public void onPause() {
        if (mMapView != null) mMapView.onPause();
        super.onPause();
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Runs whenever the fragment starts, so returning from a detail screen fetches the current
     * page again.
     */
    public void onStart() {
        super.onStart();
        getActivity().getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_tile));

        try {

            // Stops when the fragment is not attached, since everything below needs the activity.
            if (!isAdded()) {
                return;
            }

            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            mFirebaseAnalytics.setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());

            // ログイン情報が保存されていない場合は処理を中断
            SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
            // The login dialog appears only when both the stored email and the stored hashed
            // password are empty; no fetch is started then.
            if (prefs.getString(getText(R.string.email).toString(), "").length() == 0 && prefs.getString(getText(R.string.hashedPassword).toString(), "").length() == 0) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("ログインされていません")
                        .setMessage("お気に入りを利用するには、プレミアム・Pro会員登録が必要です。\n登録済みの方は「ログイン画面」からログインをお願いします。未登録の方は「基本情報設定」から登録をお願いします。")
                        .setPositiveButton("ログイン画面", new NoLoginListener())
                        .setNeutralButton("基本情報設定", new NoLoginListener())
                        .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel pops the back stack to leave this screen.
                                FragmentManager fragmentManager = getFragmentManager();
                                fragmentManager.popBackStack();
                            }
                        })
                        .show();
                return;
            }

            // Back can cancel the dialog but not the thread; the handler still runs and only
            // dismisses a dialog that is showing.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            // Each fetch gets a new thread that runs this fragment's run().
            Thread thread = new Thread(this);
            thread.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // ActionBarのタイトル変更
            getActivity().getActionBar().setTitle("お気に入り");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared first so menu items from other screens do not stay next to the view switch.
        menu.clear();
        inflater.inflate(R.menu.menu_view_switch, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    public boolean onOptionsItemSelected(MenuItem menu) {
        if (menu.getItemId() == R.id.menu_switch) {

            // リスト表示と地図表示を切り替え
            ScrollView listLayout = (ScrollView) getView().findViewById(R.id.scrollView);

            // The map is requested again when it is shown, so its markers match the current
            // favorites.
            if (listLayout.getVisibility() == (View.VISIBLE)) {
                mMapView.getMapAsync(this);
                listLayout.setVisibility(View.GONE);
                mMapView.setVisibility(View.VISIBLE);
            } else {
                listLayout.setVisibility(View.VISIBLE);
                mMapView.setVisibility(View.GONE);
            }
            return true;
        }
        return super.onOptionsItemSelected(menu);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Moves to the next page, shows the progress dialog, scrolls to the top and starts a fetch,
     * the same way previousSearchListener does.
     */
    View.OnClickListener nextSearchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // page stays a String because it is sent as-is as the page parameter, and it is
            // parsed back to a number for the range text. Previous is disabled on page 1, so page
            // never goes below 1 through the buttons.
            page = Integer.toString(Integer.parseInt(page) + 1);

            // 通信中に待機モーションを表示
            progressDialog = new ProgressDialog(getActivity());
            // The same dialog setup as in onStart: back can cancel it, a touch outside cannot.
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            // Scrolled back to the top so the new page starts at its first row.
            ScrollView scrollView = (ScrollView) getView().findViewById(R.id.scrollView);
            scrollView.scrollTo(0, 0);

            // データ取得スレッドを呼び出し
            Thread thread = new Thread(FavoriteFragment.this);
            thread.start();
        }
    };

    View.OnClickListener previousSearchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Previous is disabled on page 1, so this never goes below 1 through the buttons.
            page = Integer.toString(Integer.parseInt(page) - 1);

            // 通信中に待機モーションを表示
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            ScrollView scrollView = (ScrollView) getView().findViewById(R.id.scrollView);
            scrollView.scrollTo(0, 0);

            // データ取得スレッドを呼び出し
            Thread thread = new Thread(FavoriteFragment.this);
            thread.start();
        }
    };

    /**
     * Handles two of the login dialog's buttons: positive opens PreferenceFragment and neutral
     * opens UserRegistSelectFragment; Cancel has its own listener, and any other button does
     * nothing.
     */
    public class NoLoginListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    PreferenceFragment preferenceFragment = new PreferenceFragment();
                    fragmentTransaction.replace(R.id.fragment, preferenceFragment, preferenceFragment.getClass().getSimpleName());
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    break;

                // 未登録（neutral）は基本情報設定に移行
                case DialogInterface.BUTTON_NEUTRAL:
                    UserRegistSelectFragment tutorialFragment = new UserRegistSelectFragment();
                    fragmentTransaction.replace(R.id.fragment, tutorialFragment, tutorialFragment.getClass().getSimpleName());
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void run() {
        // Runs on the worker thread; parsing here keeps JSON work off the UI thread, and the
        // handler is messaged even after a failure so that the dialog is dismissed.
        response = doGet();
        if (response != null && response.length() != 0 && !response.equals("fail")) {
            favorites = parseJSON(response);
        }
        handler.sendEmptyMessage(0);
    }

    /**
     * Sends the page request and returns the whole response body as one string, or null on any
     * failure.
     */
    public String doGet() {
        // The encoded parameters, the credentials among them, go in the body of a POST, not in the
        // URL.
        String url = "https://" + getText(R.string.serverUrl) + "/mapp/favoriteJSON.htm?";

        try {
            // 接続に必要なパラメータを記述
            List<BasicNameValuePair> params = new ArrayList<>();
            // The body carries page, jbKind fixed at "0", and the stored email and hashed
            // password, each an empty string when nothing is stored.
            params.add(new BasicNameValuePair("page", page));
            params.add(new BasicNameValuePair("jbKind", "0"));
            SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
            params.add(new BasicNameValuePair("email", prefs.getString(getText(R.string.email).toString(), "")));
            params.add(new BasicNameValuePair("hashedPassword", prefs.getString(getText(R.string.hashedPassword).toString(), "")));

            //クエリー化
            String query = URLEncodedUtils.format(params, "UTF-8");

            URL urlObj = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
            connection.setRequestProperty("ClientName", "myojiAndroid");
            // setDoOutput makes HttpURLConnection send a POST; writing the body and then calling
            // getInputStream sends the request.
            connection.setDoOutput(true);
            connection.getOutputStream().write(query.getBytes("UTF-8"));
            InputStream inputStream = connection.getInputStream();
            InputStreamReader inputStreamReader = new java.io.InputStreamReader(inputStream);
            StringBuilder stringBuilder = new StringBuilder();
            // Reads 1024 chars at a time until read returns -1; the variable named line holds a
            // char count, not a text line.
            char[] charBuffer = new char[1024];
            int line = 0;
            while (true) {
                line = inputStreamReader.read(charBuffer);
                if (line < 0) {
                    break;
                }
                stringBuilder.append(charBuffer, 0, line);
            }
            return stringBuilder.toString();
        } catch (Exception e) {
            // Any failure, including an HTTP error status, becomes null, which the handler reports
            // as a fetch failure.
            return null;
        }
    }

    /**
     * Expects an object with a "list" array whose elements have all seven keys; a missing key or a
     * wrong type ends the loop, and only the rows parsed before it are returned.
     */
    public List<Map<String, Object>> parseJSON(String response) {
        List<Map<String, Object>> favoritesList = new ArrayList<>();
        try {
            JSONObject rootObject = new JSONObject(response);
            JSONArray array = rootObject.getJSONArray("list");

            for (int index = 0; index < array.length(); index++) {
                Map<String, Object> map = new HashMap<>();
                map.put("jbId", array.getJSONObject(index).getInt("jbId"));
                map.put("jbName", array.getJSONObject(index).getString("jbName"));
                map.put("longitude", array.getJSONObject(index).getDouble("longitude"));
                map.put("latitude", array.getJSONObject(index).getDouble("latitude"));
                map.put("jbPicture", array.getJSONObject(index).getString("jbPicture"));
                map.put("prefecture", array.getJSONObject(index).getString("prefecture"));
                map.put("address", array.getJSONObject(index).getString("address"));
                favoritesList.add(map);
            }
            return favoritesList;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return favoritesList;
    }

    /**
     * Returns 0 when the JSON is invalid or has no rowCounts.
     */
    public int parseJSONRowCounts(String response) {
        try {
            JSONObject rootObject = new JSONObject(response);
            return rootObject.getInt("rowCounts");
        } catch (JSONException e) {
            return 0;
        }
    }

    /**
     * Called after each getMapAsync; it clears the map and draws one marker per favorite that has
     * coordinates.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        // 地図オブジェクトを取得
        mGoogleMap = googleMap;

        // Initialized before BitmapDescriptorFactory is used for the marker icons below.
        MapsInitializer.initialize(getActivity());

        // 地図データを全て破棄
        mGoogleMap.clear();

        // ズームコントロール及びMapToolbarを有効化
        UiSettings uiSettings = mGoogleMap.getUiSettings();
        uiSettings.setZoomControlsEnabled(true);
        uiSettings.setMapToolbarEnabled(true);

        // マーカー追加で座標範囲を取得
        LatLngBounds.Builder latLngBoundsBuilder = new LatLngBounds.Builder();
        // The minimums start at 90 and 180 and the maximums at 0; with no usable rows the initial
        // center works out to (45, 90).
        double minLatitude = 90;
        double maxLatitude = 0;
        double minLongitude = 180;
        double maxLongitude = 0;
        if (favorites != null) {
            for (Map<String, Object>  info : favorites) {
                double latitude = Double.parseDouble(info.get("latitude").toString());
                double longitude = Double.parseDouble(info.get("longitude").toString());

                // 緯度or経度に0が設定されているデータを除外
                if (latitude == 0 || longitude == 0) {
                    continue;
                }

                if (minLatitude > latitude) {
                    minLatitude = latitude;
                }
                if (maxLatitude < latitude) {
                    maxLatitude = latitude;
                }
                if (minLongitude > longitude) {
                    minLongitude = longitude;
                }
                if (maxLongitude < longitude) {
                    maxLongitude = longitude;
                }
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(new LatLng(latitude, longitude));
                markerOptions.title(info.get("jbName").toString());
                markerOptions.snippet(prefectureKanji.get(Integer.parseInt(info.get("prefecture").toString())) + info.get("address").toString());
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_jinja));
                Marker marker = mGoogleMap.addMarker(markerOptions);
                // The tag keeps jbId as a string so the info-window handler can open the right
                // detail screen.
                marker.setTag(info.get("jbId").toString());

                latLngBoundsBuilder.include(markerOptions.getPosition());
            }

            // バルーンタッチ時の処理
            mGoogleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    // バルーンタッチした場所のjbIdを取得
                    String infoJbId = marker.getTag().toString();
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    Bundle arguments = new Bundle();
                    arguments.putInt("jbId", Integer.parseInt(infoJbId));
                    DetailFragment detailFragment = new DetailFragment();
                    detailFragment.setArguments(arguments);
                    fragmentTransaction.replace(R.id.fragment, detailFragment, detailFragment.getClass().getSimpleName());
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            });
        }

        // 初期状態の座標位置
        double initLatitude = (minLatitude + maxLatitude) / 2;
        double initLongitude = (minLongitude + maxLongitude) / 2;
        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(initLatitude, initLongitude), 8));


        // Copied into a final variable so the anonymous callback can use it.
        final LatLngBounds.Builder _latLngBoundsBuilder = latLngBoundsBuilder;
        // ズーム範囲を指定
        mGoogleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                try {
                    // build() throws when no point was included; the catch then leaves the camera
                    // at its first position.
                    LatLngBounds bounds = _latLngBoundsBuilder.build();
                    WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                    DisplayMetrics metrics = new DisplayMetrics();
                    windowManager.getDefaultDisplay().getMetrics(metrics);
                    float density = metrics.density;
                    // The padding is 30dp, so a density of 3.0 leaves 90px between the markers and
                    // the map's edges.
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, (int) (30 * density));
                    mGoogleMap.moveCamera(cameraUpdate);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

}
