/*
 * Lists one user's videos a page at a time, both as rows in a scrolling list and as markers on a
 * map, and lets a logged-in viewer like or unlike each one. onStart and the paging listeners set
 * loading, show a progress dialog and start a thread on run. That thread calls doGet for the
 * current page and parseJSON into the shared videos list, then signals handler. handleMessage
 * rebuilds the rows, sets the paging buttons, count text and title, and asks the MapView for
 * onMapReady to redraw markers from the same list. Rows, thumbnails and map info windows open
 * other screens by replacing the fragment in R.id.fragment with a back-stack entry.
 */
package net.valmetro.goshuin;

import android.app.AlertDialog;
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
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
 * Runs itself on a worker thread as the Runnable for each fetch and receives the MapView's map as
 * the OnMapReadyCallback. The fields below are shared between that thread, the handler and the
 * click listeners.
 */
public class UserVideoFragment extends Fragment implements Runnable, OnMapReadyCallback {

    /**
     * Bundle keys used both for the creation arguments read in onCreate and for the values written
     * in onSaveInstanceState.
     */
    private static final String ARG_PARAM1 = "userId";
    private static final String ARG_PARAM2 = "nickname";

    /**
     * Set from the arguments and sent as the userId query parameter, so 0 is what gets requested
     * when no argument was given.
     */
    int userId;
    /**
     * Used only in the action bar titles.
     */
    String nickname;

    private OnFragmentInteractionListener mListener;
    /**
     * Replaced by a new dialog on every fetch; handleMessage dismisses whichever one the field
     * holds at that time.
     */
    private ProgressDialog progressDialog;
    /**
     * Held so the fragment lifecycle callbacks below can be forwarded to it, which the Maps SDK
     * MapView requires before it draws anything.
     */
    private MapView mMapView;
    private GoogleMap mGoogleMap;

    /**
     * Raw body of the last fetch, written by the worker thread in run and read by handleMessage;
     * null after a failed request.
     */
    String responseBody;
    /**
     * Rows parsed from the last usable response, each holding the keys put by parseJSON. run
     * assigns it only on a usable response, so otherwise it keeps its previous contents.
     */
    List<Map<String, Object>> videos;

    /**
     * Current page number kept as a string, starting at "1". The paging listeners change it before
     * a fetch and doGet sends it; page n covers rows (n-1)*50+1 onward.
     */
    String page = "1";
    /**
     * True from the start of a fetch until handleMessage runs; the paging listeners ignore taps
     * while it is set.
     */
    boolean loading = false;

    /**
     * Prefecture names indexed by the numeric prefecture field: index 1 is 北海道 and 47 is 沖縄県, with
     * blank entries at 0 and 48. Address lines and marker snippets put the name before the
     * address; a code outside 0..48 makes get throw.
     */
    List<String> prefectureKanji = Arrays.asList("",
            "北海道","青森県","岩手県","宮城県","秋田県","山形県","福島県","茨城県","栃木県","群馬県","埼玉県","千葉県",
            "東京都","神奈川県","新潟県","富山県","石川県","福井県","山梨県","長野県","岐阜県","静岡県","愛知県",
            "三重県","滋賀県","京都府","大阪府","兵庫県","奈良県","和歌山県","鳥取県","島根県","岡山県","広島県",
            "山口県","徳島県","香川県","愛媛県","高知県","福岡県","佐賀県","長崎県","熊本県","大分県","宮崎県",
            "鹿児島県","沖縄県",""
    );

    public UserVideoFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; without them userId stays 0 and nickname stays null.
        if (getArguments() != null) {
            userId = getArguments().getInt(ARG_PARAM1);
            nickname = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only set values are written, so a zero id or a null nickname adds no key.
        if(userId != 0) outState.putInt(ARG_PARAM1, userId);
        if(nickname != null) outState.putString(ARG_PARAM2, nickname);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true);

