/*
 * Searches a remote server for shrines and temples, lists the matches, and hands the tapped one
 * back to the caller through setResult before finishing. Each search or paging listener first
 * writes the shared query fields (kind, keyword, page, coordinates, prefecture, jbKind, flags) on
 * the UI thread. It then starts a Thread with the activity itself as the Runnable. run() calls
 * doGet to build the URL and read the body, parses it into jbList, and posts to handler, which
 * rebuilds the result rows on the UI thread. Location comes from a GoogleApiClient built in
 * onCreate, connected in onStart and disconnected in onStop; both the last known location and
 * fused updates feed lastLatitude and lastLongitude, which searches copy into the sent
 * coordinates. The station option geocodes the text in an AsyncTask before starting the same
 * thread, and the search text, prefecture position and autograph toggle persist in
 * SharedPreferences so onCreate can restore them.
 */
package net.valmetro.goshuin;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.NameValuePair;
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
import java.util.Locale;
import java.util.Map;

import net.myoji_yurai.util.string.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JbSearchAutographActivity extends Activity implements Runnable, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, ResultCallback<LocationSettingsResult> {

    /**
     * Request code handed to startResolutionForResult when the location settings need the user to
     * change something; it has the same value, 1, as MY_LOCATION_REQUEST_CODE.
     */
    protected static final int REQUEST_CHECK_SETTINGS = 1;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    protected LocationSettingsRequest mLocationSettingsRequest;
    private Location mCurrentLocation;
    /**
     * Set to true in onCreate when the permission flow starts; the decline button of the rationale
     * dialog sets it back to false.
     */
    private boolean mRequestingLocationUpdates;
    private FusedLocationProviderClient mFusedLocationClient;
    private static final int MY_LOCATION_REQUEST_CODE = 1;

    /**
     * Kept as a decimal string so it can go straight into the query; the paging listeners parse
     * it, add or subtract one and format it back, and every new search resets it to "1".
     */
    String page = "1";
    private ProgressDialog progressDialog;

    /**
     * 検索条件
     */
    double latitude;// 緯度
    /**
     * These two fields are what doGet actually sends, and it omits either one when it is exactly
     * 0, so a search made before any fix carries no position.
     */
    double longitude;// 経度
    /**
     * A value of 0 means no fix yet; onLocationChanged and updateLocationUI overwrite these, and
     * searchNearListener refuses to search while either one is still 0.
     */
    double lastLatitude = 0;// 前回取得した緯度を保持
    double lastLongitude = 0;// 前回取得した経度を保持

    // 名称・祭神・住所
    String keyword = "";// キーワード
    /**
     * Two-digit code built with %02d from the prefecture spinner position, so position 13 gives
     * "13" and the prompt entry at position 0 gives "00".
     */
    String prefecture = "00";// 都道府県

    /**
     * doGet picks which text parameter to send from this code, and the handler shows distances and
     * disables the next button when it is "3".
     */
    String kind = "0";// 0:名称,1:祭神,2:住所,3:駅名,4:カテゴリー,5:旧国名,6:地名,7:現在地,8:キーワード、00:詳細検索
    /**
     * Starts at 0, which keeps it out of the query; the station path sets it to 5, and no other
     * listener resets it.
     */
    int distance = 0; // 距離
    int zoom = 0;// ズーム

    // 詳細検索条件
    String gods; // 祭神
    String jbName; // 名称
    String visitedFlg; // 参拝済みかどうか
    String unVisitedFlg; // 未参拝かどうか
    String autographFlg; // 御朱印取得済みの寺社のみか
    String planFlg; // 参拝予定かどうか
    String address;// 所在地
    String favoriteFlg;// お気に入り
    String categoryId; // カテゴリーID
    String categoryName; // カテゴリー名
    String oldCountry; // 旧国名

    /**
     * Every search listener clears this flag, and doGet then turns it back on when the stored
     * preference is true; when it is set, the request carries showRecord=true.
     */
    boolean recordCheckBox = false;
    /**
     * Copied from the autograph toggle at the start of each new search; when it is set, the
     * request carries autographExistFlg=1.
     */
    boolean autographExistCheckBox = false;

    /**
     * Written by run() on the worker thread and read by handler after the message posted at the
     * end of run().
     */
    String responseText; // レスポンスデータ

    /**
     * Each map uses the keys written by parseJSON; run() replaces this list only for a non-empty
     * response that is not "fail".
     */
    List<Map<String, Object>> jbList; // APIデータリスト

    /**
     * Derived from the two toggles: "1" when only the jinja toggle is on, "2" when only the otera
     * toggle is on, and "0" when both are on.
     */
    String jbKind = "0"; // 神社か寺院か

    /**
     * The selected index becomes kind in searchListener, so the order of these entries must match
     * the kind codes 0, 1 and 2.
     */
    private String[] strings = { "名称で検索", "祭神・本尊で検索", "住所検索" };

    /**
     * Index 0 is the prompt, indexes 1 to 47 are the prefectures, and 48 is the overseas entry;
     * the selected index is formatted into the two-digit prefecture code.
     */
    private String[] prefectureStrings = { "都道府県を選択", "北海道", "青森県", "岩手県", "宮城県", "秋田県", "山形県", "福島県", "茨城県", "栃木県", "群馬県", "埼玉県", "千葉県", "東京都", "神奈川県", "新潟県", "富山県", "石川県", "福井県", "山梨県", "長野県",
            "岐阜県","静岡県", "愛知県", "三重県", "滋賀県", "京都府", "大阪府", "兵庫県", "奈良県", "和歌山県", "鳥取県", "島根県", "岡山県", "広島県", "山口県", "徳島県", "香川県", "愛媛県", "高知県", "福岡県", "佐賀県", "長崎県", "熊本県", "大分県", "宮崎県",
            "鹿児島県", "沖縄県", "海外" };

    /**
     * Indexed by the numeric prefecture of each result to prefix its address, so "13" parses to 13
     * and gives 東京都; indexes 0 and 48 give an empty prefix.
     */
    List<String> prefectureKanji = Arrays.asList("", "北海道", "青森県", "岩手県", "宮城県", "秋田県", "山形県", "福島県", "茨城県", "栃木県", "群馬県", "埼玉県", "千葉県", "東京都", "神奈川県", "新潟県", "富山県", "石川県", "福井県", "山梨県",
            "長野県", "岐阜県", "静岡県", "愛知県", "三重県", "滋賀県", "京都府", "大阪府", "兵庫県", "奈良県", "和歌山県", "鳥取県", "島根県", "岡山県", "広島県", "山口県", "徳島県", "香川県", "愛媛県", "高知県", "福岡県", "佐賀県", "長崎県", "熊本県",
            "大分県", "宮崎県", "鹿児島県", "沖縄県", "");

    /**
     * Created on the thread that builds the activity, so handleMessage runs there and may touch
     * views while the network work in run() stays on the worker thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // A null, empty or "fail" response shows the not-found alert and leaves the rows
                // of the previous search on screen.
                if (responseText == null || responseText.length() == 0 || responseText.equals("fail")) {
                    // 検索結果が0件の場合の処理
                    new AlertDialog.Builder(JbSearchAutographActivity.this).setTitle("神社・お寺検索").setMessage("この条件では見つかりませんでした。")
                            .setNeutralButton("OK", null).show();
                    if ((progressDialog != null) && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    return;
                }

                // レスポンス項目からパラメータを取得しセット
                // 全件数
                parseJSONRowCounts(responseText);

                // 検索結果リスト表示処理
                // Infrater取得
                LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics d = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(d);
                // Used to size thumbnails at 60 density-independent pixels; a density of 2.0 gives
                // a 120-pixel square.
                float density = d.density;
                // 画面サイズに応じて画像サイズを決定

                LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearLayout);
                // Clears the old rows so that a new page replaces the list instead of being
                // appended to it.
                linearLayout.removeAllViews();
                for (int i = 0; i < jbList.size(); i++) {
                    //アイテムを追加します
                    View v = inflater.inflate(R.layout.search_result_list, null);
                    final Map<String, Object> jbData = jbList.get(i);

                    final TextView nameTextView = (TextView) v.findViewById(R.id.nameTextView);
                    final TextView addressTextView = (TextView) v.findViewById(R.id.addressTextView);
                    final ImageView imageView = (ImageView) v.findViewById(R.id.imageView);
                    nameTextView.setText(jbData.get("jbName").toString());

                    String appendText = "";
                    if (kind.equals("3")) {
                        // The distance is present only when kind is "3", because parseJSON stores
                        // it only then; %.2f turns 1.23456 into "1.23km".
                        appendText = "\n現在地から" + String.format("%.2f", Double.parseDouble(jbData.get("distance").toString())) + "km";
                    }

                    // The prefecture string is parsed to an index into prefectureKanji; a value
                    // outside 0 to 48 throws and ends in the outer catch with the data-error
                    // alert.
                    addressTextView
                            .setText(prefectureKanji.get(Integer.parseInt(jbData.get("prefecture").toString())) + jbData.get("address").toString() + appendText);

                    ImageView v2 = (ImageView) v.findViewById(R.id.jbImageView);
                    // Any jbKind other than "1" gets the otera icon.
                    if (jbData.get("jbKind").equals("1")) {
                        v2.setImageResource(R.drawable.search_result_jinja);
                    } else {
                        v2.setImageResource(R.drawable.search_result_otera);
                    }

                    // Image errors are swallowed here so that one bad row does not abort the rest
                    // of the list.
                    try {
                        if (jbData.get("jbPicture") != null && jbData.get("jbPicture").toString().length() != 0) {
                            // The URL is the https and serverUrl strings, then /uploadImages/,
                            // then the file name; centerInside fits the image inside the square
                            // without cropping.
                            Picasso.get().load(getText(R.string.https).toString() + getText(R.string.serverUrl) + "/uploadImages/" + jbData.get("jbPicture").toString())
                                    .resize((int) (60 * density), (int) (60 * density)).centerInside().into(imageView);
                        } else {
                            imageView.setImageResource(R.drawable.no_photo_jinja);
                        }
                    } catch (Exception e) {
                        // 何もしない
                    }

                    // Captures the row index for the listener, which looks jbList up again at
                    // click time rather than holding on to this map.
                    final int position = i;
                    v.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // 検索結果から寺社を選んだ場合の処理
                            // 選択した寺社の情報を呼び出し元に返す
                            Map<String, Object> jbData = jbList.get(position);
                            // parseJSON stores jbId as an Integer, so it is turned into a string
                            // and back to get an int for the bundle.
                            int jbId = Integer.parseInt(jbData.get("jbId").toString());
                            Intent data = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putInt("jbId", jbId);
                            bundle.putString("jbName", jbData.get("jbName").toString());
                            data.putExtras(bundle);
                            // The caller receives jbId and jbName in the extras together with
                            // RESULT_OK, and finish() closes this screen.
                            setResult(RESULT_OK, data);
                            JbSearchAutographActivity.this.finish();
                        }
                    });
                    linearLayout.addView(v);
                }

                //--ボタンの有効無効判断
                Button previousButton = (Button) findViewById(R.id.previousButton);
                Button nextButton = (Button) findViewById(R.id.nextButton);
                // Previous is enabled on every page except "1", which keeps the previous listener
                // from going below page 1.
                if (!page.equals("1")) {
                    previousButton.setEnabled(true);
                } else {
                    previousButton.setEnabled(false);
                }
                // A page of exactly 500 rows is treated as a sign that more exist, so a last page
                // of exactly 500 also enables next; fewer rows, or kind "3", disable it.
                if (jbList.size() == 500 && !kind.equals("3")) {
                    nextButton.setEnabled(true);
                } else {
                    nextButton.setEnabled(false);
                }
                getActionBar().setTitle("検索結果(" + page + "ページ)");
                if ((progressDialog != null) && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

            } catch (Exception e) {
                // Any failure while building rows, such as a missing key or a bad number, ends
                // here with the generic retry alert.
                e.printStackTrace();
                new AlertDialog.Builder(JbSearchAutographActivity.this).setTitle("神社・お寺検索").setMessage("データが取得できませんでした。しばらくお待ちいただき、再度お試しください。")
                        .setNeutralButton("OK", null).show();
            }
        }
    };

    /**
     * Builds the location client, starts the permission flow when Play Services is available, and
     * then wires the spinners, buttons and key listener and restores the saved search conditions.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jb_search_autograph);

        if (savedInstanceState != null) {
            savedInstanceState.isEmpty();
        }

        // Location setup is wrapped in this try so that a failure in it still lets the view setup
        // below run.
        try {

            // The client must exist before onStart() calls connect() on it, so it is built before
            // the Play Services check.
            buildGoogleApiClient();

            // Google Play Service が使えるか判定
            if (!isPlayServicesAvailable(this)) {
                // Google Play Service が使えない場合は位置情報の初期化を行わない
            } else {
                // Google Play Service が使える場合
                if (!mRequestingLocationUpdates) {
                    // 位置情報パーミッションリクエストフラグを設定する
                    this.mRequestingLocationUpdates = true;
                    // Created only on the Play Services branch; onConnected reads it to fetch the
                    // last known location.
                    mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

                    // パーミッションを確認
                    if (ActivityCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        // With the permission already granted, this goes straight to the settings
                        // check, which requests updates when the check succeeds.
                        startLocationUpdates();
                    } else {
                        // 位置情報パーミッションが許可されていない場合
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                            // 許可を求めるダイアログを表示する
                            this.showRationaleDialog();
                        } else {
                            // 位置情報パーミッションをリクエストする
                            requestPermissions(new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION }, MY_LOCATION_REQUEST_CODE);
                        }
                    }
                } else {
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Spinnerを設定する
        Spinner prefectureSpinner = (Spinner) findViewById(R.id.prefectureSpinner);
        // Both spinners use the framework's simple item and dropdown layouts.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(JbSearchAutographActivity.this, android.R.layout.simple_spinner_item, prefectureStrings);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        prefectureSpinner.setAdapter(adapter);

        Spinner spinner = (Spinner) findViewById(R.id.spinner);
        adapter = new ArrayAdapter<String>(JbSearchAutographActivity.this, android.R.layout.simple_spinner_item, strings);
        // 項目のレイアウトを設定
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // アダプターに項目を追加
        spinner.setAdapter(adapter);

        //プルダウンメニューの処理を取得
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The hint follows the selected spinner position so that the text box shows what
                // kind of text that search expects.
                EditText editText = (EditText) findViewById(R.id.keywordEditText);
                if (position == 0) {
                    editText.setHint("名称(漢字/よみがな)");
                } else if (position == 1) {
                    editText.setHint("祭神/本尊を入力");
                } else if (position == 2) {
                    editText.setHint("市区町村を入力");
                } else if (position == 3) {
                    editText.setHint("駅名や施設名を入力");
                } else if (position == 4) {
                    editText.setHint("キーワードを入力");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ImageButton searchNearButton = (ImageButton) findViewById(R.id.searchNearButton);
        searchNearButton.setOnClickListener(searchNearListener);

        ImageButton searchButton = (ImageButton) findViewById(R.id.searchButton);
        searchButton.setOnClickListener(searchListener);

        EditText editText = (EditText) findViewById(R.id.keywordEditText);
        editText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter on key down only hides the keyboard and consumes the event; it does not
                // start a search.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
                    return true;
                }
                return false;
            }
        });

        ToggleButton autographExistToggleButton = (ToggleButton) findViewById(R.id.autographExistToggleButton);

        // 初期値を設定
        SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
        // Restores the values that searchListener saved; the defaults are an empty keyword, the
        // prompt entry at position 0 and the toggle off.
        editText.setText(prefs.getString("keyword", ""));
        prefectureSpinner.setSelection(prefs.getInt("prefecture", 0));
        autographExistToggleButton.setChecked(prefs.getBoolean("autographExistToggleButton", false));

        Button nextButton = (Button) findViewById(R.id.nextButton);
        nextButton.setOnClickListener(nextSearchListener);

        Button previousButton = (Button) findViewById(R.id.previousButton);
        previousButton.setOnClickListener(previousSearchListener);

        getActionBar().setTitle("神社・お寺検索");
    }

    /**
     * connect() leads to onConnected once the client is ready.
     */
    @Override
    public void onStart() {
        super.onStart();
        mGoogleApiClient.connect();

    }

    /**
     * Updates are removed while the client is still connected, because removeLocationUpdates takes
     * the client; both steps are skipped when it never connected.
     */
    @Override
    public void onStop() {
        // 接続解除
        if (mGoogleApiClient.isConnected()) {
            stopLocationUpdates();
            mGoogleApiClient.disconnect();
        }
        super.onStop();
    }

    /**
     * Runs on the thread that a search or paging listener starts, and reads the fields those
     * listeners set just before starting it.
     */
    @Override
    public void run() {
        // 検索処理
        String result = doGet();

        responseText = result;
        if (responseText != null && responseText.length() != 0 && !responseText.equals("fail")) {
            // Only a usable response replaces jbList, so a failed request leaves the previous list
            // in place.
            jbList = parseJSON(responseText);
        }
        // Posts even when the response was empty, so that handler can dismiss the progress dialog
        // or show the not-found alert.
        handler.sendEmptyMessage(0);
    }

    /**
     * Builds the query from the shared fields and preferences, sends a GET, and returns the whole
     * body as a string; on any exception it returns null, which handler reports as no results.
     */
    public String doGet() {

        String responseText = null;
        String url = getText(R.string.https).toString() + getText(R.string.serverUrl) + "/mapp/searchResultJSON.htm?";

        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();

            SharedPreferences prefs = this.getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

            // 検索条件記憶チェックボックスがチェックされていなくて既存の設定がtrueの場合は既存の設定をセット
            if (!recordCheckBox) {
                // Listeners clear recordCheckBox before each search, so a stored true turns
                // showRecord back on for every request.
                if (prefs.getBoolean("recordCheckBox", false)) {
                    recordCheckBox = prefs.getBoolean("recordCheckBox", false);
                }
            }

            // ログインしているかどうか
            if (!prefs.getString(getText(R.string.email).toString(), "").equals("") && !prefs.getString(getText(R.string.hashedPassword).toString(), "").equals("")) {
                // Credentials are sent only when both stored values are non-empty, and the
                // preference keys come from string resources.
                params.add(new BasicNameValuePair("email", prefs.getString(getText(R.string.email).toString(), "")));
                params.add(new BasicNameValuePair("hashedPassword", prefs.getString(getText(R.string.hashedPassword).toString(), "")));
            }
            params.add(new BasicNameValuePair("page", page));
            // パラメーターを編集
            if (kind.equals("0")) {
                // Kinds 0, 1 and 2 send the trimmed keyword as name, gods or address; any kind not
                // handled in this chain adds no text parameter.
                params.add(new BasicNameValuePair("name", keyword));
            } else if (kind.equals("1")) {
                params.add(new BasicNameValuePair("gods", keyword));
            } else if (kind.equals("2")) {
                params.add(new BasicNameValuePair("address", keyword));
            } else if (!kind.equals("3")) {
                // Kind "4" sends categoryId, kind "5" sends the keyword as oldCountryName, and
                // "00" or an empty kind sends every detailed-search field.
                if (kind.equals("4")) {
                    // カテゴリーID
                    params.add(new BasicNameValuePair("categoryId", categoryId));
                } else if (kind.equals("5")) {
                    // 旧国名
                    params.add(new BasicNameValuePair("oldCountryName", keyword));
                } else if (kind.equals("00") || kind.equals("")) {
                    // 詳細
                    params.add(new BasicNameValuePair("gods", gods));
                    params.add(new BasicNameValuePair("jbName", jbName));
                    params.add(new BasicNameValuePair("oldCountry", oldCountry));
                    params.add(new BasicNameValuePair("visitedFlg", visitedFlg));
                    params.add(new BasicNameValuePair("planFlg", planFlg));
                    params.add(new BasicNameValuePair("unVisitedFlg", unVisitedFlg));
                    params.add(new BasicNameValuePair("autographFlg", autographFlg));
                    params.add(new BasicNameValuePair("favoriteFlg", favoriteFlg));
                    params.add(new BasicNameValuePair("address", address));
                    // カテゴリーID
                    params.add(new BasicNameValuePair("categoryId", categoryId));
                }
            }
            // 現在地
            if (longitude != 0) {
                // Text searches also copy lastLatitude and lastLongitude into these fields, so
                // they carry the current position whenever a fix exists.
                params.add(new BasicNameValuePair("longitude", Double.toString(longitude)));
            }
            if (latitude != 0) {
                params.add(new BasicNameValuePair("latitude", Double.toString(latitude)));
            }

            // Set only by the station path, and it stays at 5 for later searches once that path
            // has run.
            if (distance != 0) {
                params.add(new BasicNameValuePair("distance", Integer.toString(distance)));
            }
            // Prefecture, jbKind and kind are sent on every request.
            params.add(new BasicNameValuePair("prefecture", prefecture));
            params.add(new BasicNameValuePair("jbKind", jbKind));
            params.add(new BasicNameValuePair("kind", kind));

            if (recordCheckBox) {
                params.add(new BasicNameValuePair("showRecord", "true"));
            }
            if (autographExistCheckBox) {
                params.add(new BasicNameValuePair("autographExistFlg", "1"));
            }
            // Parameters
            String paramString = URLEncodedUtils.format(params, "UTF-8");

            // URLEncodedUtils.format joins the pairs with & after the "?", for example
            // page=1&name=..., encoding each value as UTF-8.
            url += paramString;
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();

            // Each request carries a ClientName header.
            con.setRequestProperty("ClientName", "myojiAndroid");

            // For an HTTP error status getInputStream throws, so the catch leaves responseText
            // null.
            InputStream in = con.getInputStream();
            // With no charset given, the reader decodes with the platform default charset.
            InputStreamReader inReader = new InputStreamReader(in);

            // バッファを指定
            StringBuilder responseBuilder = new StringBuilder();

            // 読み込んだデータを文字列に変換
            char[] cbuf = new char[1024];
            // Reads in 1024-character chunks and stops when read returns -1 at end of stream.
            for (;;) {
                int readCount = inReader.read(cbuf);
                if (readCount < 0) {
                    break;
                }
                responseBuilder.append(cbuf, 0, readCount);
            }
            responseText = responseBuilder.toString();
        } catch (Exception e) {
            // 何もしない
        }
        return responseText;
    }

    /**
     * Expects an object with a "list" array; a missing key or wrong type throws JSONException,
     * which stops the loop and returns the rows read so far, so if the fourth item lacks jbPicture
     * only the first three come back.
     */
    public List<Map<String, Object>> parseJSON(String responseText) {
        // JSONをMapに変換して配列に追加
        List<Map<String, Object>> jbList = new ArrayList<Map<String, Object>>();
        try {
            JSONObject json = new JSONObject(responseText);
            JSONArray list = json.getJSONArray("list");
            for (int i = 0; i < list.length(); i++) {
                Map<String, Object> m = new HashMap<String, Object>();
                // jbId is stored as an Integer and the coordinates as Doubles, while the other
                // values are Strings that the handler uses as they are.
                m.put("jbId", list.getJSONObject(i).getInt("jbId"));
                m.put("jbKind", list.getJSONObject(i).getString("jbKind"));
                m.put("prefecture", list.getJSONObject(i).getString("prefecture"));
                m.put("jbName", list.getJSONObject(i).getString("jbName"));
                m.put("jbNameKana", list.getJSONObject(i).getString("jbNameKana"));
                m.put("address", list.getJSONObject(i).getString("address"));
                m.put("longitude", list.getJSONObject(i).getDouble("longitude"));
                m.put("latitude", list.getJSONObject(i).getDouble("latitude"));
                m.put("jbPicture", list.getJSONObject(i).getString("jbPicture"));

                // Stores the distance only for kind "3", which matches the only case where the
                // handler reads it.
                if (kind.equals("3")) {
                    // 「駅名」から検索の場合は距離も取得
                    m.put("distance", list.getJSONObject(i).getDouble("distance"));
                }

                // The three status fields are optional and default to "0" when absent.
                if (list.getJSONObject(i).has("worshipStatus")) {
                    m.put("worshipStatus", list.getJSONObject(i).getString("worshipStatus"));
                } else {
                    m.put("worshipStatus", "0");
                }
                if (list.getJSONObject(i).has("autographStatus")) {
                    m.put("autographStatus", list.getJSONObject(i).getString("autographStatus"));
                } else {
                    m.put("autographStatus", "0");
                }
                if (list.getJSONObject(i).has("worshipPlanStatus")) {
                    m.put("worshipPlanStatus", list.getJSONObject(i).getString("worshipPlanStatus"));
                } else {
                    m.put("worshipPlanStatus", "0");
                }
                jbList.add(m);
            }
        } catch (JSONException e) {
        }
        return jbList;
    }

    /**
     * Returns rowCounts, or 0 when the body is not JSON or has no integer under that key.
     */
    public int parseJSONRowCounts(String responseText) {
        int rowCount = 0;
        try {
            JSONObject json = new JSONObject(responseText);
            rowCount = json.getInt("rowCounts");
        } catch (JSONException e) {
        }
        return rowCount;
    }

    // Google Play Service が使えるかどうかを判定するメソッド
    public static boolean isPlayServicesAvailable(Context context) {

        // The context is cast to Activity to show the error dialog, so callers must pass an
        // Activity; onCreate passes this, and 2 is the dialog's request code.
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (status != ConnectionResult.SUCCESS) {

            // Google Play Service が使えない場合
            GoogleApiAvailability.getInstance().getErrorDialog((Activity) context, status, 2).show();

            return false;

        } else {

            // Google Play Service が使える場合
            return true;
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must choose: allowing asks for the permission
     * again, and declining shows a toast and clears mRequestingLocationUpdates.
     */
    @TargetApi(23)
    private void showRationaleDialog() {
        new AlertDialog.Builder(this).setPositiveButton("許可する", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, MY_LOCATION_REQUEST_CODE);
            }
        }).setNegativeButton("しない", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(JbSearchAutographActivity.this, "位置情報パーミッションが許可されませんでした。", Toast.LENGTH_SHORT).show();
                // 位置情報パーミッションリクエストフラグを未リクエストに変更
                mRequestingLocationUpdates = false;
            }
        }).setCancelable(false).setMessage("このアプリは位置情報の利用を許可する必要があります。").show();
    }

    /**
     * Fetches the last known location asynchronously only while none is stored and the permission
     * is granted; the listener is tied to this activity, and a null result leaves lastLatitude at
     * 0 until onLocationChanged fires.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        try {

            // パーミッションを確認
            if (mCurrentLocation == null
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mFusedLocationClient.getLastLocation().addOnCompleteListener(this, new OnCompleteListener<Location>() {

                    @Override
                    public void onComplete(Task<Location> task) {
                        if (task.isSuccessful() && task.getResult() != null) {
                            mCurrentLocation = task.getResult();
                            updateLocationUI();
                        }
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onConnectionSuspended(int cause) {
        // 接続が切れた場合の処理
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // 接続に失敗した場合の処理
    }

    /**
     * Updates only the last-known pair; latitude and longitude change only when a search copies
     * these values.
     */
    @Override
    public void onLocationChanged(Location location) {
        // 位置取得後の処理
        // ロケーション内部にlatitude,longitude が格納されている
        lastLatitude = location.getLatitude();
        lastLongitude = location.getLongitude();

    }

    /**
     * On SUCCESS this runs the settings check again through startLocationUpdates;
     * RESOLUTION_REQUIRED opens the system dialog, and other codes are ignored.
     */
    @Override
    public void onResult(LocationSettingsResult locationSettingsResult) {
        final Status status = locationSettingsResult.getStatus();
        switch (status.getStatusCode()) {
        case LocationSettingsStatusCodes.SUCCESS:
            startLocationUpdates();
            break;
        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
            try {
                // Show the dialog by calling startResolutionForResult().
                status.startResolutionForResult(
                        this,
                        REQUEST_CHECK_SETTINGS);
            } catch (IntentSender.SendIntentException e) {
                // Ignore the error.
            }
            break;
        }

    }

    /**
     * createLocationRequest runs here so that mLocationRequest exists before onCreate can call
     * startLocationUpdates.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();

        createLocationRequest();
    }

    /**
     * ロケーション要求のオブジェクトを生成します。
     */
    private void createLocationRequest() {
        // Asks for high-accuracy fixes every 10 seconds, 10000 ms, and accepts them as often as
        // every second, 1000 ms.
        mLocationRequest = new LocationRequest();

        int interval = 10;
        mLocationRequest.setInterval(interval * 1000 /* 秒 */);

        int fastestInterval = 1;
        mLocationRequest.setFastestInterval(fastestInterval * 1000 /* 秒  */);

        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Stores the settings request in a field, while startLocationUpdates builds its own from the
     * same mLocationRequest.
     */
    protected void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    /**
     * A missing setting leaves locationMode at 0, so the method returns false, as it does when the
     * mode is off.
     */
    public static boolean isLocationEnabled(Context context) {
        int locationMode = 0;
        try {
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        return locationMode != 0;
    }

    /**
     * Asks the Settings API whether mLocationRequest can be met; on SUCCESS it checks the
     * permission again and registers this activity for updates, on RESOLUTION_REQUIRED it opens
     * the system dialog, and other codes do nothing.
     */
    private void startLocationUpdates() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(
                        mGoogleApiClient,
                        builder.build());

        // 位置情報が得られないと操作できないので、設定されてない場合は設定うながす。
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {

            public void onResult(LocationSettingsResult locationSettingsResult) {
                final Status status = locationSettingsResult.getStatus();
                switch (status.getStatusCode()) {
                case LocationSettingsStatusCodes.SUCCESS:
                    try {
                        // パーミッションの状態を確認
                        if (ActivityCompat.checkSelfPermission(JbSearchAutographActivity.this,
                                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, JbSearchAutographActivity.this);
                        }
                    } catch (Exception e) {
                    }

                    break;
                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                    try {
                        // Show the dialog by calling startResolutionForResult().
                        status.startResolutionForResult(
                                JbSearchAutographActivity.this,
                                REQUEST_CHECK_SETTINGS);
                    } catch (IntentSender.SendIntentException e) {
                        // Ignore the error.
                    }
                    break;
                }
            }
        });
    }

    /**
     * 最終取得位置を保持する。無い場合は位置更新を開始する。
     */
    private void updateLocationUI() {
        if (mCurrentLocation != null) {
            lastLatitude = mCurrentLocation.getLatitude();
            lastLongitude = mCurrentLocation.getLongitude();

        } else {
            // 最終取得位置無し。位置更新開始して取得する。
            startLocationUpdates();
        }
    }

    // 位置情報リソースの解放
    protected void stopLocationUpdates() {
        // Unregisters this activity as the listener that startLocationUpdates registered.
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
    }

    /**
     * 現在地から検索ボタン押下時の処理
     */
    View.OnClickListener searchNearListener = new View.OnClickListener() {

        // With both toggles on, jbKind stays "0"; with neither on, the search is refused.
        public void onClick(View v) {
            ToggleButton jinjaToggleButton = (ToggleButton) findViewById(R.id.jinjaToggleButton);
            ToggleButton oteraToggleButton = (ToggleButton) findViewById(R.id.oteraToggleButton);
            ToggleButton autographExistToggleButton = (ToggleButton) findViewById(R.id.autographExistToggleButton);
            jbKind = "0";
            if (jinjaToggleButton.isChecked() || oteraToggleButton.isChecked()) {
                if (jinjaToggleButton.isChecked() && !oteraToggleButton.isChecked()) {
                    jbKind = "1";
                } else if (!jinjaToggleButton.isChecked() && oteraToggleButton.isChecked()) {
                    jbKind = "2";
                }
            } else {
                new AlertDialog.Builder(JbSearchAutographActivity.this).setTitle("お知らせ").setMessage("神社・お寺を選択してください").setPositiveButton("OK", null)
                        .show();
                return;
            }

            // Waits for a fix, because a 0 coordinate would be left out of the query.
            if (lastLatitude == 0 || lastLongitude == 0) {
                new AlertDialog.Builder(JbSearchAutographActivity.this).setTitle("お知らせ").setMessage("現在地が取得できませんでした。取得に時間がかかる場合がありますので、しばらくお待ち下さい。"
                        + "お待ちいただいても変わらない場合、アプリを再起動してください。\n位置情報サービスは有効に設定してください。").setPositiveButton("OK", null).show();
                return;
            }
            //キーボードを隠す
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);

            // 現在地からデータを取得
            if (lastLatitude != 0 && lastLongitude != 0) {
                latitude = lastLatitude;
                longitude = lastLongitude;
                // Kind "7" searches around the current position; distance and prefecture keep
                // whatever values earlier searches left.
                kind = "7";
                page = "1";

                recordCheckBox = false;
                autographExistCheckBox = autographExistToggleButton.isChecked();
                progressDialog = new ProgressDialog(JbSearchAutographActivity.this);

                progressDialog.setTitle("通信中");
                progressDialog.setMessage("データ取得中・・・");
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // スタイルの設定
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();

                // Runs run() on a new thread so that the network call stays off the UI thread.
                Thread thread = new Thread(JbSearchAutographActivity.this);
                thread.start();
            }

        }
    };

    /**
     * 検索ボタン押下時の処理
     */
    View.OnClickListener searchListener = new View.OnClickListener() {

        // Text and station search; it validates the toggles and text, saves the conditions, then
        // either geocodes (position 3) or starts the query right away.
        public void onClick(View v) {

            ToggleButton jinjaToggleButton = (ToggleButton) findViewById(R.id.jinjaToggleButton);
            ToggleButton oteraToggleButton = (ToggleButton) findViewById(R.id.oteraToggleButton);
            ToggleButton autographExistToggleButton = (ToggleButton) findViewById(R.id.autographExistToggleButton);
            jbKind = "0";
            if (jinjaToggleButton.isChecked() || oteraToggleButton.isChecked()) {
                if (jinjaToggleButton.isChecked() && !oteraToggleButton.isChecked()) {
                    jbKind = "1";
                } else if (!jinjaToggleButton.isChecked() && oteraToggleButton.isChecked()) {
                    jbKind = "2";
                }
            } else {
                new AlertDialog.Builder(JbSearchAutographActivity.this).setTitle("お知らせ").setMessage("神社・お寺を選択してください").setPositiveButton("OK", null)
                        .show();
                return;
            }

            EditText keywordEditText = (EditText) findViewById(R.id.keywordEditText);
            // The text passed to the query is the result of StringUtil.trimUni, not the raw edit
            // text.
            String searchText = StringUtil.trimUni(keywordEditText.getText().toString());
            Spinner spinner = (Spinner) findViewById(R.id.spinner);
            Spinner prefectureSpinner = (Spinner) findViewById(R.id.prefectureSpinner);

            // ここで検索条件の整合性チェックを行う
            if (searchText.length() == 0 && spinner.getSelectedItemPosition() == 0) {
                new AlertDialog.Builder(JbSearchAutographActivity.this).setTitle("お知らせ").setMessage("検索条件を入力してください").setPositiveButton("OK", null)
                        .show();
                return;
            }
            // キーボードを隠す
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);

            // 検索条件の保存            
            SharedPreferences prefs = JbSearchAutographActivity.this.getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("keyword", searchText);
            editor.putInt("prefecture", prefectureSpinner.getSelectedItemPosition());
            editor.putInt("kind", spinner.getSelectedItemPosition());
            editor.putBoolean("autographExistToggleButton", autographExistToggleButton.isChecked());
            // commit() writes synchronously, so the conditions are stored before the search
            // starts.
            editor.commit();

            if (spinner.getSelectedItemPosition() == 3) {
                // 「駅名から検索」が選択された場合、緯度・経度を取得してAPIの検索kindは「地名」で実行

                // Geocoderで緯度・経度を取得
                new AsyncTask<Void, Void, Void>() {

                    // The string "0" is the not-found marker; the task's own fields carry the
                    // result from doInBackground to onPostExecute.
                    String result = "";
                    String lng = "0";
                    String lat = "0";

                    // 非同期処理前に行う処理を記述
                    @Override
                    protected void onPreExecute() {
                        // プログレスダイアログの表示
                        progressDialog = new ProgressDialog(JbSearchAutographActivity.this);

                        progressDialog.setTitle("通信中");
                        progressDialog.setMessage("データ取得中・・・");
                        progressDialog.setIndeterminate(false);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // スタイルの設定
                        progressDialog.setCancelable(true);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.show();
                    }

                    // 非同期処理の中身を記述
                    @Override
                    protected Void doInBackground(Void... unused) {

                        try {
                            // Asks for a single match in the Japanese locale; any exception, such
                            // as having no geocoder backend, leaves both values at "0".
                            Geocoder geocoder = new Geocoder(JbSearchAutographActivity.this, Locale.JAPANESE);
                            List<Address> addressArrayList = geocoder.getFromLocationName(searchText, 1);
                            if (addressArrayList.size() > 0) {
                                lat = Double.toString(addressArrayList.get(0).getLatitude());
                                lng = Double.toString(addressArrayList.get(0).getLongitude());
                            }
                        } catch (Exception e1) {
                            // 何もしない
                        }
                        return null;

                    }

                    // 非同期処理終了後、結果を画面描写
                    @Override
                    protected void onPostExecute(Void unused) {
                        try {

                            if ((progressDialog != null) && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            // Both values still being "0" means no address was found, so no query
                            // is sent.
                            if (lng.equals("0") && lat.equals("0")) {
                                new AlertDialog.Builder(JbSearchAutographActivity.this).setTitle("お知らせ").setMessage("この駅名では見つかりませんでした。")
                                        .setPositiveButton("OK", null).show();
                                return;
                            }

                            // 見つかった場合はAPIに投げる
                            latitude = Double.parseDouble(lat);
                            longitude = Double.parseDouble(lng);
                            distance = 5;
                            kind = "6";
                            page = "1";

                            // The prefecture is updated only while its spinner is visible;
                            // otherwise the previous code, "00" at first, is sent.
                            if (prefectureSpinner.getVisibility() == View.VISIBLE) {
                                prefecture = String.format("%02d", prefectureSpinner.getSelectedItemPosition());
                            }
                            recordCheckBox = false;
                            autographExistCheckBox = autographExistToggleButton.isChecked();
                            
                            // The geocoding dialog was dismissed above, so a new one covers the
                            // server query.
                            progressDialog = new ProgressDialog(JbSearchAutographActivity.this);

                            progressDialog.setTitle("通信中");
                            progressDialog.setMessage("データ取得中・・・");
                            progressDialog.setIndeterminate(false);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // スタイルの設定
                            progressDialog.setCancelable(true);
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.show();
                            
                            Thread thread = new Thread(JbSearchAutographActivity.this);
                            thread.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // Position 1 becomes kind "1" and position 2 becomes kind "2"; latitude and
                // longitude take the last fix, which is 0 when none exists yet.
                keyword = searchText;
                page = "1";
                latitude = lastLatitude;
                longitude = lastLongitude;
                if (spinner.getSelectedItemPosition() == 4) { // 「キーワードで検索」
                    kind = "8";
                } else {
                    kind = Integer.toString(spinner.getSelectedItemPosition());
                }

                if (prefectureSpinner.getVisibility() == View.VISIBLE) {
                    prefecture = String.format("%02d", prefectureSpinner.getSelectedItemPosition());
                }
                recordCheckBox = false;                
                autographExistCheckBox = autographExistToggleButton.isChecked();

                progressDialog = new ProgressDialog(JbSearchAutographActivity.this);

                progressDialog.setTitle("通信中");
                progressDialog.setMessage("データ取得中・・・");
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // スタイルの設定
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();

                Thread thread = new Thread(JbSearchAutographActivity.this);
                thread.start();
            }
        }
    };

    /**
     * 次ページボタン押下時の処理
     */
    View.OnClickListener nextSearchListener = new View.OnClickListener() {

        // Keeps every other field, so the same query is repeated for page+1, with "1" becoming
        // "2"; the view scrolls to the top for the new rows.
        public void onClick(View v) {

            page = Integer.toString(Integer.parseInt(page) + 1);

            progressDialog = new ProgressDialog(JbSearchAutographActivity.this);
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // スタイルの設定
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
            scrollView.scrollTo(0, 0);
            Thread thread = new Thread(JbSearchAutographActivity.this);
            thread.start();

        }
    };

    /**
     * 前ページボタン押下時の処理
     */
    View.OnClickListener previousSearchListener = new View.OnClickListener() {

        public void onClick(View v) {
            // Reachable only when previous is enabled, which requires a page other than "1", so
            // the page stays at 1 or above.
            page = Integer.toString(Integer.parseInt(page) - 1);
            progressDialog = new ProgressDialog(JbSearchAutographActivity.this);

            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // スタイルの設定
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
            scrollView.scrollTo(0, 0);

            Thread thread = new Thread(JbSearchAutographActivity.this);
            thread.start();
        }
    };

}
