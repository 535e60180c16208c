/*
 * Shows the result of a shrine and temple search as a paged list and as map markers, based on the
 * search kind and the filters passed in the fragment arguments. Each onStart and each next or
 * previous click shows a progress dialog and starts a worker thread that runs run(). In run(),
 * doGet posts the criteria and the stored login to the server and parseJSON turns the reply into
 * jbList; the handler then rebuilds the rows, the paging buttons and the condition header on the
 * main thread. onMapReady fills the map from the same jbList whenever getMapAsync is requested.
 * The worker thread, handler, map callback and button listeners share responseText, jbList, page
 * and progressDialog, so page must be set before a fetch thread starts.
 */
package net.valmetro.goshuin;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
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

import androidx.core.content.PermissionChecker;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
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

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Runnable so the fragment itself is the body of every fetch thread, and
 * OnMapReadyCallback so that getMapAsync(this) hands the ready map back to onMapReady.
 */
public class SearchResultFragment extends Fragment implements Runnable, OnMapReadyCallback{

    /**
     * Bundle keys used both by the creation arguments read in onCreate and by the state written in
     * onSaveInstanceState; each key matches the field of the same name below.
     */
    private static final String ARG_PARAM1 = "keyword";
    private static final String ARG_PARAM2 = "prefecture";
    private static final String ARG_PARAM3 = "kind";
    private static final String ARG_PARAM4 = "longitude";
    private static final String ARG_PARAM5 = "latitude";
    private static final String ARG_PARAM6 = "categoryId";
    private static final String ARG_PARAM7 = "categoryName";
    private static final String ARG_PARAM8 = "distance";
    private static final String ARG_PARAM9 = "zoom";
    private static final String ARG_PARAM10 = "visitedFlg";
    private static final String ARG_PARAM11 = "planFlg";
    private static final String ARG_PARAM12 = "unVisitedFlg";
    private static final String ARG_PARAM13 = "autographFlg";
    private static final String ARG_PARAM14 = "favoriteFlg";
    private static final String ARG_PARAM15 = "jbName";
    private static final String ARG_PARAM16 = "gods";
    private static final String ARG_PARAM17 = "oldCountry";
    private static final String ARG_PARAM18 = "address";
    private static final String ARG_PARAM19 = "recordToggleButton";
    private static final String ARG_PARAM20 = "autographExistToggleButton";
    private static final String ARG_PARAM21 = "jbKind";
    private static final String ARG_PARAM22 = "mainJbToggleButton";
    /**
     * Search criteria. The kind value picks which criteria doGet sends and how the header reads:
     * "0" name, "1" deity, "2" address, "3" nearby, "4" category, "5" old province, "6" within a
     * distance of a point, "8" full text, and "00" or an empty string for the multi-filter form
     * that sends every filter field.
     */
    String keyword = "";
    /**
     * The default "00" parses to index 0 of prefectureKanji, which is an empty string, so no
     * prefecture name appears.
     */
    String prefecture = "00";
    String kind = "0";
    String categoryId;
    String categoryName;
    /**
     * A value of 0 means unset for the coordinates, distance and zoom: doGet and
     * onSaveInstanceState skip zero values, and onMapReady treats a zero coordinate as no
     * position.
     */
    double longitude;
    double latitude;
    int distance;
    int zoom;
    String visitedFlg;
    String planFlg;
    String unVisitedFlg;
    String autographFlg;
    String favoriteFlg;
    String jbName;
    String gods;
    String oldCountry;
    String address;
    /**
     * One-based page number, kept as a string because it is sent as-is. The paging listeners step
     * it through Integer.parseInt, and the handler derives the shown row range from it at 500 rows
     * per page.
     */
    String page = "1";

    /**
     * When true, doGet adds showRecord=true. doGet also switches it on when the stored preference
     * of the same name is true.
     */
    boolean recordToggleButton=false;

    /**
     * When true, doGet adds autographExistFlg=1 to the search.
     */
    boolean autographExistToggleButton=false;

    /**
     * Sent unchanged as jbKind in both the search request and the save request.
     */
    String jbKind = "0";

    /**
     * Defaults to true, so isMain=1 is sent unless the arguments pass false.
     */
    boolean mainJbToggleButton=true;

    /**
     * Raw reply of the latest fetch. The worker thread writes it in run and the handler reads it;
     * null, an empty string or "fail" all count as no result.
     */
    String responseText;
    /**
     * Rows returned by parseJSON, each a map keyed by JSON field name. The list rows, their click
     * listeners and onMapReady all read it.
     */
    List<Map<String, Object>> jbList;

    /**
     * The index is the numeric prefecture code, so Integer.parseInt("13") selects 東京都. Index 0 and
     * the trailing index 48 are empty strings, and a code outside 0 to 48 makes get throw.
     */
    List<String> prefectureKanji = Arrays.asList("",
            "北海道",
            "青森県",
            "岩手県",
            "宮城県",
            "秋田県",
            "山形県",
            "福島県",
            "茨城県",
            "栃木県",
            "群馬県",
            "埼玉県",
            "千葉県",
            "東京都",
            "神奈川県",
            "新潟県",
            "富山県",
            "石川県",
            "福井県",
            "山梨県",
            "長野県",
            "岐阜県",
            "静岡県",
            "愛知県",
            "三重県",
            "滋賀県",
            "京都府",
            "大阪府",
            "兵庫県",
            "奈良県",
            "和歌山県",
            "鳥取県",
            "島根県",
            "岡山県",
            "広島県",
            "山口県",
            "徳島県",
            "香川県",
            "愛媛県",
            "高知県",
            "福岡県",
            "佐賀県",
            "長崎県",
            "熊本県",
            "大分県",
            "宮崎県",
            "鹿児島県",
            "沖縄県",
            "");

    /**
     * One dialog slot shared by the initial fetch, the page changes and the save task. Each of
     * them overwrites it, and the handler and onPostExecute dismiss whichever dialog it holds at
     * that moment.
     */
    private ProgressDialog progressDialog;

    private OnFragmentInteractionListener mListener;

    SqliteUserData sqliteUserData;

    /**
     * The map view works only if it receives the fragment's lifecycle calls (onCreate, onResume,
     * onPause, onDestroy and onLowMemory). mGoogleMap is set only when onMapReady runs and is
     * cleared in onDestroy.
     */
    private MapView mMapView;
    private GoogleMap mGoogleMap;

    public SearchResultFragment() {
        // Required empty public constructor
    }