        // The buttons get their listeners once here; whether they are enabled is decided later by
        // handleMessage after each fetch.
        View view = inflater.inflate(R.layout.user_video, container, false);
        Button nextButton = (Button) view.findViewById(R.id.nextButton);
        nextButton.setOnClickListener(nextSearchListener);
        Button previousButton = (Button) view.findViewById(R.id.previousButton);
        previousButton.setOnClickListener(previousSearchListener);

        //地図
        mMapView = (MapView) view.findViewById(R.id.mapView);
        // MapView must receive onCreate with the saved state before its map can be used; the
        // lifecycle overrides below forward the remaining callbacks.
        mMapView.onCreate(savedInstanceState);

        return view;
    }

    @Override
    public void onResume() {
        // The null check covers callbacks that arrive when onCreateView has not created the view.
        if(mMapView != null) mMapView.onResume();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mMapView != null) mMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        if(mMapView != null) mMapView.onLowMemory();
        super.onLowMemory();
    }

    @Override
    public void onPause() {
        if(mMapView != null) mMapView.onPause();
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    @Override
    public void onStart() {
        super.onStart();
        // Sets the action bar background each time the fragment becomes visible.
        getActivity().getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_tile));
        try {
            // Skips the fetch when the fragment is not attached, since the dialog, doGet and
            // getText all need the activity.
            if(!isAdded()) return;

            // Reports the screen to analytics under the class's simple name.
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            mFirebaseAnalytics.setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());

            // Every start, including a return from the back stack, shows this dialog and refetches
            // the current value of page, so coming back to a later page reloads that same page.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The back key can close it, but a touch outside does not.
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            // Set before the thread starts so a paging tap cannot launch a second fetch while this
            // one runs.
            loading = true;
            Thread thread = new Thread(this);
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // First title without a page number; handleMessage replaces it with one that includes
            // the page.
            getActivity().getActionBar().setTitle(nickname + "さん動画");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items contributed by the activity or other fragments so only the switch menu
        // shows.
        menu.clear();
        inflater.inflate(R.menu.menu_view_switch, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_switch) {
            // The list's visibility decides the mode: visible means switch to the map, anything
            // else means switch back to the list.
            ScrollView scrollView = (ScrollView) getView().findViewById(R.id.scrollView);
            //ListView
            if (scrollView.getVisibility() == View.VISIBLE) {
                // Requesting the map each time it is shown reruns onMapReady, which clears and
                // redraws markers from the current videos.
                mMapView.getMapAsync(this);
                scrollView.setVisibility(View.GONE);
                mMapView.setVisibility(View.VISIBLE);
            }
            //マップ
            else {
                scrollView.setVisibility(View.VISIBLE);
                mMapView.setVisibility(View.GONE);
            }

            // The switch item is consumed here; any other item goes to the default handling.
            return true;
        }
        else{
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Runs on the worker thread started by onStart or a paging listener. It touches no views; it
     * only fills responseBody and videos and then posts to handler.
     */
    @Override
    public void run() {
        //非同期通信処理
        responseBody = doGet();
        // The literal body "fail" is treated like an empty or failed request, so parseJSON is
        // skipped and videos is left as it was.
        if(responseBody != null && responseBody.length() != 0 && !responseBody.equals("fail")) videos = parseJSON(responseBody);
        // Signals completion whether or not the fetch worked; handleMessage decides what to show
        // from responseBody.
        handler.sendEmptyMessage(0);
    }


    //非同期実行
    private Handler handler = new Handler() {
        // Handler() binds to the looper of the thread that constructs the fragment, so this method
        // runs there rather than on the worker thread, and that is where the views are updated.
        @Override
        public void handleMessage(Message msg) {
            // Cleared first so the paging buttons respond again even if rendering below throws.
            loading = false;

            try {
                // Same usability test as in run, so when this branch runs videos was parsed from
                // this very responseBody.
                if (responseBody != null && responseBody.length() != 0 && !responseBody.equals("fail")) {
                    // Total across all pages; 0 when the field is missing or the body is not JSON,
                    // which leaves the count text blank.
                    int rowCounts = parseJSONRowCounts(responseBody);

                    LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    //imageViewサイズ
                    WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                    DisplayMetrics metrics = new DisplayMetrics();
                    wm.getDefaultDisplay().getMetrics(metrics);
                    // Pixels per dp, used to size the thumbnails in dp.
                    float density = metrics.density;

                    LinearLayout linearLayout = (LinearLayout) getView().findViewById(R.id.linearLayout);
                    // Rows from the previous page are removed before the new ones are added.
                    linearLayout.removeAllViews();


                    // One row per parsed video; an empty list leaves the list blank but still
                    // updates the buttons, title and map.
                    for (int i = 0; i < videos.size(); i++) {
                        View convertView = inflater.inflate(R.layout.visit_history_list, null);
                        // final so the click listeners and the like task can read and update this
                        // same map later.
                        final Map<String, Object> video = videos.get(i);


                        TextView nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
                        TextView addressTextView = (TextView) convertView.findViewById(R.id.addressTextView);
                        TextView dateTextView = (TextView) convertView.findViewById(R.id.dateTextView);
                        ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);

                        nameTextView.setText(video.get("jbName").toString());

                        //住所
                        addressTextView.setText(prefectureKanji.get(Integer.parseInt(video.get("prefecture").toString())) + video.get("address").toString());

                        //Likes
                        final TextView likeCountTextView = (TextView) convertView.findViewById(R.id.likeCountTextView);
                        // likeCount is stored as an Integer; the like task later parses it back
                        // from this text to change it by one.
                        likeCountTextView.setText(video.get("likeCount").toString());

                        //accessCount
                        TextView accessCountTextView = (TextView) convertView.findViewById(R.id.accessCountTextView);
                        // The access count views in the row layout are hidden on this screen.
                        accessCountTextView.setVisibility(View.GONE);
                        ImageView accessCountImageView = (ImageView) convertView.findViewById(R.id.accessCountImageView);
                        accessCountImageView.setVisibility(View.GONE);

                        //いいね
                        final ImageButton likeButton = (ImageButton) convertView.findViewById(R.id.likeButton);
                        likeButton.setVisibility(View.VISIBLE);
                        // liked holds the string "1" or "0"; only "1" starts with the selected
                        // icon, any other value keeps the layout's default image.
                        if (video.get("liked").equals("1")) {
                            likeButton.setImageResource(R.drawable.like_select);
                        }
                        likeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //未ログインダイアログ
                                SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                                // Credentials come from the app's preferences; if either is empty
                                // the viewer is offered login or registration instead of a request
                                // being sent.
                                String email = prefs.getString(getText(R.string.email).toString(), "");
                                String hashedPassword = prefs.getString(getText(R.string.hashedPassword).toString(), "");
                                if(email.length() == 0 || hashedPassword.length() == 0) {
                                    // The positive and neutral buttons share one NoLoginListener,
                                    // which picks the screen from the button index; cancel only
                                    // closes the dialog.
                                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                            .setTitle("いいね")
                                            .setMessage("いいねするには、基本情報設定が必要です。\n設定済みの方は「ログイン画面」からログインをお願いします。未登録の方は「新規登録」から登録をお願いします。")
                                            .setPositiveButton("ログイン画面", new NoLoginListener())
                                            .setNeutralButton("新規登録", new NoLoginListener())
                                            .setNegativeButton("キャンセル", null)
                                            .show();

                                }else{
                                    // Sends the like change off the main thread; onPreExecute and
                                    // onPostExecute run on the main thread, so the button and
                                    // count are updated there.
                                    new AsyncTask<Void, Void, Void>() {
                                        String result ="";
                                        // "1" asks the server to remove the like, "0" to add one.
                                        String flgDel = "0";

                                        @Override
                                        protected void onPreExecute() {
                                            // Decided from the map at tap time, so after a
                                            // successful toggle the next tap sends the opposite
                                            // flag. Example: liked "1" gives flgDel "1", a
                                            // removal.
                                            if(video.get("liked").equals("1")) flgDel ="1";
                                        }

                                        @Override
                                        protected Void doInBackground(Void... voids) {
                                            try {

                                                // Endpoint built from the scheme and host string
                                                // resources.
                                                String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/insertVideoLike.htm";

                                                MultipartBody.Builder multipartBuilder = new MultipartBody.Builder()
                                                        .setType(MultipartBody.FORM);

                                                // The form identifies the place and video and the
                                                // toggle direction; the saved email and hashed
                                                // password go along as credentials.
                                                multipartBuilder.addFormDataPart("jbId", video.get("jbId").toString());
                                                multipartBuilder.addFormDataPart("videoId", video.get("videoId").toString());
                                                multipartBuilder.addFormDataPart("flgDel", flgDel);

                                                SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                                                multipartBuilder.addFormDataPart("email", prefs.getString(getText(R.string.email).toString(), ""));
                                                multipartBuilder.addFormDataPart("hashedPassword", prefs.getString(getText(R.string.hashedPassword).toString(), ""));

                                                //request
                                                RequestBody requestBody = multipartBuilder.build();
                                                // doGet sends the same ClientName header on the list
                                                // request.
                                                Request request = new Request.Builder()
                                                        .header("ClientName", "myojiAndroid")
                                                        .url(url)
                                                        .post(requestBody)
                                                        .build();

                                                OkHttpClient client = new OkHttpClient();
                                                // execute blocks until the response arrives, which
                                                // is why this runs in doInBackground.
                                                Response response = client.newCall(request).execute();

                                                // A non-2xx status is turned into an exception so
                                                // the catch below handles it like a network failure.
                                                if (!response.isSuccessful()) {
                                                    throw new IOException("Unexpected code " + response);
                                                }

                                                // response
                                                result = response.body().string();


                                            } catch (Exception e) {
                                                // null marks failure so onPostExecute leaves the
                                                // button, the count and the liked value unchanged.
                                                result = null;
                                            }

                                            return null;
                                        }

                                        @Override
                                        protected void onPostExecute(Void aVoid) {
                                            // Only this exact failure body is recognized; any
                                            // other body counts as success and the row is toggled.
                                            if (result == null || result.equals("{\"result\":\"fail\"}")) return;
                                            try {
                                                // The branch follows the flag that was sent, not the
                                                // content of the response.
                                                if(flgDel.equals("1")){
                                                    likeButton.setImageResource(R.drawable.like_unselect);
                                                    Toast.makeText(getActivity(), "いいねを削除しました", Toast.LENGTH_SHORT).show();
                                                    video.put("liked", "0");
                                                    int likeCount = 0;
                                                    // The count is read back from the view and treated
                                                    // as 0 when the text does not pass
                                                    // StringUtil.isNumber. Example: text "5" with flgDel
                                                    // "1" shows 4 and sets liked to "0".
                                                    if(StringUtil.isNumber(likeCountTextView.getText().toString())) likeCount = Integer.parseInt(likeCountTextView.getText().toString());
                                                    likeCountTextView.setText(Integer.toString(likeCount-1));
                                                }else{
                                                    likeButton.setImageResource(R.drawable.like_select);
                                                    Toast.makeText(getActivity(), "いいねしました", Toast.LENGTH_SHORT).show();
                                                    video.put("liked", "1");
                                                    int likeCount = 0;
                                                    if(StringUtil.isNumber(likeCountTextView.getText().toString())) likeCount = Integer.parseInt(likeCountTextView.getText().toString());
                                                    // Example: text "5" with flgDel "0" shows 6 and sets
                                                    // liked to "1".
                                                    likeCountTextView.setText(Integer.toString(likeCount+1));
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                }
                            }
                        });


                        //参拝日
                        dateTextView.setText("参拝日:" + video.get("videoDate").toString());

                        //画像
                        try {
                            // A null or empty keyImage shows the placeholder; any exception while
                            // loading the image is swallowed so one bad row does not stop the
                            // list.
                            if (video.get("keyImage") == null || video.get("keyImage").toString().length() == 0) {
                                imageView.setImageResource(R.drawable.no_photo_jinja);
                            } else {
                                // Thumbnails are fetched from the uploadVideo path on the same
                                // host as the API.
                                String imgUrl = "https://" + getText(R.string.serverUrl) + "/uploadVideo/" + video.get("keyImage").toString();
                                RequestCreator requestCreator = Picasso.get().load(imgUrl);

                                // A 60dp square: at density 2.0 that is 120 by 120 pixels, and
                                // centerInside keeps the image's aspect ratio within that box.
                                int widthPixels = (int) (60 * density);
                                requestCreator.resize(widthPixels, widthPixels).centerInside().into(imageView);

                            }
                        } catch (Exception e) {
                        }

                        //動画再生リスナー
                        final int position = i;
                        // The thumbnail gets its own play listener only when the video field is
                        // non-empty; position was captured above so the listener finds this row
                        // later.
                        if (video.get("video") != null && video.get("video").toString().length() != 0) {
                            imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // The row is looked up in videos at tap time; the cast
                                        // holds because parseJSON builds HashMaps, and the whole
                                        // map is passed as a Serializable so VideoFragment gets
                                        // every field.
                                        HashMap hashMap = (HashMap) videos.get(position);
                                        int jbId = Integer.parseInt(hashMap.get("jbId").toString());
                                        int videoId = Integer.parseInt(hashMap.get("videoId").toString());
                                        String jbName = hashMap.get("jbName").toString();

                                        FragmentManager fragmentManager = getFragmentManager();
                                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                                        Bundle args = new Bundle();
                                        args.putInt("jbId", jbId);
                                        args.putInt("videoId", videoId);
                                        args.putString("jbName", jbName);
                                        args.putSerializable("video", hashMap);

                                        VideoFragment videoFragment = new VideoFragment();
                                        videoFragment.setArguments(args);

                                        // Replacing R.id.fragment with a back-stack entry lets the
                                        // back key return here, which runs onStart and refetches
                                        // the same page.
                                        fragmentTransaction.replace(R.id.fragment, videoFragment, videoFragment.getClass().getSimpleName());
                                        fragmentTransaction.addToBackStack(null);
                                        fragmentTransaction.commit();
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        }

                        //詳細リスト押下リスナー
                        convertView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A row tap opens the detail screen for that row's jbId, looked up
                                // by the same captured position.
                                HashMap hashMap = (HashMap) videos.get(position);
                                int jbId = Integer.parseInt(hashMap.get("jbId").toString());

                                FragmentManager fragmentManager = getFragmentManager();
                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                                Bundle args = new Bundle();
                                args.putInt("jbId", jbId);

                                DetailFragment detailFragment = new DetailFragment();
                                detailFragment.setArguments(args);

                                fragmentTransaction.replace(R.id.fragment, detailFragment, detailFragment.getClass().getSimpleName());
                                fragmentTransaction.addToBackStack(null);
                                fragmentTransaction.commit();
                            }
                        });


                        //AddView
                        linearLayout.addView(convertView);
                    }

                    // Buttons are set again after each result: previous is enabled only away from
                    // page 1, which keeps page from going below 1 through the buttons.
                    Button previousButton = (Button) getView().findViewById(R.id.previousButton);
                    Button nextButton = (Button) getView().findViewById(R.id.nextButton);
                    if (!page.equals("1")) {
                        previousButton.setEnabled(true);
                    } else {
                        previousButton.setEnabled(false);
                    }
                    // A page of exactly 50 rows is taken to mean more may follow; any shorter page
                    // disables next.
                    if (videos.size() == 50) {
                        nextButton.setEnabled(true);
                    } else {
                        nextButton.setEnabled(false);
                    }

                    TextView searchConditionTextView = (TextView) getView().findViewById(R.id.searchConditionTextView);
                    String searchCondition = "";
                    // Example: rowCounts 120 on page "3" with 20 rows gives 120件中101〜120件目; with
                    // rowCounts 0 the text stays blank.
                    if (rowCounts != 0) {
                        searchCondition =
                                rowCounts + "件中" + ((Integer.parseInt(page) - 1) * 50 + 1) + "〜" + ((Integer.parseInt(page) - 1) * 50 + videos.size()) + "件目";
                    }
                    searchConditionTextView.setText(searchCondition);

                    // The title now includes the page just loaded.
                    getActivity().getActionBar().setTitle(nickname + "さん動画(" + page + "ページ)");


                    //マップ
                    mMapView.getMapAsync(UserVideoFragment.this);

                } else {

                    // On an unusable response the list and count are cleared, but page keeps the
                    // value it was moved to, so the title shows that page number.
                    LinearLayout linearLayout = (LinearLayout) getView().findViewById(R.id.linearLayout);
                    linearLayout.removeAllViews();


                    TextView searchConditionTextView = (TextView) getView().findViewById(R.id.searchConditionTextView);
                    String searchCondition = "";
                    searchConditionTextView.setText(searchCondition);

                    getActivity().getActionBar().setTitle(nickname + "さん動画(" + page + "ページ)");

                }

                //ダイアログ消す
                if (progressDialog != null && progressDialog.isShowing()) {
                    // Reached after either branch finishes.
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                // Any exception while rendering, such as a view lookup after the fragment's view
                // is gone, ends up here; the alert is shown only while an activity is attached.
                e.printStackTrace();
                if(getActivity() != null){
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                            .setTitle("動画")
                            .setMessage("データが取得できませんでした。しばらくお待ちいただき、再度お試しください。")
                            .setNeutralButton("OK", null)
                            .show();
                }
            }
        }
    };


    /**
     * Builds a GET URL from the page, the user id, jbKind "0" and the stored credentials, reads
     * the whole body as a string and returns it. Any exception, including an error status raised
     * by getInputStream, yields null. It runs on the worker thread, yet getActivity and getText
     * need the fragment to be attached.
     */
    public String doGet() {
        HttpURLConnection con = null;
        String urlStr = "https://" + getText(R.string.serverUrl) + "/mapp/userVideoJSON.htm?";
        String str = null;
        InputStream is = null;
        InputStreamReader reader = null;
        try {
            List<NameValuePair> paramList = new ArrayList<NameValuePair>();
            paramList.add(new BasicNameValuePair("page", page));
            paramList.add(new BasicNameValuePair("jbKind", "0"));
            paramList.add(new BasicNameValuePair("userId", Integer.toString(userId)));

            SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
            String email = prefs.getString(getText(R.string.email).toString(), "");
            paramList.add(new BasicNameValuePair("email", email));
            String hashedPassword = prefs.getString(getText(R.string.hashedPassword).toString(), "");
            paramList.add(new BasicNameValuePair("hashedPassword", hashedPassword));

            // Encodes the pairs as a form query string, such as
            // page=2&jbKind=0&userId=15&email=…&hashedPassword=…, appended after the ? already in
            // urlStr.
            String param = URLEncodedUtils.format(paramList, "UTF-8");

            URL url = new URL(urlStr + param);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestProperty("ClientName","myojiAndroid");
            is = con.getInputStream();
            // No charset is given, so the platform default decodes the bytes.
            reader = new InputStreamReader(is);

            StringBuilder sb = new StringBuilder();
            char[] b = new char[1024];
            int line;
            // Reads up to 1024 chars at a time until read returns -1 at end of stream; line holds
            // the count read, not a text line.
            while(0 <= (line = reader.read(b))) {
                sb.append(b, 0, line);
            }
            str = sb.toString();
        } catch (Exception e) {
        }

        return str;
    }


    /**
     * Turns the list array into one HashMap per entry with fixed keys; jbId, videoId and likeCount
     * are Integers, the coordinates Doubles, the rest strings. A JSONException stops the loop and
     * returns the entries completed before it, so a partial page can result.
     */
    public List<Map<String, Object>> parseJSON(String str) {
        List<Map<String, Object>> videos = new ArrayList<Map<String, Object>>();
        try {
            JSONObject json = new JSONObject(str);
            JSONArray array = json.getJSONArray("list");

            for(int i = 0; i < array.length(); i++) {
                Map<String, Object> item = new HashMap<String, Object>();
                item.put("jbId", array.getJSONObject(i).getInt("jbId"));
                item.put("videoId", array.getJSONObject(i).getInt("videoId"));
                item.put("jbName", array.getJSONObject(i).getString("jbName"));
                item.put("longitude", array.getJSONObject(i).getDouble("longitude"));
                item.put("latitude", array.getJSONObject(i).getDouble("latitude"));
                item.put("prefecture", array.getJSONObject(i).getString("prefecture"));
                item.put("address", array.getJSONObject(i).getString("address"));
                item.put("comment", array.getJSONObject(i).getString("comment"));
                item.put("privateFlg", array.getJSONObject(i).getString("privateFlg"));
                {
                    // videoDate arrives as epoch milliseconds in a string and is formatted in the
                    // device's default time zone.
                    Date date = new Date(Long.parseLong(array.getJSONObject(i).getString("videoDate")));

                    //時刻が00:00なら時刻をカット
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy年M月d日 HH:mm");
                    // Formatting twice drops a midnight time: a value at exactly 00:00 becomes
                    // year, month and day only, while any other time keeps its HH:mm.
                    if(sdf.format(date).endsWith("00:00")) sdf = new SimpleDateFormat("yyyy年M月d日");
                    item.put("videoDate", sdf.format(date));
                }
                item.put("keyImage", array.getJSONObject(i).getString("keyImage"));
                item.put("video", array.getJSONObject(i).getString("video"));
                item.put("liked", array.getJSONObject(i).getString("liked"));
                // Kept as an Integer; the list row shows its toString.
                item.put("likeCount", array.getJSONObject(i).getInt("likeCount"));

                videos.add(item);
            }//for

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return videos;
    }

    /**
     * Returns the total row count across all pages, or 0 when the body is not JSON or lacks
     * rowCounts.
     */
    public int parseJSONRowCounts(String str) {
        int size = 0;
        try {
            JSONObject json = new JSONObject(str);
            size = json.getInt("rowCounts");


        } catch (JSONException e) {
        }
        return size;
    }


    /**
     * Moves to the following page and refetches; for example page "2" becomes "3".
     */
    View.OnClickListener nextSearchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // page is moved before the thread starts, and run reads it through doGet, so the new
            // value is what gets requested. A tap while a fetch is running is ignored.
            if (loading) return;
            loading = true;
            page = Integer.toString(Integer.parseInt(page) + 1);

            // A new dialog replaces the field's reference; handleMessage dismisses it when the
            // fetch completes.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            //スクロールを一番上に
            ScrollView scrollView = getView().findViewById(R.id.scrollView);
            scrollView.scrollTo(0, 0);

            // The fragment itself is the Runnable, so the same run and handler path as onStart is
            // used.
            Runnable runnable = UserVideoFragment.this;
            Thread thread = new Thread(runnable);
            thread.start();
        }
    };

    /**
     * Mirror of the next listener that moves one page back; for example page "3" becomes "2".
     */
    View.OnClickListener previousSearchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same loading guard as the next listener.
            if (loading) return;
            loading = true;
            page = Integer.toString(Integer.parseInt(page) - 1);

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            //スクロールを一番上に
            ScrollView scrollView = getView().findViewById(R.id.scrollView);
            scrollView.scrollTo(0, 0);

            Runnable runnable = UserVideoFragment.this;
            Thread thread = new Thread(runnable);
            thread.start();
        }
    };


    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Called after getMapAsync from the menu switch or after each fetch. It clears the map, adds
     * one marker per video with nonzero coordinates, centers on their midpoint at zoom 8 and, once
     * the map has loaded, fits the camera to the markers.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        // Initialized before BitmapDescriptorFactory is used for the marker icons below.
        MapsInitializer.initialize(getActivity());

        //clear
        mGoogleMap.clear();

        //zoomボタン
        mGoogleMap.getUiSettings().setZoomControlsEnabled(true);
        //マップアプリ連携
        mGoogleMap.getUiSettings().setMapToolbarEnabled(true);

        //center
        double maxLatitude = 0;
        // Starting extents: the maxima start at 0 and the minima at 90 and 180, so positive
        // coordinates narrow them. With no markers the center stays at latitude 45, longitude 90.
        double minLatitude = 90;
        double maxLongitude = 0;
        double minLongitude = 180;

        // Collects each marker position; the bounds built from it drive the final camera fit.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        if (videos != null) {
            for (Map<String, Object> video : videos) {
                double latitude = Double.parseDouble(video.get("latitude").toString());
                double longitude = Double.parseDouble(video.get("longitude").toString());

                // A zero latitude or longitude is skipped: no marker, and no effect on the center
                // or the bounds.
                if (latitude != 0 && longitude != 0) {
                    if (minLatitude > latitude) minLatitude = latitude;
                    if (maxLatitude < latitude) maxLatitude = latitude;
                    if (minLongitude > longitude) minLongitude = longitude;
                    if (maxLongitude < longitude) maxLongitude = longitude;

                    MarkerOptions options = new MarkerOptions();
                    LatLng latLng = new LatLng(latitude, longitude);
                    options.position(latLng);
                    options.title(video.get("jbName").toString());
                    options.snippet(prefectureKanji.get(Integer.parseInt(video.get("prefecture").toString())) + video.get("address").toString());
                    options.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_jinja));
                    Marker marker = mGoogleMap.addMarker(options);
                    // The jbId string is stored on the marker so the info window listener can open
                    // that row's detail screen.
                    marker.setTag(video.get("jbId").toString());

                    builder.include(options.getPosition());
                }
            }

            //InfoWindowクリックリスナー
            mGoogleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    // The tag set when the marker was added is parsed back to an int for
                    // DetailFragment's jbId argument.
                    String jbId = marker.getTag().toString();

                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    Bundle args = new Bundle();
                    args.putInt("jbId", Integer.parseInt(jbId));

                    DetailFragment detailFragment = new DetailFragment();
                    detailFragment.setArguments(args);
                    fragmentTransaction.replace(R.id.fragment, detailFragment, detailFragment.getClass().getSimpleName());
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            });
        }

        // Example: markers at latitudes 34 and 36 and longitudes 135 and 139 put the first camera
        // at 35, 137.
        double previousCameraLatitude = (maxLatitude + minLatitude) / 2;
        double previousCameraLongitude = (maxLongitude + minLongitude) / 2;

        //ズーム
        LatLng latlng = new LatLng(previousCameraLatitude, previousCameraLongitude);
        // Zoom 8 gives a first view until the map loads and the bounds fit below replaces it.
        CameraUpdate camera = CameraUpdateFactory.newLatLngZoom(latlng, 8);
        mGoogleMap.moveCamera(camera);

        //marker範囲に合わせる
        mGoogleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                try {
                    // build throws when no marker was added; the catch then leaves the zoom-8
                    // camera in place.
                    LatLngBounds bounds = builder.build();

                    WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
                    DisplayMetrics metrics = new DisplayMetrics();
                    wm.getDefaultDisplay().getMetrics(metrics);
                    float density = metrics.density;

                    // 30dp of padding around the markers, which is 60 pixels at density 2.0.
                    // Running after the map has loaded means newLatLngBounds has a laid-out map
                    // size to work with.
                    CameraUpdate camera = CameraUpdateFactory.newLatLngBounds(bounds, (int)(30*density));
                    mGoogleMap.moveCamera(camera);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }




    /**
     * Routes the not-logged-in dialog's buttons: positive opens PreferenceFragment to log in,
     * neutral opens UserRegistSelectFragment to register, each with a back-stack entry. Any other
     * button value begins a transaction that is never committed, so nothing changes.
     */
    public class NoLoginListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            switch(which) {
                case DialogInterface.BUTTON_POSITIVE:
                    fragmentTransaction.replace(R.id.fragment, new PreferenceFragment(), "PreferenceFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    fragmentTransaction.replace(R.id.fragment, new UserRegistSelectFragment(), "UserRegistSelectFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    break;
            }
        }
    }




}
