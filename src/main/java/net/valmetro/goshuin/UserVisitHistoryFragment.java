/*
 * Shows one user's shrine visit records, fetched from the server 50 to a page, either as a
 * scrolling list of rows or as markers on a Google map. Each fetch runs on a plain background
 * thread through run(), which stores the raw response and the parsed list in fields. It then posts
 * to a Handler that rebuilds the rows, the pager buttons, the count label and the title on the
 * handler's thread. onStart and the next and previous buttons each show a progress dialog and
 * start that thread, while the menu toggle and each finished fetch call getMapAsync so onMapReady
 * redraws markers from the same shared list. Likes and photo-view access counts are posted
 * separately with OkHttp on AsyncTasks.
 */
package net.valmetro.goshuin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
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
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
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

import net.myoji_yurai.util.string.StringUtil;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Runnable so the fragment itself is the body of the fetch thread, and
 * OnMapReadyCallback so getMapAsync can hand the ready map back to onMapReady.
 */
public class UserVisitHistoryFragment extends Fragment implements Runnable,OnMapReadyCallback{
    /**
     * Argument keys; onSaveInstanceState reuses the same keys for the saved state.
     */
    private static final String ARG_PARAM1 = "userId";
    private static final String ARG_PARAM2 = "nickname";
    /**
     * A userId of 0 counts as unset: onSaveInstanceState skips it, and doGet still sends it as
     * "0".
     */
    int userId;
    String nickname;
    /**
     * Current page number kept as a string; the pager listeners parse it, add or subtract one and
     * convert it back, and the handler derives row ranges from it at 50 rows per page.
     */
    String page="1";
    /**
     * Raw body of the last fetch, written on the background thread in run and read afterwards by
     * the handler; null means the request failed.
     */
    String responseText;
    /**
     * Parsed rows of the current page, each a map with the keys set in parseJSON; onMapReady also
     * reads it for markers, and row clicks read it at click time.
     */
    List<Map<String,Object>> visitList;
    /**
     * Indexed by the numeric prefecture code from the server: index 0 and the last index, 48, are
     * empty strings and 1 to 47 hold the prefecture names, so code 13 prefixes an address with 東京都
     * and a code above 48 throws.
     */
    List<String> prefectureKanji = Arrays.asList("","北海道","青森県","岩手県","宮城県","秋田県","山形県","福島県",
            "茨城県","栃木県","群馬県","埼玉県","千葉県","東京都","神奈川県","新潟県","富山県","石川県","福井県",
            "山梨県","長野県","岐阜県","静岡県","愛知県","三重県","滋賀県","京都府","大阪府","兵庫県",
            "奈良県","和歌山県","鳥取県","島根県","岡山県","広島県","山口県","徳島県","香川県","愛媛県","高知県",
            "福岡県","佐賀県","長崎県","熊本県","大分県","宮崎県","鹿児島県","沖縄県","");
    /**
     * Replaced on each onMapReady callback.
     */
    private GoogleMap mGoogleMap;
    /**
     * A MapView must be forwarded the fragment lifecycle calls, which onCreateView, onResume,
     * onPause, onLowMemory and onDestroy do.
     */
    private MapView mMapView;
    private OnFragmentInteractionListener mListener;
    /**
     * Replaced by each fetch that starts; the handler dismisses whichever dialog is current.
     */
    private ProgressDialog progressDialog;
    public UserVisitHistoryFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments userId stays 0 and nickname stays null, and the title concatenation
        // then shows the text null.
        if (getArguments() != null) {
            userId = getArguments().getInt(ARG_PARAM1);
            nickname = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only set values are written, so a zero userId or a null nickname leaves its key absent.
        if(this.userId!=0){
            outState.putInt(ARG_PARAM1, this.userId);// keyとvalueのセットで保存します。
        }
        if(this.nickname!=null){
            outState.putString(ARG_PARAM2, this.nickname);// keyとvalueのセットで保存します。
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Needed for onCreateOptionsMenu to be called, which supplies the list/map switch item.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.user_visit_history, container, false);

        // The pager listeners are fields initialised with the fragment, so they already exist when
        // the view is inflated.
        Button nextButton = (Button)view.findViewById(R.id.nextButton);
        nextButton.setOnClickListener(nextSearchListener);
        Button previousButton = (Button)view.findViewById(R.id.previousButton);
        previousButton.setOnClickListener(previousSearchListener);

        mMapView = (MapView) view.findViewById(R.id.mapView);
        // The MapView must receive onCreate with the saved state before any getMapAsync call.
        mMapView.onCreate(savedInstanceState);
        return view;
    }