    /**
     * Copies each argument that is present into its field, so absent keys keep the field
     * initializers. keyword is read without a key check, and Bundle.getString returns null when
     * the key is missing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments at all, every field keeps its initializer: a name search with keyword
        // "", prefecture "00" and page "1".
        if (getArguments() != null) {
            keyword = getArguments().getString(ARG_PARAM1);
            if(getArguments().containsKey(ARG_PARAM2)){
                prefecture = getArguments().getString(ARG_PARAM2);
            }
            if(getArguments().containsKey(ARG_PARAM3)){
                kind = getArguments().getString(ARG_PARAM3);
            }
            if(getArguments().containsKey(ARG_PARAM4)){
                longitude = getArguments().getDouble(ARG_PARAM4);
            }
            if(getArguments().containsKey(ARG_PARAM5)){
                latitude = getArguments().getDouble(ARG_PARAM5);
            }
            if(getArguments().containsKey(ARG_PARAM6)){
                categoryId = getArguments().getString(ARG_PARAM6);
            }
            if(getArguments().containsKey(ARG_PARAM7)){
                categoryName = getArguments().getString(ARG_PARAM7);
            }
            if(getArguments().containsKey(ARG_PARAM8)){
                distance = getArguments().getInt(ARG_PARAM8);
            }
            if(getArguments().containsKey(ARG_PARAM9)){
                zoom = getArguments().getInt(ARG_PARAM9);
            }
            if(getArguments().containsKey(ARG_PARAM10)){
                visitedFlg = getArguments().getString(ARG_PARAM10);
            }
            if(getArguments().containsKey(ARG_PARAM11)){
                planFlg = getArguments().getString(ARG_PARAM11);
            }
            if(getArguments().containsKey(ARG_PARAM12)){
                unVisitedFlg = getArguments().getString(ARG_PARAM12);
            }
            if(getArguments().containsKey(ARG_PARAM13)){
                autographFlg = getArguments().getString(ARG_PARAM13);
            }
            if(getArguments().containsKey(ARG_PARAM14)){
                favoriteFlg = getArguments().getString(ARG_PARAM14);
            }
            if(getArguments().containsKey(ARG_PARAM15)){
                jbName = getArguments().getString(ARG_PARAM15);
            }
            if(getArguments().containsKey(ARG_PARAM16)){
                gods = getArguments().getString(ARG_PARAM16);
            }
            if(getArguments().containsKey(ARG_PARAM17)){
                oldCountry = getArguments().getString(ARG_PARAM17);
            }
            if(getArguments().containsKey(ARG_PARAM18)){
                address = getArguments().getString(ARG_PARAM18);
            }
            if(getArguments().containsKey(ARG_PARAM19)){
                recordToggleButton = getArguments().getBoolean(ARG_PARAM19);
            }
            if(getArguments().containsKey(ARG_PARAM20)){
                autographExistToggleButton = getArguments().getBoolean(ARG_PARAM20);
            }
            if(getArguments().containsKey(ARG_PARAM21)){
                jbKind = getArguments().getString(ARG_PARAM21);
            }
            if(getArguments().containsKey(ARG_PARAM22)){
                mainJbToggleButton= getArguments().getBoolean(ARG_PARAM22);
            }
        }
        sqliteUserData = SqliteUserData.getInstance(getActivity(), getResources().getAssets());
    }

    /**
     * Writes the criteria back under the same keys the arguments use.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Null strings, zero numbers and false flags are skipped, so those values are simply
        // absent from the saved bundle.
        if(keyword!=null){
            outState.putString(ARG_PARAM1, keyword);
        }
        if(prefecture!=null){
            outState.putString(ARG_PARAM2, prefecture);
        }
        if(kind!=null){
            outState.putString(ARG_PARAM3, kind);
        }
        if(longitude!=0){
            outState.putDouble(ARG_PARAM4, longitude);
        }
        if(latitude!=0){
            outState.putDouble(ARG_PARAM5, latitude);
        }
        if(categoryId!=null){
            outState.putString(ARG_PARAM6, categoryId);
        }
        if(categoryName!=null){
            outState.putString(ARG_PARAM7, categoryName);
        }
        if(distance!=0){
            outState.putInt(ARG_PARAM8, distance);
        }
        if(zoom!=0){
            outState.putInt(ARG_PARAM9, zoom);
        }
        if(visitedFlg!=null){
            outState.putString(ARG_PARAM10, visitedFlg);
        }
        if(planFlg!=null){
            outState.putString(ARG_PARAM11, planFlg);
        }
        if(unVisitedFlg!=null){
            outState.putString(ARG_PARAM12, unVisitedFlg);
        }
        if(autographFlg!=null){
            outState.putString(ARG_PARAM13, autographFlg);
        }
        if(favoriteFlg!=null){
            outState.putString(ARG_PARAM14, favoriteFlg);
        }
        if(jbName!=null){
            outState.putString(ARG_PARAM15, jbName);
        }
        if(gods!=null){
            outState.putString(ARG_PARAM16, gods);
        }
        if(oldCountry!=null){
            outState.putString(ARG_PARAM17, oldCountry);
        }
        if(address!=null){
            outState.putString(ARG_PARAM18, address);
        }
        if(recordToggleButton==true){
            outState.putBoolean(ARG_PARAM19, recordToggleButton);
        }
        if(autographExistToggleButton==true){
            outState.putBoolean(ARG_PARAM20, autographExistToggleButton);
        }
        if(jbKind!=null){
            outState.putString(ARG_PARAM21, jbKind);
        }
        if(mainJbToggleButton==true){
            outState.putBoolean(ARG_PARAM22, mainJbToggleButton);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds the condition header that is shown before the first result arrives. It also hides the
     * save button for category and multi-filter searches, wires the paging, save and colour-legend
     * buttons, and creates the map view. The handler rebuilds the header with row counts once data
     * is in.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Needed so onCreateOptionsMenu and onOptionsItemSelected receive the map switch item and
        // the add item.
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.search_result, container, false);

        String order = "";

        // Html.fromHtml renders the font tag as red text. A kind that none of the branches below
        // matches, such as "00", leaves the header empty.
        if(kind.equals("0")){
            order = "【名称で検索】名称："+"<font color=#ff0000>"+ keyword +"</font>";
        }
        else if(kind.equals("1")){
            order = "【祭神・本尊で検索】祭神・本尊："+"<font color=#ff0000>"+ keyword +"</font>";
        }
        else if(kind.equals("2")){
            // For an address search the prefecture code becomes its name, so prefecture "13" with
            // keyword 千代田区 shows 東京都千代田区 in red. A null prefecture shows only the keyword.
            if(prefecture!=null){
                order = "【住所で検索】住所："+"<font color=#ff0000>"+prefectureKanji.get(Integer.parseInt(prefecture));
            }
            else {
                order = "【住所で検索】住所："+"<font color=#ff0000>";
            }
            order+=keyword+"</font>";
        }
        else if(kind.equals("3")){
            order = "【近くの神社・お寺を検索】";
        }
        else if(kind.equals("4")){
            // A category search uses the category name as the whole header and cannot be saved.
            order = "" + categoryName;
            rootView.findViewById(R.id.saveButton).setVisibility(View.GONE);
        }
        else if(kind.equals("5")){
            order =  "【旧国名で検索】<font color=#ff0000>"+ keyword+"</font>";
        }
        else if(kind.equals("6")){
            order =  "【位置から検索】指定位置から<font color=#ff0000>"+ distance+"km以内</font>";
        }
        else if(kind.equals("8")){
            order = "【全文検索】<font color=#ff0000>"+ keyword +"</font>";
        }
        ((TextView)rootView.findViewById(R.id.searchConditionTextView)).setText(Html.fromHtml(order));

        ((Button)rootView.findViewById(R.id.nextButton)).setOnClickListener(nextSearchListener);
        ((Button)rootView.findViewById(R.id.previousButton)).setOnClickListener(previousSearchListener);

        // The multi-filter form also loses the save button. Of the kinds handled above, only the
        // category search and this form hide it.
        if(kind.equals("00")||kind.equals("")){
            rootView.findViewById(R.id.saveButton).setVisibility(View.GONE);
        }

        // A save passes three gates. With no stored email or hashed password the user gets the
        // login dialog; with the activity's isPremium equal to "0" they get the premium sign-up
        // dialog; only after both checks pass are they asked to confirm.
        rootView.findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences pref = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), 0);
                String email = pref.getString(getText(R.string.email).toString(), "");
                String hashedPassword = pref.getString(getText(R.string.hashedPassword).toString(), "");
                // Both values must be non-empty. The preference defaults of "" make a missing key
                // fail this check the same way as an empty one.
                if (email.length() == 0 || hashedPassword.length() == 0) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("検索条件の保存")
                            .setMessage("検索条件の保存には、プレミアム・Pro会員登録が必要です。\n登録済みの方は「ログイン画面」からログインをお願いします。未設定の方は「基本情報設定」から設定をお願いします。")
                            .setPositiveButton("ログイン画面", new NoLoginListener())
                            .setNeutralButton("基本情報設定", new NoLoginListener())
                            .setNegativeButton("キャンセル", null)
                            .show();
                }
                else{
                    // The premium flag is read from the host activity, so this fragment must be
                    // attached to a TemplateActivity.
                    if(((TemplateActivity)getActivity()).isPremium.equals("0")){
                        new AlertDialog.Builder(getActivity())
                                .setTitle("お気に入り検索保存")
                                .setMessage("この機能は、プレミアム・Pro会員になりますと利用できますので、こちらより登録をお願いいたします。")
                                .setNeutralButton("登録", new JoinPremiumListener())
                                .setNegativeButton("キャンセル", null)
                                .show();
                    }
                    else {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("お気に入り検索保存")
                                .setMessage("検索条件を保存します。よろしいですか？")
                                .setPositiveButton("保存する", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dlg, int sumthin) {
                                        // The request runs on the thread pool. Any failure is
                                        // recorded, and onPostExecute shows the saved message
                                        // only when the save succeeded.
                                        new AsyncTask<Void, Void, Void>() {
                                            // Only failed decides which message onPostExecute
                                            // shows; result keeps the body but nothing reads it.
                                            // failed is written on the pool thread and read on the
                                            // main thread after doInBackground returns.
                                            String result = "";
                                            boolean failed = false;

                                            // Runs on the main thread before the request starts
                                            // and replaces whatever dialog progressDialog held.
                                            @Override
                                            protected void onPreExecute() {
                                                progressDialog = new ProgressDialog(getActivity());
                                                progressDialog.setTitle("通信中");
                                                progressDialog.setMessage("データ保存中・・・");
                                                progressDialog.setIndeterminate(false);
                                                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                                progressDialog.setCancelable(true);
                                                progressDialog.setCanceledOnTouchOutside(false);
                                                progressDialog.show();
                                            }

                                            @Override
                                            protected Void doInBackground(Void... arg0) {
                                                try {
                                                    // The endpoint is built from two string resources
                                                    // plus a fixed path, the same pattern doGet uses for
                                                    // the search.
                                                    String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/insertSavedSearch.htm";

                                                    MultipartBody.Builder bodyBuilder = new MultipartBody.Builder()
                                                            .setType(MultipartBody.FORM);
                                                    // Only jbKind, keyword, prefecture, categoryId,
                                                    // distance, kind and, for two kinds, the coordinates
                                                    // carry this search. The name, filter flags, zoom
                                                    // and text fields are sent as fixed "" or "0"
                                                    // values. A null keyword becomes "" and a null
                                                    // categoryId becomes "0".
                                                    bodyBuilder.addFormDataPart("name", "");
                                                    bodyBuilder.addFormDataPart("jbKind", jbKind);
                                                    if (keyword != null) {
                                                        bodyBuilder.addFormDataPart("keyword", keyword);
                                                    } else {
                                                        bodyBuilder.addFormDataPart("keyword", "");
                                                    }

                                                    bodyBuilder.addFormDataPart("prefecture", prefecture);

                                                    // Coordinates are attached only for the nearby ("3")
                                                    // and distance ("6") kinds. Other kinds omit them
                                                    // even when the fields are nonzero.
                                                    if(kind.equals("3")||kind.equals("6")){
                                                        bodyBuilder.addFormDataPart("longitude", Double.toString(longitude));
                                                        bodyBuilder.addFormDataPart("latitude", Double.toString(latitude));
                                                    }
                                                    if (categoryId != null) {
                                                        bodyBuilder.addFormDataPart("categoryId", categoryId);
                                                    } else {
                                                        bodyBuilder.addFormDataPart("categoryId", "0");
                                                    }
                                                    bodyBuilder.addFormDataPart("distance", Integer.toString(distance));
                                                    bodyBuilder.addFormDataPart("oldCountry", "");
                                                    bodyBuilder.addFormDataPart("zoom", "0");
                                                    bodyBuilder.addFormDataPart("gods", "");
                                                    bodyBuilder.addFormDataPart("jbName", "");
                                                    bodyBuilder.addFormDataPart("visitedFlg", "0");
                                                    bodyBuilder.addFormDataPart("planFlg", "0");
                                                    bodyBuilder.addFormDataPart("unVisitedFlg", "0");
                                                    bodyBuilder.addFormDataPart("favoriteFlg", "0");
                                                    bodyBuilder.addFormDataPart("autographFlg", "0");
                                                    bodyBuilder.addFormDataPart("address", "");
                                                    bodyBuilder.addFormDataPart("flgDel", "0");
                                                    bodyBuilder.addFormDataPart("kind", kind);

                                                    // The login is read again on the pool thread, so
                                                    // getActivity must still return the activity while
                                                    // this runs.
                                                    SharedPreferences pref = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), 0);
                                                    bodyBuilder.addFormDataPart("email", pref.getString(getText(R.string.email).toString(), ""));
                                                    bodyBuilder.addFormDataPart("hashedPassword", pref.getString(getText(R.string.hashedPassword).toString(), ""));

                                                    MultipartBody requestBody = bodyBuilder.build();
                                                    OkHttpClient client = new OkHttpClient();
                                                    Request request = new Request.Builder()
                                                            .header("ClientName", "myojiAndroid")
                                                            .url(url)
                                                            .post(requestBody)
                                                            .build();
                                                    // execute blocks this pool thread until the reply
                                                    // arrives.
                                                    final Response response = client.newCall(request).execute();

                                                    // A non-2xx status becomes an IOException, so it
                                                    // lands in the same catch as network errors and sets
                                                    // failed.
                                                    if (!response.isSuccessful()) {
                                                        throw new IOException("Unexpected code " + response);
                                                    }
                                                    result = response.body().string();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    failed = true;
                                                }
                                                return null;
                                            }

                                            @Override
                                            protected void onPostExecute(Void result) {
                                                try {
                                                    // The dialog is cancelable, so the user may already
                                                    // have closed it. The outer try catches any
                                                    // exception raised while building the result dialog,
                                                    // for example after the fragment has lost its
                                                    // activity.
                                                    if (progressDialog != null && progressDialog.isShowing()) {
                                                        progressDialog.dismiss();
                                                    }
                                                    new AlertDialog.Builder(getActivity())
                                                            .setTitle("おしらせ")
                                                            .setMessage(failed ? "検索条件を保存できませんでした。しばらくお待ちいただき、再度お試しください。" : "お気に入り検索条件を保存しました。「自分の部屋」⇒「お気に入り検索条件」から参照できます。")
                                                            .setNeutralButton("OK", null)
                                                            .show();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                })
                                .setNegativeButton("キャンセル", null)
                                .show();
                    }
                }
            }
        });


        // Opens a dialog for the map colour coding; its OK button only dismisses it. The colours
        // match the marker choice in onMapReady.
        rootView.findViewById(R.id.colorButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(getActivity());
                dialog.setTitle("寺社のマップ色分け");
                dialog.setContentView(R.layout.color_dialog);
                dialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        // MapView needs onCreate with the saved state before use. The map itself is requested
        // later through getMapAsync, either by the handler or by the switch menu item.
        mMapView = (MapView)rootView.findViewById(R.id.mapView);
        mMapView.onCreate(savedInstanceState);


        return rootView;
    }

    /**
     * Resumes the map before calling super, then refreshes the activity's banner. For a
     * super-premium user the banner is hidden; otherwise it is replaced by a freshly loaded one.
     * Any exception is logged and ignored.
     */
    @Override
    public void onResume() {
        if(mMapView!=null){
            mMapView.onResume();
        }
        super.onResume();


        try{
            AdView mAdView = (AdView) getActivity().findViewById(R.id.adView);
            GoshuinApplication gref = (GoshuinApplication)getActivity().getApplication();

            // The flag lives on the application object, so it applies across screens; "1" hides
            // the banner instead of reloading it.
            if(gref.isSuperPremium.equals("1")&&mAdView!=null) {
                mAdView.setVisibility(View.GONE);
            }
            else {
                if(mAdView!=null) {
                    AdRequest adRequest = new AdRequest.Builder()
                            .build();

                    // The old AdView is removed and a new one with the same id is added as the
                    // parent's last child. Keeping the id lets onPause and the next onResume find
                    // it again through findViewById.
                    ViewGroup parent = (ViewGroup)mAdView.getParent();
                    parent.removeView(mAdView);
                    mAdView = new AdView(getActivity());
                    mAdView.setId(R.id.adView);
                    mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                    mAdView.setAdSize(((TemplateActivity) getActivity()).getAdSize());
                    parent.addView(mAdView);

                    mAdView.loadAd(adRequest);
                }
            }

        }
        catch(Exception e){
            e.printStackTrace();
        }



    }

    /**
     * Pauses the map, then rebuilds the banner the same way onResume does. The difference is an
     * ad-network extras bundle that can ask for a collapsible banner.
     */
    @Override
    public void onPause() {
        if (mMapView != null) {
            mMapView.onPause();
        }
        AdView mAdView = (AdView) getActivity().findViewById(R.id.adView);

        GoshuinApplication gref = (GoshuinApplication)getActivity().getApplication();
        if(gref.isSuperPremium.equals("1")&&mAdView!=null) {
            mAdView.setVisibility(View.GONE);
        }
        else {
            if(mAdView!=null) {
                // The formatted date is only compared with the firstBootDate preference. With no
                // stored date the default equals today, so the collapsible option is skipped.
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
                Date date = new Date();
                String todayString = format.format(date);

                SharedPreferences pref = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), 0);
                Bundle bundle = new Bundle();

                GoshuinApplication gref1 = ((GoshuinApplication)getActivity().getApplication());

                // A collapsible bottom banner is requested only when the application enables it,
                // the first boot was on another day, and the shared counter is below its maximum.
                // For example, with the counter at 0 and a maximum of 3, the next three rebuilds
                // request it and the fourth does not.
                if(gref1.showCollapsibleBanner && !pref.getString("firstBootDate",todayString).equals(todayString) && gref1.collapsibleBannerCount<gref1.maxCollapsibleBanner){
                    bundle.putString("collapsible", "bottom");
                }

                // The counter is on the application object, so every screen shares it, and it
                // grows on every rebuild here whether or not the collapsible option was added.
                gref1.collapsibleBannerCount++;


                // When the conditions fail, the bundle is empty and the request is for an ordinary
                // banner.
                AdRequest adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, bundle)
                        .build();