    @Override
    public void onResume() {
        // mMapView is null until onCreateView runs, hence the null check in each forwarded
        // lifecycle call.
        if (mMapView != null) {
            mMapView.onResume();
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMapView != null) {
            mMapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        if (mMapView != null) {
            mMapView.onLowMemory();
        }
        super.onLowMemory();
    }

    @Override
    public void onPause() {
        if (mMapView != null) {
            mMapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart(){
        super.onStart();
        getActivity().getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_tile));
        try {
            // Returns without fetching when the fragment is not attached to an activity.
            if (!isAdded()){
                return;
            }
            //Analytics
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.getActivity());
            mFirebaseAnalytics.setCurrentScreen(this.getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());

            // Each start, including a return from another fragment, reloads the current page
            // behind a fresh progress dialog; cancelling the dialog does not stop the thread.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            // The fragment is the Runnable, so this thread runs run() below.
            new Thread(this).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Initial title; the handler later appends the page number after each fetch.
            getActivity().getActionBar().setTitle(nickname + "さん参拝記録");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items added by the hosting activity, so only the switch item shows.
        menu.clear();
        inflater.inflate(R.menu.menu_view_switch, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Toggles between the list and the map; switching to the map requests the map again so
        // markers are rebuilt from the current visitList.
        if (item.getItemId() == R.id.menu_switch) {
            ScrollView scrollView = (ScrollView)getView().findViewById(R.id.scrollView);
            if(scrollView.getVisibility()== View.VISIBLE){
                mMapView.getMapAsync(this);
                scrollView.setVisibility(View.GONE);
                mMapView.setVisibility(View.VISIBLE);
            }else{
                scrollView.setVisibility(View.VISIBLE);
                mMapView.setVisibility(View.GONE);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void run() {
        // Runs on the background thread: network and parsing happen here, and all view work
        // happens only in the handler.
        responseText = doGet();
        // A null, empty or literal fail response leaves visitList holding the previous page; the
        // handler checks the same condition and shows an empty list in that case.
        if(responseText != null && responseText.length() != 0 && !responseText.equals("fail")) {
            this.visitList = parseJSON(responseText);
        }
        // Signals the handler whether or not the response was usable, so it can dismiss the
        // progress dialog.
        handler.sendEmptyMessage(0);
    }
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the fragment; that is how the result of run reaches the thread allowed to touch
     * views.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                if (responseText != null && responseText.length() != 0 && !responseText.equals("fail")) {
                    // rowCounts is the total across all pages and is used only for the range
                    // label.
                    int rowCounts = parseJSONRowCounts(responseText);
                    LayoutInflater layoutInflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                    // The density turns the dp sizes below into pixels.
                    WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
                    DisplayMetrics metrics = new DisplayMetrics();
                    wm.getDefaultDisplay().getMetrics(metrics);
                    float density = metrics.density;

                    // Rows go into the LinearLayout inside the ScrollView that the menu toggle
                    // shows and hides; rows from the previous page are removed first.
                    LinearLayout scrollLinearLayout = (LinearLayout)getView().findViewById(R.id.linearLayout);
                    scrollLinearLayout.removeAllViews();
                    for (int i = 0;i < visitList.size();i ++) {
                        // One row is inflated per visit, and each row reads its map by the keys
                        // parseJSON stores.
                        View view = layoutInflater.inflate(R.layout.visit_history_list,null);
                        Map<String, Object> map = visitList.get(i);
                        //Viewの取得
                        TextView nameTextView = (TextView)view.findViewById(R.id.nameTextView);
                        TextView addressTextView = (TextView)view.findViewById(R.id.addressTextView);
                        TextView dateTextView = (TextView)view.findViewById(R.id.dateTextView);
                        // Name, address and counts come straight from the map; the address prefix
                        // indexes prefectureKanji by the prefecture code, so a code that is not a
                        // number or lies outside 0 to 48 throws into the outer catch.
                        ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
                        //神社名の表示
                        nameTextView.setText(map.get("jbName").toString());
                        //住所の表示
                        addressTextView.setText(prefectureKanji.get(Integer.parseInt(map.get("prefecture").toString())) +
                                map.get("address").toString());
                        TextView likeCountTextView = (TextView)view.findViewById(R.id.likeCountTextView);
                        // likeCount is an Integer from parseJSON; the like callback later reads
                        // this text back to adjust it.
                        likeCountTextView.setText(map.get("likeCount").toString());
                        TextView accessCountTextView = (TextView)view.findViewById(R.id.accessCountTextView);
                        accessCountTextView.setText(map.get("accessCount").toString());
                        //「いいね」の表示
                        ImageButton imageButton = (ImageButton)view.findViewById(R.id.likeButton);
                        imageButton.setVisibility(View.VISIBLE);

                        // liked is the string stored by parseJSON; only "1" shows the selected
                        // icon, and any other value keeps the layout's default.
                        if (map.get("liked").equals("1")){
                            imageButton.setImageResource(R.drawable.like_select);
                        }
                        // The listener captures this row's map, button and count view, so later
                        // toggles read and update the same row.
                        imageButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // Login details are read at click time, so logging in after the
                                // list loads takes effect without a reload.
                                SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                                String email = prefs.getString(getText(R.string.email).toString(), "");
                                String hashedPassword = prefs.getString(getText(R.string.hashedPassword).toString(), "");
                                // Either value empty counts as not logged in; the dialog's buttons
                                // route through NoLoginListener.
                                if (email.length()==0 || hashedPassword.length()==0){
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle("いいね")
                                            .setMessage("いいねするには、基本情報設定が必要です。\n" +
                                                    "設定済みの方は「ログイン画面」からログインをお願いします。" +
                                                    "未設定の方は「基本情報設定」から設定をお願いします。")
                                            .setPositiveButton("ログイン画面", new NoLoginListener())
                                            .setNeutralButton("基本情報設定", new NoLoginListener())
                                            .setNegativeButton("キャンセル", null)
                                            .show();
                                }else{
                                    //いいねを登録・削除する
                                    new AsyncTask<Void, Void, Void>() {
                                        // Starts non-null; doInBackground sets it to the response
                                        // body or to null.
                                        String result = "";
                                        // "0" asks the server to add a like and "1" to remove it.
                                        String flgDel = "0";

                                        @Override
                                        protected void onPreExecute() {
                                            // Decided on the UI thread from the row's current
                                            // liked value, so tapping an already liked row sends a
                                            // removal.
                                            if (map.get("liked").equals("1")) {
                                                flgDel = "1";
                                            }
                                        }
                                        @Override
                                        protected Void doInBackground(Void... params) {
                                            try {
                                                String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString()+ "/mapp/insertWorshipLike.htm";
                                                MultipartBody.Builder builder = new MultipartBody.Builder();
                                                builder.setType(MultipartBody.FORM);
                                                builder.addFormDataPart("jbId", map.get("jbId").toString());
                                                builder.addFormDataPart("worshipId", map.get("worshipId").toString());
                                                builder.addFormDataPart("flgDel", flgDel);
                                                //ログイン情報取得
                                                SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                                                // The credentials are read again on the worker
                                                // thread and sent as form fields.
                                                builder.addFormDataPart("email", prefs.getString(getText(R.string.email).toString(), ""));
                                                builder.addFormDataPart("hashedPassword", prefs.getString(getText(R.string.hashedPassword).toString(), ""));
                                                RequestBody requestBody = builder.build();
                                                OkHttpClient client = new OkHttpClient();
                                                Request request = new Request.Builder()
                                                        .header("ClientName", "myojiAndroid")
                                                        .url(url)
                                                        .post(requestBody)
                                                        .build();
                                                // Any failure, including a non-2xx code, leaves
                                                // result null.
                                                Response response = client.newCall(request).execute();
                                                if (!response.isSuccessful()) {
                                                    throw new IOException("Unexpected code " + response);
                                                }
                                                result = response.body().string();
                                            } catch (Exception e) {
                                                result = null;
                                            }
                                            return null;
                                        }
                                        @Override
                                        protected void onPostExecute(Void param) {
                                            // A null result or this exact failure body leaves the
                                            // row as it was; any other body counts as success.
                                            if (result == null || result.equals("{\"result\":\"fail\"}")) return;
                                            try {
                                                // The button, the row's "liked" value and the count
                                                // change only when the request succeeded.
                                                if (flgDel.equals("1")) {
                                                    // Icon, liked value and count are updated together,
                                                    // so the next tap on this row sends the opposite
                                                    // flag.
                                                    imageButton.setImageResource(R.drawable.like_unselect);
                                                    Toast.makeText(getActivity(), "いいねを削除しました", Toast.LENGTH_SHORT).show();
                                                    map.put("liked","0");
                                                    int cnt = 0;
                                                    // Non-numeric text falls back to 0, so a blank count
                                                    // becomes -1 after a removal or 1 after a like; with
                                                    // 5 shown, a like sets 6.
                                                    if (StringUtil.isNumber(likeCountTextView.getText().toString())){
                                                        cnt = Integer.parseInt(likeCountTextView.getText().toString());
                                                    }
                                                    likeCountTextView.setText(Integer.toString(cnt - 1));
                                                } else {
                                                    imageButton.setImageResource(R.drawable.like_select);
                                                    Toast.makeText(getActivity(), "いいねしました", Toast.LENGTH_SHORT).show();
                                                    map.put("liked","1");
                                                    int cnt = 0;
                                                    if (StringUtil.isNumber(likeCountTextView.getText().toString())){
                                                        cnt = Integer.parseInt(likeCountTextView.getText().toString());
                                                    }
                                                    likeCountTextView.setText(Integer.toString(cnt + 1));
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }
                        });
                        // The rating row appears only for a numeric, non-zero eval; an eval of 4
                        // sets four stars, while 0 leaves the row as inflated.
                        if (map.get("eval") != null && StringUtil.isNumber(map.get("eval").toString()) && Integer.parseInt(map.get("eval").toString()) != 0) {
                            view.findViewById(R.id.linearLayout).setVisibility(View.VISIBLE);
                            RatingBar ratingBar = (RatingBar)view.findViewById(R.id.ratingBar);
                            ratingBar.setRating(Integer.parseInt(map.get("eval").toString()));
                        }
                        // A planFlg of "1" marks a planned visit, labelled 参拝予定日 instead of 参拝日;
                        // worshipDate was already formatted in parseJSON.
                        if (map.get("planFlg") != null && map.get("planFlg").equals("1")){
                            dateTextView.setText("参拝予定日:" + map.get("worshipDate").toString());
                        } else {
                            dateTextView.setText("参拝日:" + map.get("worshipDate").toString());
                        }
                        //写真部分
                        try {
                            // A missing or blank picture name shows the placeholder image; load
                            // errors are swallowed so that one bad row does not abort the list.
                            if (map.get("worshipPicture1") != null && map.get("worshipPicture1").toString().length() != 0) {
                                // Picasso fetches the uploaded image by its file name
                                // asynchronously and sets it into the row's ImageView when it
                                // arrives.
                                RequestCreator picassoBuilder = Picasso.get().load("https://" + getText(R.string.serverUrl) + "/uploadImages/" + map.get("worshipPicture1").toString());

                                //写真の大きさを決定する
                                int px = (int)(60 * density);
                                // The thumbnail is 60dp square in pixels, for example 180 at
                                // density 3.0, and centerInside keeps the aspect ratio.
                                picassoBuilder.resize(px, px).centerInside().into(imageView);
                            } else {
                                imageView.setImageResource(R.drawable.no_photo_jinja);
                            }
                        } catch (Exception e) {
                        }
                        // Only rows that have a picture get the tap-to-enlarge handler.
                        if (map.get("worshipPicture1") != null && map.get("worshipPicture1").toString().length() != 0) {
                            imageView.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    try {
                                        // Shows the picture page in a WebView inside an untitled
                                        // dialog, with JavaScript and zoom controls enabled.
                                        WebView webView = new WebView(getActivity());
                                        webView.getSettings().setJavaScriptEnabled(true);
                                        webView.getSettings().setBuiltInZoomControls(true);
                                        webView.loadUrl("https://visit-records.example/mapp/worshipPicture.htm?jbKind=1&worshipId=" + map.get("worshipId").toString());
                                        WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
                                        DisplayMetrics metrics = new DisplayMetrics();
                                        wm.getDefaultDisplay().getMetrics(metrics);
                                        float density = metrics.density;

                                        Dialog dialog = new Dialog(getActivity());
                                        // requestFeature has to be called before setContentView,
                                        // or the window rejects it.
                                        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                                        dialog.setContentView(webView);

                                        // A 302dp square, for example 604 by 604 pixels at density
                                        // 2.0.
                                        int width = (int)(302 * density);
                                        int height = (int)(302 * density);
                                        dialog.getWindow().setLayout(width, height);
                                        // After the dialog shows, the view is counted on the
                                        // server through insertAccess; any failure in this handler
                                        // is silently dropped.
                                        dialog.show();
                                        //アクセスをカウントアップする
                                        insertAccess(Integer.parseInt(map.get("worshipId").toString()));
                                    } catch (Exception e) {}
                                }
                            });
                        }
                        // Copied to a final local for the anonymous listener; the dialog re-reads
                        // visitList at this index when an item is chosen, rather than using the
                        // captured map.
                        final int position = i;
                        view.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                // Item 0 opens the shrine detail and item 1 the visit detail,
                                // matching the which values checked below.
                                CharSequence[] items = new CharSequence[]{"寺社情報","詳細"};
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle("参拝記録")
                                        .setItems(items, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                Map<String, Object> map = visitList.get(position);
                                                FragmentTransaction fragmentTransaction =  getFragmentManager().beginTransaction();
                                                if (which == 0) {
                                                    int jbId = Integer.parseInt(map.get("jbId").toString());

                                                    Fragment fragment = new DetailFragment();
                                                    Bundle args = new Bundle();
                                                    args.putInt( "jbId", jbId );
                                                    fragment.setArguments( args );
                                                    // Replacing with a back stack entry lets Back return
                                                    // here, which runs onStart again and refetches the
                                                    // current page.
                                                    fragmentTransaction.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
                                                    fragmentTransaction.addToBackStack(null);
                                                    fragmentTransaction.commit();
                                                } else if (which == 1) {
                                                    int jbId = Integer.parseInt(map.get("jbId").toString());
                                                    // Both ids are parsed back from the Integer values
                                                    // stored by parseJSON.
                                                    int worshipId = Integer.parseInt(map.get("worshipId").toString());
                                                    Fragment fragment = new VisitHistoryDetailFragment();
                                                    Bundle args = new Bundle();
                                                    args.putInt( "jbId", jbId );
                                                    args.putInt( "worshipId", worshipId );
                                                    fragment.setArguments( args );
                                                    fragmentTransaction.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
                                                    fragmentTransaction.addToBackStack(null);
                                                    fragmentTransaction.commit();
                                                }
                                            }
                                        })
                                        .setCancelable(true);
                                AlertDialog alertDialog = builder.create();
                                alertDialog.show();
                            }
                        });
                        scrollLinearLayout.addView(view);
                    }
                    Button previousButton = (Button)getView().findViewById(R.id.previousButton);
                    Button nextButton = (Button)getView().findViewById(R.id.nextButton);
                    // Previous is enabled on any page after the first.
                    if (!page.equals("1")){
                        previousButton.setEnabled(true);
                    } else {
                        previousButton.setEnabled(false);
                    }
                    // Exactly 50 rows enables Next, so when the total is a multiple of 50 the last
                    // Next press loads an empty page.
                    if (visitList.size() == 50) {
                        nextButton.setEnabled(true);
                    } else {
                        nextButton.setEnabled(false);
                    }
                    TextView searchConditionTextView = (TextView)getView().findViewById(R.id.searchConditionTextView);
                    // For example, page 3 with 23 rows and a rowCounts of 123 gives
                    // 123件中101〜123件目; a rowCounts of 0 blanks the label.
                    searchConditionTextView.setText(rowCounts!=0?rowCounts + "件中" + ((Integer.parseInt(page) - 1) * 50 + 1) + "〜" + ((Integer.parseInt(page) - 1) * 50 + visitList.size()) + "件目":"");
                    // The title gains the page number, and the map is then refreshed through
                    // onMapReady even while it is hidden.
                    getActivity().getActionBar().setTitle(nickname + "さん参拝記録(" + page + "ページ)");

                    //地図にマーカーを反映する
                    mMapView.getMapAsync(UserVisitHistoryFragment.this);
                }else{
                    // Failure path: clears the rows and the label but leaves the pager buttons and
                    // visitList as they were.
                    LinearLayout scrollLinearLayout = (LinearLayout)getView().findViewById(R.id.linearLayout);
                    scrollLinearLayout.removeAllViews();
                    TextView searchConditionTextView = (TextView)getView().findViewById(R.id.searchConditionTextView);
                    searchConditionTextView.setText("");
                    getActivity().getActionBar().setTitle(nickname + "さん参拝記録(" + page + "ページ)");

                }
                // On an exception above this step is skipped, and the catch shows an error alert
                // instead.
                if(progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The fragment may already be detached when the message arrives.
                if (getActivity() != null) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("参拝記録")
                            .setMessage("データが取得できませんでした。しばらくお待ちいただき、再度お試しください。")
                            .setNeutralButton("OK", null)
                            .show();
                }
            }
        }
    };

    /**
     * Advances one page and starts another fetch; the handler enables or disables the buttons once
     * that fetch finishes.
     */
    View.OnClickListener nextSearchListener = new View.OnClickListener() {
        public void onClick(View view) {
            // For example "2" becomes "3"; the page changes before the thread starts, so doGet
            // sends the new value.
            page = Integer.toString(Integer.parseInt(page) + 1);
            //Progressをだす
            progressDialog = new ProgressDialog( getActivity() );
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate( false );
            progressDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
            progressDialog.setCancelable( true );
            progressDialog.setCanceledOnTouchOutside( false );
            progressDialog.show();
            //Targetを一番上に移動
            ScrollView scrollView = (ScrollView)getView().findViewById(R.id.scrollView);
            // Scrolls back to the top so the new page starts at its first row.
            scrollView.scrollTo(0,0);
            //Threadで開始
            new Thread(UserVisitHistoryFragment.this).start();
        }
    };

    /**
     * Mirrors nextSearchListener but goes back one page; the handler disables this button on page
     * 1.
     */
    View.OnClickListener previousSearchListener = new View.OnClickListener() {
        public void onClick(View view) {
            page = Integer.toString(Integer.parseInt(page) - 1);
            //Progressをだす
            progressDialog = new ProgressDialog( getActivity() );
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate( false );
            progressDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
            progressDialog.setCancelable( true );
            progressDialog.setCanceledOnTouchOutside( false );
            progressDialog.show();
            //Targetを一番上に移動
            ScrollView scrollView = (ScrollView)getView().findViewById(R.id.scrollView);
            scrollView.scrollTo(0,0);
            //Threadで開始
            new Thread(UserVisitHistoryFragment.this).start();
        }
    };

    /*
     * HTTP関連
     */
    public String doGet() {
        HttpURLConnection con = null;
        InputStream is = null;
        try {
            // Query parameters are appended to this base after the question mark.
            String url= "https://" + getText(R.string.serverUrl) + "/mapp/userWorshipCardJSON.htm?";
            String encode = "UTF-8";
            // URL生成
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // page is read here on the worker thread, after a pager click has already updated it.
            params.add(new BasicNameValuePair("page", this.page));
            params.add(new BasicNameValuePair("jbKind", "0"));
            params.add(new BasicNameValuePair("userId", Integer.toString(userId)));

            // The email and hashed password come from the app's private preferences and are empty
            // when the user is not logged in.
            SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
            params.add(new BasicNameValuePair("email", prefs.getString(getText(R.string.email).toString(), "")));
            params.add(new BasicNameValuePair("hashedPassword", prefs.getString(getText(R.string.hashedPassword).toString(), "")));

            // GETパラメータ結合
            url += URLEncodedUtils.format(params, encode);
            // URLEncodedUtils has joined the pairs as name=value separated by & and
            // percent-encoded them as UTF-8.
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestProperty("ClientName", "myojiAndroid");
            is = con.getInputStream();
            // The reader uses the platform default charset, and the body is read in 1024-char
            // chunks until the end of the stream.
            InputStreamReader in = new InputStreamReader(is);
            StringBuilder response = new StringBuilder();
            char[] buf = new char[1024];
            int len;
            while ((len = in.read(buf)) >= 0) {
                response.append(buf, 0, len);
            }
            return response.toString();
        } catch (Exception e) {
            // Any failure returns null, including an HTTP error status, which makes getInputStream
            // throw; run treats null as no data.
            return null;
        }
    }

    /*
     * JSONの解析
     */
    public List<Map<String,Object>> parseJSON(String responseText) {
        // Returns whatever rows were parsed before a JSONException, so a malformed entry cuts the
        // list short instead of emptying it.
        List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
        try {
            JSONObject jsonObject = new JSONObject(responseText);
            JSONArray jsonArray = jsonObject.getJSONArray("list");
            for (int i = 0;i < jsonArray.length();i ++) {
                Map<String,Object> map = new HashMap<String,Object>();
                // Ids, eval and counts are stored as Integer, coordinates as Double and the rest
                // as String; callers turn them back with toString or parse.
                map.put("jbId", jsonArray.getJSONObject(i).getInt("jbId"));
                map.put("worshipId", jsonArray.getJSONObject(i).getInt("worshipId"));
                map.put("jbName", jsonArray.getJSONObject(i).getString("jbName"));
                map.put("longitude", jsonArray.getJSONObject(i).getDouble("longitude"));
                map.put("latitude", jsonArray.getJSONObject(i).getDouble("latitude"));
                map.put("prefecture", jsonArray.getJSONObject(i).getString("prefecture"));
                map.put("address", jsonArray.getJSONObject(i).getString("address"));
                map.put("eval", jsonArray.getJSONObject(i).getInt("eval"));
                map.put("comment", jsonArray.getJSONObject(i).getString("comment"));
                map.put("planFlg", jsonArray.getJSONObject(i).getString("planFlg"));
                map.put("privateFlg", jsonArray.getJSONObject(i).getString("privateFlg"));

                // worshipDate arrives as epoch milliseconds in string form.
                long unixTime = Long.parseLong(jsonArray.getJSONObject(i).getString("worshipDate"));
                Date worshipDate = new Date(unixTime);
                // Formatted in the device's default time zone; a time of exactly 00:00 switches to
                // the date-only pattern, so midnight visits show no time.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy年M月d日 HH:mm");
                String formattedText = formatter.format(worshipDate);
                if (formattedText.endsWith("00:00")) {
                    formatter = new SimpleDateFormat("yyyy年M月d日");
                }
                map.put("worshipDate", formatter.format(worshipDate));
                map.put("worshipPicture1", jsonArray.getJSONObject(i).getString("worshipPicture1"));
                map.put("liked", jsonArray.getJSONObject(i).getString("liked"));
                map.put("likeCount", jsonArray.getJSONObject(i).getInt("likeCount"));
                map.put("accessCount", jsonArray.getJSONObject(i).getInt("accessCount"));
                list.add(map);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /*
     * JSONの解析
     */
    public int parseJSONRowCounts(String responseText) {
        // A missing or malformed rowCounts yields 0, which blanks the range label.
        try {
            JSONObject jsonObject = new JSONObject(responseText);
            return jsonObject.getInt("rowCounts");
        } catch (JSONException e) {
        }
        return 0;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Called for each getMapAsync request, after every fetch and on every switch to the map;
        // the clear below removes the previous page's markers first.
        this.mGoogleMap = googleMap;
        //地図ライブラリを初期化する
        MapsInitializer.initialize(getActivity());

        //マップの中をクリアする
        mGoogleMap.clear();

        //ズームボタンとツールバーを有効にする
        mGoogleMap.getUiSettings().setZoomControlsEnabled(true);
        mGoogleMap.getUiSettings().setMapToolbarEnabled(true);

        //境界線のbuilderを作成
        final LatLngBounds.Builder builder = new LatLngBounds.Builder();
        //緯度と経度の最大、最小を記録する変数
        double minLat = 90, maxLat = 0, minLng = 180, maxLng = 0;
        //緯度と経度
        double lat, lng;
        // min and max start at 90, 0, 180 and 0, so with no usable rows the centre stays at (45,
        // 90); rows at latitudes 35 and 36 and longitudes 135 and 140 give (35.5, 137.5). A row is
        // skipped when either coordinate is exactly zero.
        if(visitList != null) {
            // A raw Map, because values come back as Object and are read through toString and
            // parsed.
            for (Map map: visitList) {
                lat = Double.parseDouble(map.get("latitude").toString());
                lng = Double.parseDouble(map.get("longitude").toString());
                //緯度・経度が0,0のデータを外す
                if (lat != 0 && lng != 0) {
                    //最大値と最小値の更新をする
                    if (minLat > lat) {
                        minLat = lat;
                    }
                    if (maxLat < lat) {
                        maxLat = lat;
                    }
                    if (minLng > lng) {
                        minLng = lng;
                    }
                    if (maxLng < lng) {
                        maxLng = lng;
                    }
                    //マーカーをセットする
                    MarkerOptions markerOptions = new MarkerOptions();
                    //マーカーを立てる場所
                    markerOptions.position(new LatLng(lat, lng));
                    //マーカーの名前
                    markerOptions.title(map.get("jbName").toString());
                    //マーカーの補足説明
                    markerOptions.snippet( prefectureKanji.get(Integer.parseInt(map.get("prefecture").toString())) +
                            map.get("address").toString());
                    //マーカーの色(アイコン)
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_jinja));

                    Marker marker = mGoogleMap.addMarker(markerOptions);
                    // The tag carries jbId as a string so the info window click can open that
                    // detail.
                    marker.setTag(map.get("jbId").toString());//タグの設定

                    //PositionをBuilderに設定する
                    builder.include(markerOptions.getPosition());
                }
            }
            //情報ウィンドウのクリックで詳細ページへ遷移
            mGoogleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener(){
                @Override
                public void onInfoWindowClick(Marker marker) {
                    //クリックしたjbIdを取得
                    String jbId = marker.getTag().toString();
                    // Opens the shrine detail for the tapped marker's jbId, with a back stack
                    // entry.
                    FragmentTransaction fragmentTransaction =  getFragmentManager().beginTransaction();
                    Fragment fragment = new DetailFragment();
                    Bundle args = new Bundle();
                    args.putInt("jbId", Integer.parseInt(jbId));
                    fragment.setArguments( args );
                    fragmentTransaction.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            });
        }
        //中心座標を計算する
        double centerLat = (minLat + maxLat) / 2;
        // Zoom 8 around this centre is shown first, and onMapLoaded then fits the camera to the
        // markers.
        double centerLng = (minLng + maxLng) / 2;

        //マップの中心をセットする
        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(centerLat,centerLng), 8));

        //地図表示後にMarkerが画面に収まるようにCameraを移動
        mGoogleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // builder.build throws when no marker was included, for example on an empty page
                // or when every row has a zero coordinate; the catch then keeps the zoom-8 camera.
                try {
                    //全マーカーの境界線を作成する
                    LatLngBounds bounds = builder.build();
                    //Cameraの設定
                    WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
                    DisplayMetrics metrics = new DisplayMetrics();
                    wm.getDefaultDisplay().getMetrics(metrics);
                    float density = metrics.density;

                    // A padding of 30dp, for example 90 pixels at density 3.0, keeps edge markers
                    // off the map border.
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, (int)(30*density));
                    //Cameraを動かす
                    mGoogleMap.moveCamera(cameraUpdate);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /*
     * 参拝記録のアクセス数を更新する
     */
    void insertAccess(final int worshipId) {
        // Fire-and-forget POST of worshipId: the response body stays inside the task and errors
        // are swallowed, so the UI never learns the outcome.
        new AsyncTask<Void, Void, Void>() {
            String result = "";
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/insertWorshipCardAccess.htm";
                    MultipartBody.Builder builder = new MultipartBody.Builder();
                    builder.setType(MultipartBody.FORM);
                    builder.addFormDataPart("worshipId", Integer.toString(worshipId));
                    RequestBody requestBody = builder.build();
                    OkHttpClient client = new OkHttpClient();
                    Request request = new Request.Builder()
                            .header("ClientName", "myojiAndroid")
                            .url(url)
                            .post(requestBody)
                            .build();
                    Response response = client.newCall(request).execute();
                    if (!response.isSuccessful()) {
                        throw new IOException("Unexpected code " + response);
                    }
                    result = response.body().string();
                } catch (Exception e) {
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void param) {
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // 未ログイン時のダイアログボタンの処理
    public class NoLoginListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog,int which){
            // The positive button, "ログイン画面", opens PreferenceFragment; the neutral button,
            // "基本情報設定", opens UserRegistSelectFragment. Any other button does nothing and the transaction
            // is never committed.
            FragmentTransaction fragmentTransaction =  getFragmentManager().beginTransaction();
            switch (which) {
                case DialogInterface.BUTTON_NEUTRAL:
                    Fragment fragment = new UserRegistSelectFragment();
                    fragmentTransaction.replace(R.id.fragment, fragment, "UserRegistSelectFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    // The variable declared under the neutral case is still in scope here because
                    // a switch body is a single block, so it is only assigned again.
                    fragment = new PreferenceFragment();
                    fragmentTransaction.replace(R.id.fragment, fragment, "PreferenceFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    break;
            }
        }
    }

    /**
     * Declares a callback taking a Uri; mListener holds this type and is cleared in onDetach.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }
}