                ViewGroup parent = (ViewGroup)mAdView.getParent();
                parent.removeView(mAdView);
                mAdView = new AdView(getActivity());
                mAdView.setId(R.id.adView);
                mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                mAdView.setAdSize(((TemplateActivity) getActivity()).getAdSize());
                parent.addView(mAdView);

                mAdView.loadAd(adRequest);
            }
        }




        super.onPause();
    }

    /**
     * Forwards the destroy to the map view and drops the map reference taken in onMapReady.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMapView != null) {
            mMapView.onDestroy();
        }

        if(mGoogleMap!=null){
            mGoogleMap = null;
        }
    }

    /**
     * Forwarded so the map view can release memory it holds.
     */
    @Override
    public void onLowMemory() {
        if (mMapView != null) {
            mMapView.onLowMemory();
        }
        super.onLowMemory();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Every start, including a return from a fragment pushed on top of this one, refetches the
     * current page: it shows the loading dialog and runs run() on a new thread.
     */
    @Override
    public void onStart() {
        super.onStart();
        getActivity().getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_tile));

        try {
            // The remaining steps need an attached activity for analytics, the dialog and the
            // resources the fetch reads.
            if(!isAdded()){
                return ;
            }

            FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), this.getClass().getSimpleName(),this.getClass().getSimpleName());

            // The handler dismisses this dialog once the fetch has been handled.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            // スレッド開始
            new Thread(this).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the plain title. The handler replaces it with one that carries the page number once
     * results arrive.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            getActivity().getActionBar().setTitle("検索結果");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing first drops items added by the activity or by earlier fragments, so only this
     * screen's items appear.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_search_result, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Toggles between the map and the list. getMapAsync is requested each time the map is
            // shown, so onMapReady redraws the markers from the current jbList.
            case R.id.menu_switch:
                LinearLayout searchResultLinearLayout = (LinearLayout)getView().findViewById(R.id.searchResultLinearLayout);
                if(mMapView.getVisibility()==View.GONE){
                    mMapView.getMapAsync(this);
                    mMapView.setVisibility(View.VISIBLE);
                    searchResultLinearLayout.setVisibility(View.GONE);
                }
                else {
                    mMapView.setVisibility(View.GONE);
                    searchResultLinearLayout.setVisibility(View.VISIBLE);
                }
                return true;

            // Adding a shrine or temple needs a stored login, checked the same way as the save
            // button.
            case R.id.menu_add:
                SharedPreferences pref = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), 0);
                String email = pref.getString(getText(R.string.email).toString(), "");
                String hashedPassword = pref.getString(getText(R.string.hashedPassword).toString(), "");
                if (email.length() == 0 || hashedPassword.length() == 0) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("神社・お寺情報の新規追加")
                            .setMessage("神社・お寺情報の新規追加には、基本情報設定が必要です。\n設定済みの方は「ログイン画面」からログインをお願いします。未設定の方は「基本情報設定」から設定をお願いします。")
                            .setPositiveButton("ログイン画面", new NoLoginListener())
                            .setNeutralButton("基本情報設定", new NoLoginListener())
                            .setNegativeButton("キャンセル", null)
                            .show();
                }
                else {
                    // After the explanation dialog, the positive button opens JbEditFragment with
                    // jbKind "1" and the neutral button opens it with jbKind "2". Each is pushed
                    // on the back stack, so back returns here and onStart refetches.
                    new AlertDialog.Builder(getActivity())
                            .setTitle("神社・お寺情報の新規追加")
                            .setMessage("本アプリに収録されていない神社・お寺の情報を追加できます(参拝記録、御朱印はこちらではありません)。神社・お寺を検索し地図や住所からも見つけられない場合のみ、こちらから登録ください。\n一度入力した情報は削除できません。間違った情報を入れてしまいますと、多くのユーザーが混乱してしまいますので、正しい情報のみを入力ください。\nなお、投稿内容は当会にて精査させて頂き、編集・削除させていただくこともございます。\nまた、お寄せいただいた情報が公開されるまで時間がかかる場合があります。")
                            .setPositiveButton("神社新規追加", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dlg, int sumthin) {
                                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("jbKind", "1");
                                    JbEditFragment jbEditFragment = new JbEditFragment();
                                    jbEditFragment.setArguments(bundle);
                                    transaction.replace(R.id.fragment, jbEditFragment, jbEditFragment.getClass().getSimpleName());
                                    transaction.addToBackStack(null);
                                    transaction.commit();
                                }
                            })
                            .setNeutralButton("お寺新規追加", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dlg, int sumthin) {
                                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("jbKind", "2");
                                    JbEditFragment jbEditFragment = new JbEditFragment();
                                    jbEditFragment.setArguments(bundle);
                                    transaction.replace(R.id.fragment, jbEditFragment, jbEditFragment.getClass().getSimpleName());
                                    transaction.addToBackStack(null);
                                    transaction.commit();
                                }
                            })
                            .setNegativeButton("キャンセル", null)
                            .show();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Only the neutral button, labelled 登録 in the non-premium save dialog, opens
     * JoinPremiumFragment; any other button does nothing.
     */
    public class JoinPremiumListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_NEUTRAL:
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    JoinPremiumFragment nextFrag = new JoinPremiumFragment();
                    transaction.replace(R.id.fragment, nextFrag, nextFrag.getClass().getSimpleName());
                    transaction.addToBackStack(null);
                    transaction.commit();
                    break;
            }
        }
    }

    /**
     * Shared by the save and add dialogs. The neutral button (基本情報設定) opens
     * UserRegistSelectFragment and the positive button (ログイン画面) opens PreferenceFragment; the
     * negative button has no listener of its own here.
     */
    public class NoLoginListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The transaction is begun for any button but committed only in the two handled cases.
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            switch (which) {
                case DialogInterface.BUTTON_NEUTRAL:
                    UserRegistSelectFragment tutorialFragment = new UserRegistSelectFragment();
                    transaction.replace(R.id.fragment, tutorialFragment, "UserRegistSelectFragment");
                    transaction.addToBackStack(null);
                    transaction.commit();
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    PreferenceFragment lf = new PreferenceFragment();
                    transaction.replace(R.id.fragment, lf, "PreferenceFragment");
                    transaction.addToBackStack(null);
                    transaction.commit();
                    break;
            }
        }
    }



    /**
     * Body of every fetch thread. It fetches and parses off the main thread, then hands over to
     * the handler, which touches the views. jbList is replaced only when the reply is usable.
     */
    @Override
    public void run() {

        responseText = doGet();
        if(responseText!=null && responseText.length() !=0 && !responseText.equals("fail")){
            this.jbList = parseJSON(responseText);
        }
        // The message is sent even after a failed fetch, so the handler also runs then and shows
        // the not-found dialog.
        handler.sendEmptyMessage(0);
    }

    /**
     * A Handler built with no arguments binds to the looper of the thread that constructs the
     * fragment, so handleMessage runs there rather than on the worker thread that calls
     * sendEmptyMessage.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            try{
                // Mirrors the check in run, so this branch uses the jbList that run has just
                // parsed from this reply.
                if (responseText != null && responseText.length() != 0 && !responseText.equals("fail")) {
                    // rowCounts is the server's total across all pages; it is 0 when the field is
                    // missing.
                    int rowCounts = parseJSONRowCounts(responseText);
                    // 検索結果を表示
                    final LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // The screen density turns dp sizes into pixels for the thumbnails below.
                    WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                    DisplayMetrics metrics = new DisplayMetrics();
                    wm.getDefaultDisplay().getMetrics(metrics);
                    float density = metrics.density;
                    LinearLayout layout = (LinearLayout) getView().findViewById(R.id.linearLayout);
                    // Old rows are removed first, so a page change replaces the list instead of
                    // adding to it.
                    layout.removeAllViews();

                    for (int i = 0; i < jbList.size(); i++) {
                        View view = inflater.inflate(R.layout.search_result_list, null);
                        final Map<String, Object> set = jbList.get(i);

                        TextView nameTextView = (TextView) view.findViewById(R.id.nameTextView);
                        TextView addressTextView = (TextView) view.findViewById(R.id.addressTextView);
                        ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
                        nameTextView.setText(set.get("jbName").toString());
                        String distanceText = "";
                        // Only nearby searches have a distance, because parseJSON stores it only
                        // for kind "3". A distance of 1.23456 is shown as 現在地から1.23km.
                        if (kind.equals("3")) {
                            Double distanceDouble = Double.parseDouble(set.get("distance").toString());
                            String metorOrKm = "km";
                            distanceText = "\n現在地から" + String.format("%.2f", distanceDouble) + metorOrKm;
                        }
                        // The address line is the prefecture name followed by the address, so
                        // prefecture "13" with address 千代田区1-1 reads 東京都千代田区1-1.
                        addressTextView.setText(prefectureKanji.get(Integer.parseInt(set.get("prefecture").toString())) + set.get("address").toString() + distanceText);

                        ImageView jbImageView = (ImageView) view.findViewById(R.id.jbImageView);

                        // jbKind "1" gets the shrine icon and any other value gets the temple
                        // icon.
                        if (set.get("jbKind").equals("1")) {
                            jbImageView.setImageResource(R.drawable.search_result_jinja);
                        } else {
                            jbImageView.setImageResource(R.drawable.search_result_otera);
                        }
                        // The picture file name is appended to the server's upload path.
                        // Exceptions raised while building the image request are swallowed, so the
                        // row is still added without a picture.
                        try {
                            if (set.get("jbPicture") != null && set.get("jbPicture").toString().length() != 0) {
                                RequestCreator picasso = Picasso.get()
                                        .load(getText(R.string.https).toString() + getText(R.string.serverUrl) + "/uploadImages/" + set.get("jbPicture").toString());
                                // A 60dp thumbnail: at density 2.0 Picasso resizes to fit 120 by
                                // 120 pixels, and centerInside keeps the aspect ratio within that
                                // box.
                                picasso.resize((int)(60 * density),(int)(60 * density)).centerInside().into(imageView);

                            } else {
                                imageView.setImageResource(R.drawable.no_photo_jinja);
                            }
                        } catch (Exception e) {
                        }
                        // position is captured for each row, so the listener looks up this row's
                        // jbId in jbList when the row is clicked.
                        final int position = i;
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opens the detail screen for that id on the back stack, so back
                                // returns to this result page.
                                int jbId = Integer.parseInt(jbList.get(position).get("jbId").toString());

                                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                Bundle bundle = new Bundle();
                                bundle.putInt("jbId", jbId);
                                DetailFragment detailFragment = new DetailFragment();
                                detailFragment.setArguments(bundle);
                                transaction.replace(R.id.fragment, detailFragment, detailFragment.getClass().getSimpleName());
                                transaction.addToBackStack(null);
                                transaction.commit();
                            }
                        });

                        layout.addView(view);
                    }

                    Button previousButton = (Button) getView().findViewById(R.id.previousButton);
                    Button nextButton = (Button) getView().findViewById(R.id.nextButton);

                    // The previous button is enabled on every page after the first.
                    if (!page.equals("1")) {
                        previousButton.setEnabled(true);
                    }
                    else {
                        previousButton.setEnabled(false);
                    }
                    // A full page of exactly 500 rows enables the next button. With fewer rows, or
                    // for a nearby search, it is disabled.
                    if (jbList.size() == 500&&!kind.equals("3")) {
                        nextButton.setEnabled(true);
                    }
                    else {
                        nextButton.setEnabled(false);
                    }


                    // The header is rebuilt here so the row range can be appended to it.
                    String searchConditionString = "";

                    if (kind.equals("0")){
                        searchConditionString += "【名称で検索】名称："+"<font color=#ff0000>"+ keyword +"</font>";
                    }
                    else if (kind.equals("1")){
                        searchConditionString += "【祭神・本尊で検索】名称："+"<font color=#ff0000>"+ keyword +"</font>";
                    }
                    else if (kind.equals("2")){
                        searchConditionString += "【住所で検索】住所："+"<font color=#ff0000>";
                        if(prefecture!=null){
                            searchConditionString += prefectureKanji.get(Integer.parseInt(prefecture));
                        }
                        searchConditionString +=keyword+"</font>";
                    }
                    else if (kind.equals("3")){
                        searchConditionString = "【近くの神社・お寺を検索】";
                    }
                    else if (kind.equals("4")){
                        searchConditionString = "" + categoryName;
                    }
                    else if(kind.equals("5")){
                        searchConditionString =  "【旧国名で検索】<font color=#ff0000>"+ keyword+"</font>";
                    }
                    else if(kind.equals("6")){
                        searchConditionString =  "【位置から検索】指定位置から<font color=#ff0000>"+ distance+"km以内</font>";
                    }
                    else if(kind.equals("8")){
                        searchConditionString = "【全文検索】<font color=#ff0000>"+ keyword +"</font>";
                    }

                    // A total of 0, including a reply without rowCounts, leaves out the range
                    // line.
                    if(rowCounts!=0){
                        searchConditionString +="<br>"+rowCounts+"件中"+(((Integer.parseInt(page) - 1) * 500) + 1)+"\u301c"+(((Integer.parseInt(page) - 1) * 500) + jbList.size())+"件目";
                    }

                    TextView searchConditionTextView = (TextView) getView().findViewById(R.id.searchConditionTextView);
                    searchConditionTextView.setText(Html.fromHtml(searchConditionString));

                    //タイトルを変更する。
                    getActivity().getActionBar().setTitle("検索結果(" + page + "ページ)");

                    // The markers are refreshed after each fetch, even while the list is showing,
                    // so switching to the map shows the current page.
                    mMapView.getMapAsync(SearchResultFragment.this);

                } else {

                    // The check keeps the dialog from being built once the fragment no longer has
                    // an activity.
                    if (getActivity() != null) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("神社・お寺検索")
                                .setMessage("この条件では見つかりませんでした。")
                                .setNeutralButton("OK", null)
                                .show();
                    }
                }

                // The loading dialog is dismissed after both the found and the not-found outcome.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            catch(Exception e){
                // An exception while building rows or the header ends up here, for example a
                // prefecture code outside the table or a missing map key, and the user gets the
                // retry message.
                e.printStackTrace();
                //更新失敗PopUp
                if (getActivity() != null) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("神社・お寺検索")
                            .setMessage("データが取得できませんでした。しばらくお待ちいただき、再度お試しください。")
                            .setNeutralButton("OK", null)
                            .show();
                }
            }

        }
    };

    /**
     * Builds the POST body from the search kind, the saved login and the filter flags, and returns
     * the raw body; any exception, including a non-2xx status from getInputStream, yields null,
     * which the caller treats as "not found".
     */
    public String doGet() {
        // The trailing ? is kept in the URL, but the parameters travel in the request body.
        String url = getText(R.string.https).toString() + getText(R.string.serverUrl) + "/mapp/searchResultJSON.htm?";
        try {

            // Parameters are added in a fixed order: the login, page, the kind-specific criteria,
            // coordinates and distance, then prefecture, jbKind, kind and the toggle flags.
            List<NameValuePair> params = new ArrayList<NameValuePair>();

            SharedPreferences pref = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), 0);

            // A stored preference of true turns the field on for this fetch and for later ones. A
            // false preference does not turn it off.
            if(recordToggleButton==false&&pref.getBoolean("recordToggleButton",false)==true){
                recordToggleButton  = pref.getBoolean("recordToggleButton",false);
            }

            // The login is sent only when both the email and the hashed password are stored;
            // otherwise both are left out.
            if (pref.getString(getText(R.string.email).toString(), "").length() != 0 && pref.getString(getText(R.string.hashedPassword).toString(), "").length() != 0) {
                params.add(new BasicNameValuePair("email", pref.getString(getText(R.string.email).toString(), "")));
                params.add(new BasicNameValuePair("hashedPassword", pref.getString(getText(R.string.hashedPassword).toString(), "")));

            }

            // The page string is sent as it is, so the next and previous listeners must set it
            // before the thread starts.
            params.add(new BasicNameValuePair("page", page));

            // Name and full-text searches both send the keyword as name, and the server tells them
            // apart by the kind parameter added below. A nearby search ("3") adds nothing here and
            // relies on the coordinates.
            if(kind.equals("0")||kind.equals("8")){
                params.add(new BasicNameValuePair("name", keyword));
            }
            else if(kind.equals("1")){
                params.add(new BasicNameValuePair("gods", keyword));
            }
            else if(kind.equals("2")){
                params.add(new BasicNameValuePair("address", keyword));
            }
            else if(kind.equals("3")){

            }
            else if(kind.equals("4")){
                params.add(new BasicNameValuePair("categoryId", categoryId));
            }
            else if(kind.equals("5")){
                params.add(new BasicNameValuePair("oldCountryName", keyword));
            }
            else if(kind.equals("00")||kind.equals("")){
                // The multi-filter form sends every filter field, including ones never set by the
                // arguments, which are still null.
                params.add(new BasicNameValuePair("gods", gods));
                params.add(new BasicNameValuePair("jbName", jbName));
                params.add(new BasicNameValuePair("oldCountry", oldCountry));
                params.add(new BasicNameValuePair("visitedFlg", visitedFlg));
                params.add(new BasicNameValuePair("planFlg", planFlg));
                params.add(new BasicNameValuePair("unVisitedFlg", unVisitedFlg));
                params.add(new BasicNameValuePair("autographFlg", autographFlg));
                params.add(new BasicNameValuePair("favoriteFlg", favoriteFlg));
                params.add(new BasicNameValuePair("address", address));
                params.add(new BasicNameValuePair("categoryId", categoryId));

            }

            // Coordinates and distance are added for any kind when they are nonzero, because a
            // zero value counts as unset.
            if(longitude!=0){
                params.add(new BasicNameValuePair("longitude", Double.toString(longitude)));
            }
            if(latitude!=0){
                params.add(new BasicNameValuePair("latitude", Double.toString(latitude)));
            }
            if(distance!=0){
                params.add(new BasicNameValuePair("distance", Integer.toString(distance)));
            }

            params.add(new BasicNameValuePair("prefecture", prefecture));
            params.add(new BasicNameValuePair("jbKind", jbKind));


            params.add(new BasicNameValuePair("kind", kind));

            if(recordToggleButton==true) {
                params.add(new BasicNameValuePair("showRecord", "true"));
            }
            if(autographExistToggleButton==true) {
                params.add(new BasicNameValuePair("autographExistFlg", "1"));
            }

            if(mainJbToggleButton==true) {
                params.add(new BasicNameValuePair("isMain", "1"));
            }


            // The values are URL-encoded as UTF-8 and sent as the body of a POST, which keeps the
            // login out of the URL.
            String paramString = URLEncodedUtils.format(params, "UTF-8");

            HttpURLConnection connection = (HttpURLConnection) new URL(url)
                    .openConnection();

            connection.setRequestProperty("ClientName", "myojiAndroid");
            // setDoOutput makes HttpURLConnection send a POST, and writing to the output stream
            // opens the connection.
            connection.setDoOutput(true);
            connection.getOutputStream().write(paramString.getBytes("UTF-8"));

            // The reader uses the platform default charset, which is UTF-8 on Android.
            final InputStream in = connection.getInputStream();
            InputStreamReader bufReader = new InputStreamReader(in);
            final StringBuilder builder = new StringBuilder();
            char[] buf = new char[1024];
            int n;

            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = bufReader.read(buf)) >= 0) {
                builder.append(buf, 0, n);
            }

            return builder.toString();
        } catch (final Exception e) {
            // Returning null makes run skip parsing, and the handler then shows the not-found
            // dialog.
            return null;
        }
    }

    //次のページを検索(ボタンアクションリスナー)
    View.OnClickListener nextSearchListener = new View.OnClickListener() {

        // The page is advanced before the thread starts, because doGet reads it. The scroll view
        // is reset to the top, so the new page starts from its first row.
        @Override
        public void onClick(View v) {

            page = Integer.toString(Integer.parseInt(page) + 1);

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
            // スレッド開始
            new Thread(SearchResultFragment.this).start();

        }
    };

    //前のページを検索(ボタンアクションリスナー)
    View.OnClickListener previousSearchListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The page is moved back by one before the fetch. The handler disables this button on
            // page 1.
            page = Integer.toString(Integer.parseInt(page) - 1);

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
            // スレッド開始
            new Thread(SearchResultFragment.this).start();

        }
    };

    private String[] strings={"名称で検索","祭神・本尊で検索","住所検索","駅名検索","全文検索"};

    /**
     * Reads the list array into maps. jbId, jbKind, prefecture, jbName, jbNameKana, address,
     * longitude, latitude and jbPicture are required; a missing one stops parsing, and the method
     * returns the rows read before it. The three status fields default to "0" when absent.
     */
    public List<Map<String, Object>> parseJSON(String result) {
        List<Map<String, Object>> set = new ArrayList<Map<String, Object>>();
        JSONObject jsonObject;
        JSONArray jsonArray;

        try {
            jsonObject = new JSONObject(result);
            // A reply without a list array gives an empty result, so the page shows no rows.
            jsonArray = jsonObject.getJSONArray("list");

            for (int i = 0; i < jsonArray.length(); i++) {
                Map<String, Object> datas = new HashMap<String, Object>();

                datas.put("jbId",jsonArray.getJSONObject(i).getInt("jbId"));
                datas.put("jbKind", jsonArray.getJSONObject(i).getString("jbKind"));
                datas.put("prefecture", jsonArray.getJSONObject(i).getString("prefecture"));
                datas.put("jbName", jsonArray.getJSONObject(i).getString("jbName"));
                datas.put("jbNameKana", jsonArray.getJSONObject(i).getString("jbNameKana"));
                datas.put("address", jsonArray.getJSONObject(i).getString("address"));
                datas.put("longitude", jsonArray.getJSONObject(i).getDouble("longitude"));
                datas.put("latitude", jsonArray.getJSONObject(i).getDouble("latitude"));
                datas.put("jbPicture", jsonArray.getJSONObject(i).getString("jbPicture"));

                // The distance is read only for nearby searches, matching the handler, which shows
                // it only for kind "3".
                if (kind.equals("3")) {
                    datas.put("distance", jsonArray.getJSONObject(i).getDouble("distance"));
                }
                if(jsonArray.getJSONObject(i).has("worshipStatus")){
                    datas.put("worshipStatus", jsonArray.getJSONObject(i).getString("worshipStatus"));
                }
                else{
                    datas.put("worshipStatus", "0");
                }
                if(jsonArray.getJSONObject(i).has("autographStatus")){
                    datas.put("autographStatus", jsonArray.getJSONObject(i).getString("autographStatus"));
                }
                else{
                    datas.put("autographStatus", "0");
                }
                if(jsonArray.getJSONObject(i).has("worshipPlanStatus")){
                    datas.put("worshipPlanStatus", jsonArray.getJSONObject(i).getString("worshipPlanStatus"));
                }
                else{
                    datas.put("worshipPlanStatus", "0");
                }

                set.add(datas);

            }

        } catch (JSONException ex) {
        }
        return set;
    }

    /**
     * Parses the reply a second time just to read the total. Malformed JSON or a missing rowCounts
     * gives 0, which hides the range line in the header.
     */
    public int parseJSONRowCounts(String result) {
        int rowCounts = 0;
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(result);
            rowCounts = jsonObject.getInt("rowCounts");
        } catch (JSONException ex) {
        }
        return rowCounts;
    }

    /**
     * Redraws the map from jbList. It clears the old markers and starts from a default view, adds
     * one coloured marker for each row with a position, then moves the camera to fit the markers
     * or to the searched point.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        // onMapReady runs again on each getMapAsync, so the reference is refreshed every time.
        mGoogleMap = googleMap;

        // Map の準備ができました。
        MapsInitializer.initialize(getActivity());

        // Removes the markers drawn by an earlier call before this page's markers are added.
        mGoogleMap.clear();

        //東京周辺の緯度経度
        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(35.68, 139.76), 8));

        // Only an INVISIBLE map is made visible. A GONE map stays hidden, so list mode is kept.
        if(mMapView!=null&&mMapView.getVisibility()==View.INVISIBLE) {
            mMapView.setVisibility(View.VISIBLE);
        }

        UiSettings settings = mGoogleMap.getUiSettings();

        // マップのズームコントロールを有効化
        settings.setZoomControlsEnabled(true);
        // マップのツールバーを有効化
        settings.setMapToolbarEnabled(true);

        // 位置情報の許可がある場合のみ現在地を表示
        if (PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mGoogleMap.setMyLocationEnabled(true);
        }
        // Collects the marker positions for the fit-to-markers camera move further below.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        double minLatitude,maxLatitude,centerLatitude;
        double minLongitude,maxLongitude,centerLongitude;

        // The extremes start inverted so the first valid point sets both the minimum and the
        // maximum. A single point at 35.0, 135.0 gives min = max = 35.0 and 135.0, and the centre
        // is that point.
        minLatitude = 90.000000;
        maxLatitude = -90.000000;
        minLongitude = 180.000000;
        maxLongitude = -180.000000;


        if (jbList != null) {
            for (Map<String, Object> map : jbList) {
                double lat = Double.parseDouble(map.get("latitude").toString());
                double lon = Double.parseDouble(map.get("longitude").toString());

                // A row with a zero latitude or longitude gets no marker and does not affect the
                // bounds.
                if (lat != 0 && lon != 0) {

                    if(minLatitude>lat){
                        minLatitude = lat;
                    }
                    if(maxLatitude<lat){
                        maxLatitude = lat;
                    }
                    if(minLongitude>lon){
                        minLongitude = lon;
                    }
                    if(maxLongitude<lon){
                        maxLongitude = lon;
                    }

                    MarkerOptions options = new MarkerOptions();
                    options.position(new LatLng(lat, lon));
                    options.title(map.get("jbName").toString());
                    // The snippet uses the same prefecture name plus address text as the list
                    // rows.
                    options.snippet(prefectureKanji.get(Integer.parseInt(map.get("prefecture").toString())) + map.get("address").toString());

                    // Colour priority is worshipped with an autograph (green), then worshipped
                    // (blue), then autograph (pink), then planned (yellow), otherwise plain. A row
                    // with worshipStatus "1", autographStatus "0" and worshipPlanStatus "1" is
                    // blue, because the earlier test wins.
                    if (map.get("jbKind").equals("1")) {
                        if (map.get("worshipStatus") != null && map.get("worshipStatus").toString().equals("1") && map.get("autographStatus") != null && map.get("autographStatus").toString().equals("1")) {
                            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_jinja_green));
                        }
                        else if (map.get("worshipStatus") != null && map.get("worshipStatus").toString().equals("1")) {
                            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_jinja_blue));
                        }
                        else if (map.get("autographStatus")!=null && map.get("autographStatus").toString().equals("1")) {
                            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_jinja_pink));
                        }
                        else if (map.get("worshipPlanStatus")!=null && map.get("worshipPlanStatus").toString().equals("1")) {
                            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_jinja_yellow));
                        }
                        else{
                            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_jinja));
                        }
                    }
                    else {
                        if (map.get("worshipStatus") != null && map.get("worshipStatus").toString().equals("1") && map.get("autographStatus") != null && map.get("autographStatus").toString().equals("1")) {
                            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_otera_green));
                        }
                        else if (map.get("worshipStatus") != null && map.get("worshipStatus").toString().equals("1")) {
                            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_otera_blue));
                        }
                        else if (map.get("autographStatus")!=null && map.get("autographStatus").toString().equals("1")) {
                            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_otera_pink));
                        }
                        else if (map.get("worshipPlanStatus")!=null && map.get("worshipPlanStatus").toString().equals("1")) {
                            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_otera_yellow));
                        }
                        else{
                            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_otera));
                        }
                    }

                    // The jbId is stored as the marker tag, so the info-window listener can open
                    // the matching detail without searching jbList.
                    mGoogleMap.addMarker(options).setTag(map.get("jbId").toString());

                    builder.include(options.getPosition());
                }
            }


            // インフォウィンドウがクリックされた時の処理
            mGoogleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                public void onInfoWindowClick(Marker marker) {

                    // The tag is the jbId string set when the marker was added, and parseInt turns
                    // it back into the int DetailFragment expects.
                    String jbId = marker.getTag().toString();
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    Bundle bundle = new Bundle();
                    bundle.putInt("jbId", Integer.parseInt(jbId));
                    DetailFragment detailFragment = new DetailFragment();
                    detailFragment.setArguments(bundle);
                    transaction.replace(R.id.fragment, detailFragment, detailFragment.getClass().getSimpleName());
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            });
        }

        // The centre is the midpoint of the extremes. It is used only when jbList has exactly one
        // row, and then it is that row's position if the row has one.
        centerLatitude = (minLatitude+maxLatitude)/2;
        centerLongitude = (minLongitude+maxLongitude)/2;

        if(jbList != null){
            if(jbList.size()==1){
                mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(centerLatitude,centerLongitude),8));
            }
        }

        //位置系で座標がある場合以外は全ピンが収まるように表示する
        if((!kind.equals("3")&&!kind.equals("00")&&!kind.equals(""))||((kind.equals("00")||kind.equals(""))&&latitude==0)||longitude==0)
        {
            // This branch is reached when the kind is neither nearby nor multi-filter, when a
            // multi-filter search has no latitude, or when longitude is 0. For example, kind "0"
            // fits the markers, kind "3" at 35.6, 139.7 skips this branch and zooms to 13, and
            // kind "3" with longitude 0 fits the markers instead. The fit waits for the map to
            // load because bounds need the view's size.
            mGoogleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    try {
                        // A one-row list is already centred above, so no bounds move is made for
                        // it.
                        if(jbList == null || jbList.size()==1){
                            //1件だけの時は、単一バウンドは作成できないのでセンター地点から表示（既に上で表示済み）
                            return;
                        }

                        // build throws when no marker position was included, for example when
                        // every row lacks coordinates. The catch logs that, and the camera stays
                        // where it was.
                        LatLngBounds bounds = builder.build();
                        int padding = 30; // offset from edges of the map in dp
                        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                        DisplayMetrics metrics = new DisplayMetrics();
                        wm.getDefaultDisplay().getMetrics(metrics);
                        float density = metrics.density;
                        // With 30dp of padding at density 3.0, the markers are kept 90 pixels
                        // inside each edge of the map.
                        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, (int) (padding * density));

                        mGoogleMap.moveCamera(cu);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        else{
            // A multi-filter search restores its own passed zoom, for example 15 at the given
            // point. A nearby or multi-filter search without a zoom uses 13.
            if((kind.equals("00")||kind.equals(""))&&zoom!=0){
                mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom));
            }
            else {
                mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 13));
            }
        }
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

}
