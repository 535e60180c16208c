/*
 * Shows one access ranking of shrines and temples as a scrolling list, with ad slots placed at
 * fixed row positions. onCreate reads the ranking kind, title and comment from the arguments. When
 * the app-wide isSuperPremium flag is "0", it also starts loading three native ads into pre-made
 * containers and one interstitial. onCreateView shows a spinner dialog and starts a worker thread
 * (run) that fetches the house-banner page and then the ranking JSON, keeping the raw text in
 * response. The worker then messages the handler, which parses the JSON, builds one row per entry,
 * puts a house banner or a native ad container at rows 3, 21 and 32, dismisses the dialog and
 * shows the interstitial if one is ready. Tapping an entry or banner opens DetailFragment for its
 * id, or a banner's URL through an ACTION_VIEW intent.
 */
package net.valmetro.goshuin;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ShareCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class RankingFragment extends Fragment implements Runnable {
    /**
     * Argument keys read in onCreate; the creator's Bundle must use these names, with
     * "rankingKind" as an int and the other two as Strings.
     */
    private static final String ARG_PARAM1 = "rankingKind";
    private static final String ARG_PARAM2 = "rankingTitle";
    private static final String ARG_PARAM3 = "comments";
    private OnFragmentInteractionListener mListener;
    /**
     * Sent to the server as the rankingKind query parameter in doGet; stays 0 when the arguments
     * are absent or lack the key, since Bundle.getInt defaults to 0.
     */
    private int rankingKind;
    private String rankingTitle;
    private String comments;
    /**
     * Created and shown in onCreateView and dismissed by the handler once the list is built.
     */
    private ProgressDialog progressDialog;  // 通信時のダイアログ（くるくる）用

    /**
     * Set only by the load callback in loadInterstitial and cleared when a shown ad is dismissed,
     * so non-null means one loaded ad that has not been shown yet.
     */
    private InterstitialAd interstitial;
    /**
     * Current native ad for each slot; each load callback destroys the previous ad before
     * replacing it, and onDetach destroys all three.
     */
    NativeAd nativeAd1;
    NativeAd nativeAd2;
    NativeAd nativeAd3;
    /**
     * Created in onCreate for every user before any ad arrives, so the handler can place them in
     * the list at once; a native ad that loads later is added to a container already on screen.
     * When no ads are requested they stay empty frames.
     */
    FrameLayout ad1Container;
    FrameLayout ad2Container;
    FrameLayout ad3Container;
    /**
     * House-banner candidates for the three ad slots, filled by getButtonLink on the worker
     * thread; each map has the keys image, url, analytics and jbId. A non-empty list makes its
     * slot show the house banner instead of the native ad container.
     */
    List<Map<String, String>> banner1List = new ArrayList<>();
    List<Map<String, String>> banner2List = new ArrayList<>();
    List<Map<String, String>> banner3List = new ArrayList<>();
    /**
     * Index of the chosen candidate in banner1List, banner2List and banner3List, picked once per
     * fetch in getButtonLink; stays 0 while a list is empty.
     */
    int rand = 0;
    int rand2 = 0;
    int rand3 = 0;

    /**
     * Raw ranking body from doGet, written by the worker thread before it sends the handler
     * message and read in handleMessage; null when the request failed.
     */
    String response;

    /**
     * Maps the numeric prefecture code from the JSON to a name by index: 0 is the nationwide
     * label, then the 47 prefectures in the listed order, so code 13 gives 東京都.
     */
    List<String> prefectureKanji = Arrays.asList("全国", "北海道", "青森県", "岩手県", "宮城県", "秋田県", "山形県", "福島県", "茨城県", "栃木県", "群馬県",
            "埼玉県", "千葉県", "東京都", "神奈川県", "新潟県", "富山県", "石川県", "福井県", "山梨県", "長野県", "岐阜県", "静岡県", "愛知県", "三重県",
            "滋賀県", "京都府", "大阪府", "兵庫県", "奈良県", "和歌山県", "鳥取県", "島根県", "岡山県", "広島県", "山口県", "徳島県", "香川県", "愛媛県",
            "高知県", "福岡県", "佐賀県", "長崎県", "熊本県", "大分県", "宮崎県", "鹿児島県", "沖縄県");
    String prefecture = "";

    public RankingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            if (getArguments() != null) {
                // The two String arguments stay null when missing; onCreateView then hides the
                // comment view, and onActivityCreated sets a null title.
                rankingKind = getArguments().getInt(ARG_PARAM1);
                if (getArguments().containsKey(ARG_PARAM2))
                    rankingTitle = getArguments().getString(ARG_PARAM2);
                if (getArguments().containsKey(ARG_PARAM3))
                    comments = getArguments().getString(ARG_PARAM3);
            }
        }
        // 表示部分は初期化しておく
        ad1Container = new FrameLayout(getActivity());
        ad2Container = new FrameLayout(getActivity());
        ad3Container = new FrameLayout(getActivity());
        // Ads are requested only when isSuperPremium equals "0". Any other value skips the three
        // native loads and the interstitial, so the containers stay empty and interstitial stays
        // null.
        if (((GoshuinApplication) getActivity().getApplication()).isSuperPremium.equals("0")) {
            // One AdLoader per slot. The variable is rebuilt for slots 2 and 3, each with its own
            // unit id and target container. Loads are asynchronous, so their arrival order is not
            // fixed, and the handler may lay out the list before any ad arrives.
            AdLoader adLoader = new AdLoader.Builder(getActivity(), "ca-app-pub-0000000000000000/0000000001")
                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        // ネイティブアドが受信できた
                        @Override
                        public void onNativeAdLoaded(NativeAd nativeAd) {
                            // Show the ad.
                            try {
                                // Destroying the old ad before overwriting nativeAd1 releases it;
                                // otherwise its reference would be lost and onDetach could only
                                // destroy the newest one.
                                if (nativeAd1 != null) {
                                    nativeAd1.destroy();
                                }
                                nativeAd1 = nativeAd;
                                // getContext returns null once the fragment is detached, which
                                // makes this line throw; the catch below prints it, so a late ad
                                // callback changes nothing.
                                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                // Inflated with a null root, so the view takes its layout params
                                // only when addView attaches it to the container.
                                NativeAdView adView = (NativeAdView) inflater.inflate(R.layout.native_ad_list, null);
                                displayNativeAd(nativeAd, adView);
                                if(ad1Container != null) {
                                    ad1Container.addView(adView);
                                }
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .withAdListener(new AdListener() {
                        // A failed load is ignored: the slot keeps an empty container, or the
                        // house banner if one was fetched.
                        @Override
                        public void onAdFailedToLoad(LoadAdError e) {
                        }
                    })
                    .withNativeAdOptions(new NativeAdOptions.Builder()
                            .build())
                    .build();

            adLoader.loadAd(new AdRequest.Builder().build());

            // Same flow as slot 1, but the ad goes into nativeAd2 and ad2Container, which the list
            // shows at row 21.
            adLoader = new AdLoader.Builder(getActivity(), "ca-app-pub-0000000000000000/0000000002")
                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        // ネイティブアドが受信できた
                        @Override
                        public void onNativeAdLoaded(NativeAd nativeAd) {
                            // Show the ad.
                            try {
                                if (nativeAd2 != null) {
                                    nativeAd2.destroy();
                                }
                                nativeAd2 = nativeAd;
                                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                NativeAdView adView = (NativeAdView) inflater.inflate(R.layout.native_ad_list, null);
                                displayNativeAd(nativeAd, adView);
                                if(ad2Container != null) {
                                    ad2Container.addView(adView);
                                }
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError e) {
                        }
                    })
                    .withNativeAdOptions(new NativeAdOptions.Builder()
                            .build())
                    .build();

            adLoader.loadAd(new AdRequest.Builder().build());

            // Same flow for slot 3 with nativeAd3 and ad3Container, shown at row 32, which exists
            // only for a list of exactly 30 entries.
            adLoader = new AdLoader.Builder(getActivity(), "ca-app-pub-0000000000000000/0000000003")
                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        // ネイティブアドが受信できた
                        @Override
                        public void onNativeAdLoaded(NativeAd nativeAd) {
                            // Show the ad.
                            try {
                                if (nativeAd3 != null) {
                                    nativeAd3.destroy();
                                }
                                nativeAd3 = nativeAd;
                                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                NativeAdView adView = (NativeAdView) inflater.inflate(R.layout.native_ad_list, null);
                                displayNativeAd(nativeAd, adView);
                                if(ad3Container != null) {
                                    ad3Container.addView(adView);
                                }
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError e) {
                        }
                    })
                    .withNativeAdOptions(new NativeAdOptions.Builder()
                            .build())
                    .build();

            adLoader.loadAd(new AdRequest.Builder().build());
            // Starts the interstitial load while both fetches run; the handler shows it only if it
            // has finished loading by then.
            loadInterstitial();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);	//このフラグを忘れると、フラグメントでオプションメニューが効かない
        View view = inflater.inflate(R.layout.ranking, container, false);
        TextView commentsTextView =  view.findViewById(R.id.commentsTextView);
        // The header comment from the arguments is hidden when null or empty, so no blank text
        // area takes up space.
        if (comments == null || comments.length() == 0) {
            commentsTextView.setVisibility(View.GONE);
        }
        else {
            commentsTextView.setText(comments);
        }
        //ウェイト処理を入れる
        LayoutInflater inflater2 = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The dialog is shown before the worker starts, so it is already on screen when the
        // handler dismisses it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle("通信中");
        progressDialog.setMessage("データ取得中・・・");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The user can cancel it with Back but not by touching outside. Cancelling only closes the
        // dialog: the worker thread keeps running and the handler still fills the list.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        // The fragment itself is the Runnable; run() does both network calls off the main thread,
        // since Android forbids network access on it.
        new Thread(this).start();
        return view;

    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Releases all three native ads when the fragment leaves its activity; mListener is
        // cleared first.
        if (nativeAd1 != null) {
            nativeAd1.destroy();
        }
        if (nativeAd2 != null) {
            nativeAd2.destroy();
        }
        if (nativeAd3 != null) {
            nativeAd3.destroy();
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, including a return from the back stack, so the tiled action bar
        // background is set again each time.
        getActivity().getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_tile));
        try {
            if(!isAdded()) return;
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            // Logs a screen view with the class's simple name as both screen name and class; any
            // failure is printed and ignored.
            firebaseAnalytics.setCurrentScreen( getActivity(), getClass().getSimpleName(),getClass().getSimpleName()) ;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Sets the action bar title from the rankingTitle argument; if there is no action bar
            // this throws, and the catch only prints it.
            getActivity().getActionBar().setTitle(rankingTitle);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater  inflater){
        // Clearing first drops items already added by the activity or other fragments, so the menu
        // holds only the items from R.menu.menu.
        menu.clear();
        inflater.inflate(R.menu.menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share opens the system chooser with a fixed plain-text subject and message; every other
        // item falls through to the default handling.
        if (item.getItemId() == R.id.menu_share ) {   // 共有を選択
            ShareCompat.IntentBuilder   builder = ShareCompat.IntentBuilder.from(getActivity());
            builder.setChooserTitle("共有");
            builder.setSubject("【神社がいいね お寺がいいね】アクセスランキングはこちら");
            builder.setText("【神社がいいね お寺がいいね】アクセスランキングはこちら https://shrine-temple-app.example/");
            builder.setType("text/plain");
            builder.startChooser();
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }
    @Override
    public void run() {
        // Runs on the worker thread. The house-banner page is fetched first, and only for users
        // with isSuperPremium "0". This way the banner lists and rand indexes are complete before
        // the handler reads them; other users keep empty lists.
        if (((GoshuinApplication)getActivity().getApplication()).isSuperPremium.equals("0")) {
            getButtonLink();
        }
        // The ranking body is stored in the shared field first. An empty message with what 0 then
        // hands control to handler, which builds the views on its looper.
        response = doGet();
        // UIに関わる処理はhandlerに任せる
        handler.sendEmptyMessage(0);
    }
    /**
     * Does a blocking GET for the ranking and returns the body as a String, or null on any
     * exception. An HTTP status of 400 or above also gives null, because getInputStream throws.
     * Must run off the main thread.
     */
    public String doGet() {
        String result = null;
        // webアプリが待っているURL
        try {
            // The host comes from the serverUrl string resource, and the path already ends in "?",
            // so the encoded query is appended directly; rankingKind 2 adds rankingKind=2.
            String url = "https://" + getText(R.string.serverUrl) + "/mapp/jinjaBukkakuRankingJSON.htm?";
            // 投げるパラメータ
            List<BasicNameValuePair> param = new ArrayList<>();
            param.add(new BasicNameValuePair("rankingKind", Integer.toString(rankingKind)));

            // URLエンコードする
            String encodeQuery = URLEncodedUtils.format(param,"UTF-8");
            url += encodeQuery;

            URL urlObj = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
            conn.setRequestProperty("ClientName", "myojiAndroid");

            InputStream inputStream = conn.getInputStream();

            // InputStream→Stringの変換
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            StringBuilder sb = new StringBuilder();
            int length = 1024;
            char[] buffer = new char[length];
            int b;
            // Reads in 1024-char chunks until read returns -1. Only the b chars actually read are
            // appended, so a short last chunk adds no stale buffer contents. InputStreamReader
            // uses the platform default charset, which on Android is UTF-8.
            while (true) {
                b = inputStreamReader.read(buffer);
                if (b < 0) {
                    break;
                }
                sb.append(buffer, 0, b);
            }

            result = sb.toString();
        } catch (Exception e) {
            // Any failure (malformed URL, no network, error status) gives null, which
            // handleMessage treats the same as an empty body.
            return null;
        }
        return result;
    }


    /**
     * A Handler built with the no-argument constructor is bound to the looper of the thread that
     * constructs the fragment, normally the main thread, so handleMessage may touch views. It
     * ignores msg and works only from response.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                final List<Map<String, Object>> jinjaList;
                // Only a non-null, non-empty body other than the literal "fail" is parsed.
                // Otherwise the existing rows are left as they are and the code goes straight to
                // dismissing the dialog.
                if (response != null && response.length() != 0 && !response.equals("fail")) {
                    jinjaList = parseJSON(response);
                    LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    LinearLayout linearLayout;
                    WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                    DisplayMetrics metrics = new DisplayMetrics();

                    wm.getDefaultDisplay().getMetrics(metrics);
                    float density = metrics.density;

                    linearLayout =  getView().findViewById(R.id.linearLayout);
                    // Removes rows from any earlier build, so rebuilding does not duplicate the
                    // list.
                    linearLayout.removeAllViews();
                    if (jinjaList != null) {
                        // count is the number of rows including ad slots. The slot at row 3
                        // appears from 3 entries, the one at row 21 from 20 entries, and the one
                        // at row 32 only for exactly 30 entries. For example, 25 entries give 27
                        // rows with ads at 3 and 21, and 2 entries give 2 rows with no ad.
                        int count = jinjaList.size();
                        if (count == 30) {
                            count += 3;
                        }
                        else if (count >= 20) {
                            count += 2;
                        }
                        else if (count >= 3) {
                            count++;
                        }
                        // The loop walks rows, not entries: each ad row uses up an index, so entry
                        // rows map back through idx1 below.
                        for (int i = 0; i < count; i++) {
                            if (i == 3) {   // 表示位置3に広告を埋め込む
                                // A View can have only one parent, and addView throws if it
                                // already has one, so the container is detached from an earlier
                                // list before reuse. The house banner is used instead of the
                                // native ad whenever banner1List has a candidate; otherwise the
                                // container itself is added.
                                final ViewGroup adParent = (ViewGroup)ad1Container.getParent();
                                if (adParent != null) {
                                    adParent.removeView(ad1Container);
                                }
                                // 自社広告が読み込まれていれば自社広告を先に表示する
                                // 自社広告を使うか
                                if (banner1List.size() != 0) {
                                    LayoutInflater adInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    FrameLayout frame = (FrameLayout) adInflater.inflate(R.layout.native_own_ad_list, null);
                                    ImageButton imageButton =  frame.findViewById(R.id.bannerButton);
                                    // GIF banners go through Glide, which can animate them; other
                                    // formats are downloaded by getImageAsyncBanner and set as a
                                    // static bitmap.
                                    if (banner1List.get(rand).get("image").endsWith(".gif")) {
                                        Glide.with(getActivity()).load(banner1List.get(rand).get("image")).into(imageButton);
                                    }
                                    else {
                                        getImageAsyncBanner(banner1List.get(rand).get("image"), imageButton);
                                    }
                                    // The click reads banner1List.get(rand) at tap time. A
                                    // non-empty analytics id is logged under the category
                                    // RankingDailyBanner1. Then a non-empty url opens through
                                    // ACTION_VIEW, or else a non-empty jbId opens DetailFragment;
                                    // with neither, the tap only logs.
                                    imageButton.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            // イベントを送信 自社広告
                                            if (banner1List.get(rand).get("analytics") != null && banner1List.get(rand).get("analytics").length() != 0) {
                                                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                                                Bundle params = new Bundle();
                                                params.putString(FirebaseAnalytics.Param.ITEM_ID, banner1List.get(rand).get("analytics"));
                                                params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
                                                params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "RankingDailyBanner1");
                                                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                                            }
                                            if (banner1List.get(rand).get("url") != null && banner1List.get(rand).get("url").length() != 0) {
                                                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                                        Uri.parse(banner1List.get(rand).get("url")));
                                                startActivity(intent);
                                            } else if (banner1List.get(rand).get("jbId") != null && banner1List.get(rand).get("jbId").length() != 0) {
                                                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                                Bundle bundle = new Bundle();
                                                // jbId must be numeric text; anything else makes
                                                // parseInt throw inside the click listener.
                                                bundle.putInt("jbId", Integer.parseInt(banner1List.get(rand).get("jbId")));
                                                DetailFragment detailFragment = new DetailFragment();
                                                detailFragment.setArguments(bundle);
                                                fragmentTransaction.replace(R.id.fragment, detailFragment, detailFragment.getClass().getSimpleName());
                                                // Added to the back stack so Back returns to this
                                                // ranking, whose view is then recreated and fetched
                                                // again through onCreateView.
                                                fragmentTransaction.addToBackStack(null);
                                                fragmentTransaction.commit();
                                            }
                                        }
                                    });

                                    linearLayout.addView(frame);
                                }
                                else {
                                    // 広告表示
                                    linearLayout.addView(ad1Container);
                                }
                            }
                            else if (i == 21) { // 表示位置21に広告を埋め込む
                                // Same as slot 1 but for row 21, with banner2List, rand2 and the
                                // analytics category RankingDailyBanner2.
                                final ViewGroup adParent = (ViewGroup)ad2Container.getParent();
                                if (adParent != null) {
                                    adParent.removeView(ad2Container);
                                }
                                // 自社広告を使うか
                                if (banner2List.size() != 0) {
                                    LayoutInflater adInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    FrameLayout frame = (FrameLayout) adInflater.inflate(R.layout.native_own_ad_list, null);
                                    ImageButton imageButton = (ImageButton)frame.findViewById(R.id.bannerButton);
                                    if (banner2List.get(rand2).get("image").endsWith(".gif")) {
                                        Glide.with(getActivity()).load(banner2List.get(rand2).get("image")).into(imageButton);
                                    }
                                    else {
                                        getImageAsyncBanner(banner2List.get(rand2).get("image"), imageButton);
                                    }
                                    imageButton.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            // イベントを送信 自社広告
                                            if (banner2List.get(rand2).get("analytics") != null && banner2List.get(rand2).get("analytics").length() != 0) {
                                                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                                                Bundle params = new Bundle();
                                                params.putString(FirebaseAnalytics.Param.ITEM_ID, banner2List.get(rand2).get("analytics"));
                                                params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
                                                params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "RankingDailyBanner2");
                                                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                                            }
                                            if (banner2List.get(rand2).get("url") != null && banner2List.get(rand2).get("url").length() != 0) {
                                                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                                        Uri.parse(banner2List.get(rand2).get("url")));
                                                startActivity(intent);
                                            } else if (banner2List.get(rand2).get("jbId") != null && banner2List.get(rand2).get("jbId").length() != 0){
                                                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                                Bundle bundle = new Bundle();
                                                bundle.putInt("jbId", Integer.parseInt(banner2List.get(rand2).get("jbId")));
                                                DetailFragment detailFragment = new DetailFragment();
                                                detailFragment.setArguments(bundle);
                                                fragmentTransaction.replace(R.id.fragment, detailFragment, detailFragment.getClass().getSimpleName());
                                                fragmentTransaction.addToBackStack(null);
                                                fragmentTransaction.commit();
                                            }
                                        }
                                    });

                                    linearLayout.addView(frame);
                                }
                                else {
                                    // 広告表示
                                    linearLayout.addView(ad2Container);
                                }
                            }
                            else if (i == 32) { // 表示位置32に広告を埋め込む
                                // Same for row 32 with banner3List, rand3 and the category
                                // RankingDailyBanner3; reached only when count is 33, that is,
                                // with 30 entries.
                                final ViewGroup adParent = (ViewGroup)ad3Container.getParent();
                                if (adParent != null) {
                                    adParent.removeView(ad3Container);
                                }
                                // 自社広告を使うか
                                if (banner3List.size() != 0) {
                                    LayoutInflater adInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    FrameLayout frame = (FrameLayout) adInflater.inflate(R.layout.native_own_ad_list, null);
                                    ImageButton imageButton = (ImageButton)frame.findViewById(R.id.bannerButton);
                                    if (banner3List.get(rand3).get("image").endsWith(".gif")) {
                                        Glide.with(getActivity()).load(banner3List.get(rand3).get("image")).into(imageButton);
                                    }
                                    else {
                                        getImageAsyncBanner(banner3List.get(rand3).get("image"), imageButton);
                                    }
                                    imageButton.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            // イベントを送信 自社広告
                                            if (banner3List.get(rand3).get("analytics") != null && banner3List.get(rand3).get("analytics").length() != 0) {
                                                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                                                Bundle params = new Bundle();
                                                params.putString(FirebaseAnalytics.Param.ITEM_ID, banner3List.get(rand3).get("analytics"));
                                                params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
                                                params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "RankingDailyBanner3");
                                                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                                            }

                                            if (banner3List.get(rand3).get("url") != null && banner3List.get(rand3).get("url").length() != 0) {
                                                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                                        Uri.parse(banner3List.get(rand3).get("url")));
                                                startActivity(intent);
                                            } else if (banner3List.get(rand3).get("jbId") != null && banner3List.get(rand3).get("jbId").length() != 0){
                                                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                                Bundle bundle = new Bundle();
                                                bundle.putInt("jbId", Integer.parseInt(banner3List.get(rand3).get("jbId")));
                                                DetailFragment detailFragment = new DetailFragment();
                                                detailFragment.setArguments(bundle);
                                                fragmentTransaction.replace(R.id.fragment, detailFragment, detailFragment.getClass().getSimpleName());
                                                fragmentTransaction.addToBackStack(null);
                                                fragmentTransaction.commit();
                                            }
                                        }
                                    });

                                    linearLayout.addView(frame);
                                }
                                else {
                                    // 広告表示
                                    linearLayout.addView(ad3Container);
                                }
                            }
                            else {
                                // Maps a row index back to an entry index by subtracting one for
                                // each ad row before it. Rows 0 to 2 map to entries 0 to 2 and row
                                // 4 maps to entry 3. Row 20 maps to 19, and row 22 maps to 20 (22,
                                // minus one for row 3, is 21, which is at least 20, so one more is
                                // subtracted). With 30 entries, row 31 maps to 29, the last entry.
                                int idx1 = i;
                                if (idx1 > 3) {
                                    idx1--;
                                }
                                if (idx1 >= 20) {
                                    idx1--;
                                }
                                View view2 = inflater.inflate(R.layout.ranking_list, null);
                                TextView rankTextView = (TextView) view2.findViewById(R.id.rankTextView);
                                TextView nameTextView = (TextView) view2.findViewById(R.id.nameTextView);
                                TextView addressTextView = (TextView) view2.findViewById(R.id.addressTextView);
                                ImageView imageView = (ImageView) view2.findViewById(R.id.imageView);
                                // Raw Map from parseJSON; every value in it is a String.
                                Map map = jinjaList.get(idx1);
                                // The rank shown is the entry position plus one, so it follows the
                                // server's order and skips ad rows.
                                rankTextView.setText(Integer.toString(idx1 + 1) + "位");
                                nameTextView.setText(map.get("jbName").toString());
                                // The prefecture value must parse to an index from 0 to 47 in
                                // prefectureKanji; the address is appended to the prefecture name
                                // with no separator.
                                addressTextView.setText(prefectureKanji.get(Integer.parseInt(map.get("prefecture").toString())) + map.get("address").toString());
                                try {
                                    // A missing or empty jbPicture shows the bundled placeholder;
                                    // otherwise that file name is loaded from the server's
                                    // uploadImages path.
                                    if (map.get("jbPicture")  == null || map.get("jbPicture").toString().length() == 0) {
                                        imageView.setImageResource(R.drawable.no_photo_jinja);
                                    }
                                    else {
                                        RequestCreator requestCreator = Picasso.get().load("https://" + getText(R.string.serverUrl) + "/uploadImages/" + map.get("jbPicture").toString());
                                        // The target is 60dp in pixels, so density 2.0 gives 120
                                        // by 120; centerInside scales the image to fit within that
                                        // box without cropping. Errors are swallowed so one bad
                                        // picture cannot stop the list.
                                        requestCreator.resize((int)(60 * density), (int)(60 * density)).centerInside().into(imageView);
                                    }
                                }
                                catch (Exception e) {
                                }

                                // Copied to a local so the listener captures this row's entry
                                // index.
                                int positionF = idx1;
                                view2.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        // The entry's jbId is read at tap time and passed with
                                        // from set to "rank", which banner taps do not set. With
                                        // no FragmentManager, as when detached, the tap does
                                        // nothing.
                                        int jbId = Integer.parseInt(jinjaList.get(positionF).get("jbId").toString());
                                        FragmentManager fragmentManager = getFragmentManager();
                                        if (fragmentManager != null) {
                                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                            Bundle bundle = new Bundle();
                                            bundle.putInt("jbId", jbId);
                                            bundle.putString("from", "rank");
                                            DetailFragment detailFragment = new DetailFragment();
                                            detailFragment.setArguments(bundle);
                                            fragmentTransaction.replace(R.id.fragment, detailFragment, detailFragment.getClass().getSimpleName());
                                            fragmentTransaction.addToBackStack(null);
                                            fragmentTransaction.commit();
                                        }
                                    }
                                });

                                // Entry rows, banners and ad containers are all appended in loop
                                // order, so row order on screen matches the row index.
                                linearLayout.addView(view2);
                            }
                        }
                    }
                }
                // ダイアログ終了
                if (progressDialog != null && progressDialog.isShowing()) {
                    // The dialog is dismissed whether or not the fetch succeeded, but only if
                    // nothing above threw.
                    progressDialog.dismiss();
                }
                // 全画面広告を表示するか
                if (((GoshuinApplication)getActivity().getApplication()).isSuperPremium.equals("0")) {
                    //　全画面広告を表示
                    if (interstitial != null) {
                        // Shown only when isSuperPremium is "0" and the interstitial has finished
                        // loading by now; this code does not show one that loads later.
                        showInterstitial();
                    }
                }
            }
            catch (Exception e) {
                // Any exception, such as a null activity after leaving the screen or a prefecture
                // code outside the list, ends this message's work here and is only printed.
                e.printStackTrace();
            }
        }

    };

    /**
     * Turns the ranking body into a list of maps with the keys jbId, jbName, prefecture, address
     * and jbPicture, read as strings from the "list" array of the root object. Never returns null:
     * an invalid body or one without "list" gives an empty list.
     */
    public List<Map<String, Object>> parseJSON(String jsonString) {

        JSONObject rootObject;
        List<Map<String, Object>> list = new ArrayList<>();		// 返却するリスト

        try {
            // parse JSON string
            rootObject = new JSONObject(jsonString);
            // 配列部分のみ取り出し
            JSONArray jsonArray = rootObject.getJSONArray("list");
            // Every item needs all five keys: getString throws on a missing key, which stops the
            // loop and returns the entries parsed before it. Numeric values are converted, so
            // "jbId": 12 becomes "12".
            for (int idx = 0; idx < jsonArray.length(); idx++) {
                Map<String, Object> map = new HashMap<String, Object>();

                map.put("jbId",   jsonArray.getJSONObject(idx).getString("jbId"));
                map.put("jbName",   jsonArray.getJSONObject(idx).getString("jbName"));
                map.put("prefecture", jsonArray.getJSONObject(idx).getString("prefecture"));
                map.put("address", jsonArray.getJSONObject(idx).getString("address"));
                map.put("jbPicture",   jsonArray.getJSONObject(idx).getString("jbPicture"));

                list.add(map);
            }
        } catch (JSONException e) {
        }
        return list;
    }
    /**
     * Runs on the worker thread. It fetches the house-banner HTML page and fills banner1List to
     * banner3List and the rand indexes from it. Up to three candidates are read per slot, each
     * from four div ids ending in image, analytics, url and jbId. If the fetch fails it returns,
     * leaving the lists unchanged.
     */
    void getButtonLink() {
        String result;
        // webアプリが待っているURL
        String url = "https://banner.example/android/bannerLink.html";
        try {
            // Same GET pattern as doGet, with the same ClientName header and no query string.
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestProperty("ClientName", "myojiAndroid");

            // InputStreamを取得
            InputStream inputStream = conn.getInputStream();

            // InputStream→Stringの変換
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            StringBuilder sb = new StringBuilder();

            int length = 1024;
            char[] buffer = new char[length];
            int b;
            while (true) {
                b = inputStreamReader.read(buffer);
                if (b < 0) {
                    break;
                }
                sb.append(buffer, 0, b);
            }
            result = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // One variable per slot, candidate and field: 3 slots by 3 candidates by 4 fields. Each
        // starts empty, so an id missing from the page leaves its field "".
        String d1_1image = "";
        String d1_1url = "";
        String d1_1analytics = "";
        String d1_1jbId = "";
        String d1_2image = "";
        String d1_2url = "";
        String d1_2analytics = "";
        String d1_2jbId = "";
        String d1_3image = "";
        String d1_3url = "";
        String d1_3analytics = "";
        String d1_3jbId = "";
        String d2_1image = "";
        String d2_1url = "";
        String d2_1analytics = "";
        String d2_1jbId = "";
        String d2_2image = "";
        String d2_2url = "";
        String d2_2analytics = "";
        String d2_2jbId = "";
        String d2_3image = "";
        String d2_3url = "";
        String d2_3analytics = "";
        String d2_3jbId = "";
        String d3_1image = "";
        String d3_1url = "";
        String d3_1analytics = "";
        String d3_1jbId = "";
        String d3_2image = "";
        String d3_2url = "";
        String d3_2analytics = "";
        String d3_2jbId = "";
        String d3_3image = "";
        String d3_3url = "";
        String d3_3analytics = "";
        String d3_3jbId = "";
        Element element;
        Iterator<Element> ite;
        try {
            // Every div in the page is checked against the ids by exact match; if an id repeats,
            // the text of the last matching div is kept. Divs with other ids are ignored.
            Document document = Jsoup.parse(result);
            Elements items = document.select("div");
            if (items.size() != 0) {
                ite = items.iterator();
                while (ite.hasNext()) {
                    element = ite.next();
                    // The page must use these exact ids: slots 1 and 2 use the prefix
                    // bannerRankingDaily and slot 3 uses bannerDailyRanking.
                    if (element.id().equals("bannerRankingDaily1_1image")) {
                        d1_1image = element.text();
                    } else if (element.id().equals("bannerRankingDaily1_1analytics")) {
                        d1_1analytics = element.text();
                    } else if (element.id().equals("bannerRankingDaily1_1url")) {
                        d1_1url = element.text();
                    } else if (element.id().equals("bannerRankingDaily1_1jbId")) {
                        d1_1jbId = element.text();
                    }
                    else if (element.id().equals("bannerRankingDaily1_2image")) {
                        d1_2image = element.text();
                    } else if (element.id().equals("bannerRankingDaily1_2analytics")) {
                        d1_2analytics = element.text();
                    } else if (element.id().equals("bannerRankingDaily1_2url")) {
                        d1_2url = element.text();
                    } else if (element.id().equals("bannerRankingDaily1_2jbId")) {
                        d1_2jbId = element.text();
                    }
                    else if (element.id().equals("bannerRankingDaily1_3image")) {
                        d1_3image = element.text();
                    } else if (element.id().equals("bannerRankingDaily1_3analytics")) {
                        d1_3analytics = element.text();
                    } else if (element.id().equals("bannerRankingDaily1_3url")) {
                        d1_3url = element.text();
                    } else if (element.id().equals("bannerRankingDaily1_3jbId")) {
                        d1_3jbId = element.text();
                    }
                    else if (element.id().equals("bannerRankingDaily2_1image")) {
                        d2_1image = element.text();
                    } else if (element.id().equals("bannerRankingDaily2_1analytics")) {
                        d2_1analytics = element.text();
                    } else if (element.id().equals("bannerRankingDaily2_1url")) {
                        d2_1url = element.text();
                    } else if (element.id().equals("bannerRankingDaily2_1jbId")) {
                        d2_1jbId = element.text();
                    }
                    else if (element.id().equals("bannerRankingDaily2_2image")) {
                        d2_2image = element.text();
                    } else if (element.id().equals("bannerRankingDaily2_2analytics")) {
                        d2_2analytics = element.text();
                    } else if (element.id().equals("bannerRankingDaily2_2url")) {
                        d2_2url = element.text();
                    } else if (element.id().equals("bannerRankingDaily2_2jbId")) {
                        d2_2jbId = element.text();
                    }
                    else if (element.id().equals("bannerRankingDaily2_3image")) {
                        d2_3image = element.text();
                    } else if (element.id().equals("bannerRankingDaily2_3analytics")) {
                        d2_3analytics = element.text();
                    } else if (element.id().equals("bannerRankingDaily2_3url")) {
                        d2_3url = element.text();
                    } else if (element.id().equals("bannerRankingDaily2_3jbId")) {
                        d2_3jbId = element.text();
                    }
                    else if (element.id().equals("bannerDailyRanking3_1image")) {
                        d3_1image = element.text();
                    } else if (element.id().equals("bannerDailyRanking3_1analytics")) {
                        d3_1analytics = element.text();
                    } else if (element.id().equals("bannerDailyRanking3_1url")) {
                        d3_1url = element.text();
                    } else if (element.id().equals("bannerDailyRanking3_1jbId")) {
                        d3_1jbId = element.text();
                    }
                    else if (element.id().equals("bannerDailyRanking3_2image")) {
                        d3_2image = element.text();
                    } else if (element.id().equals("bannerDailyRanking3_2analytics")) {
                        d3_2analytics = element.text();
                    } else if (element.id().equals("bannerDailyRanking3_2url")) {
                        d3_2url = element.text();
                    } else if (element.id().equals("bannerDailyRanking3_2jbId")) {
                        d3_2jbId = element.text();
                    }
                    else if (element.id().equals("bannerDailyRanking3_3image")) {
                        d3_3image = element.text();
                    } else if (element.id().equals("bannerDailyRanking3_3analytics")) {
                        d3_3analytics = element.text();
                    } else if (element.id().equals("bannerDailyRanking3_3url")) {
                        d3_3url = element.text();
                    } else if (element.id().equals("bannerDailyRanking3_3jbId")) {
                        d3_3jbId = element.text();
                    }
                }
            }
            // A candidate is kept only when its image text is non-empty; its url, analytics and
            // jbId may be empty. Kept candidates stay in page order 1, 2, 3, skipping any gaps.
            if (d1_1image != null && d1_1image.length() != 0) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("image", d1_1image);
                map.put("url", d1_1url);
                map.put("analytics", d1_1analytics);
                map.put("jbId", d1_1jbId);
                banner1List.add(map);
            }
            if (d1_2image != null && d1_2image.length() != 0) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("image", d1_2image);
                map.put("url", d1_2url);
                map.put("analytics", d1_2analytics);
                map.put("jbId", d1_2jbId);
                banner1List.add(map);
            }
            if (d1_3image != null && d1_3image.length() != 0) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("image", d1_3image);
                map.put("url", d1_3url);
                map.put("analytics", d1_3analytics);
                map.put("jbId", d1_3jbId);
                banner1List.add(map);
            }
            // bannerList内からランダムに選ぶ
            if (!banner1List.isEmpty()) {
                // Picks an index in [0, size): with two candidates, a Math.random() of 0.73 gives
                // 1.46, truncated to 1. This happens once per fetch, so the chosen banner stays
                // the same until run() fetches again.
                rand = (int) (Math.random() * banner1List.size());
            }
            // Builds slot 2's candidates the same way, from the bannerRankingDaily2 ids.
            if (d2_1image != null && d2_1image.length() != 0) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("image", d2_1image);
                map.put("url", d2_1url);
                map.put("analytics", d2_1analytics);
                map.put("jbId", d2_1jbId);
                banner2List.add(map);
            }
            if (d2_2image != null && d2_2image.length() != 0) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("image", d2_2image);
                map.put("url", d2_2url);
                map.put("analytics", d2_2analytics);
                map.put("jbId", d2_2jbId);
                banner2List.add(map);
            }
            if (d2_3image != null && d2_3image.length() != 0) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("image", d2_3image);
                map.put("url", d2_3url);
                map.put("analytics", d2_3analytics);
                map.put("jbId", d2_3jbId);
                banner2List.add(map);
            }
            // bannerList内からランダムに選ぶ
            if (!banner2List.isEmpty()) {
                rand2 = (int) (Math.random() * banner2List.size());
            }
            // Builds slot 3's candidates the same way, from the bannerDailyRanking3 ids.
            if (d3_1image != null && d3_1image.length() != 0) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("image", d3_1image);
                map.put("url", d3_1url);
                map.put("analytics", d3_1analytics);
                map.put("jbId", d3_1jbId);
                banner3List.add(map);
            }
            if (d3_2image != null && d3_2image.length() != 0) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("image", d3_2image);
                map.put("url", d3_2url);
                map.put("analytics", d3_2analytics);
                map.put("jbId", d3_2jbId);
                banner3List.add(map);
            }
            if (d3_3image != null && d3_3image.length() != 0) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("image", d3_3image);
                map.put("url", d3_3url);
                map.put("analytics", d3_3analytics);
                map.put("jbId", d3_3jbId);
                banner3List.add(map);
            }
            // bannerList内からランダムに選ぶ
            if (!banner3List.isEmpty()) {
                rand3 = (int) (Math.random() * banner3List.size());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Downloads an image on the AsyncTask thread pool and sets it on the button on the main thread
     * when done, so several banners can load in parallel. Used for house banners that are not
     * GIFs.
     */
    public void getImageAsyncBanner(final String imageUrl, final ImageButton imageButton) {
        new AsyncTask<String, Integer, Bitmap>() {
            String result;
            @Override
            protected void onPreExecute() {
            }
            @Override
            protected Bitmap doInBackground(String... params) {
                try {
                    // Any failure, such as a malformed URL, no network or undecodable data,
                    // returns null instead of a bitmap.
                    URL url = new URL(imageUrl);
                    Bitmap bitmap = null;
                    InputStream input;
                    input = url.openStream();
                    bitmap = BitmapFactory.decodeStream(input);
                    return bitmap;
                } catch (Exception e) {
                    return null;
                }
            }
            @Override
            protected void onPostExecute(Bitmap bitmap) {
                try {
                    // A null bitmap clears the button's image; the button is made visible either
                    // way.
                    imageButton.setImageBitmap(bitmap);
                    imageButton.setVisibility(View.VISIBLE);
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fills the headline, body and call-to-action views from the ad and registers each of them,
     * along with the media view, with the NativeAdView. setNativeAd comes last so the ad is tied
     * to views already registered. The layout must contain these four ids; otherwise this throws,
     * and the load callback's catch prints it.
     */
    private void displayNativeAd(NativeAd nativeAd, NativeAdView adView) {
        MediaView mediaView = adView.findViewById(R.id.mediaView);
        adView.setMediaView(mediaView);
        // Set other ad assets.
        TextView textView = (TextView) adView.findViewById(R.id.headlineTextView);
        textView.setText(nativeAd.getHeadline());
        adView.setHeadlineView(textView);
        textView = (TextView) adView.findViewById(R.id.bodyTextView);
        textView.setText(nativeAd.getBody());
        adView.setBodyView(textView);
        Button button = (Button) adView.findViewById(R.id.button);
        button.setText(nativeAd.getCallToAction());
        adView.setCallToActionView(button);
        adView.setNativeAd(nativeAd);

    }
    /**
     * Starts an asynchronous interstitial load; success stores the ad in interstitial, and failure
     * leaves it as it was. Called from onCreate only.
     */
    public void loadInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAdLoadCallback interstitialAdLoadCallback = new InterstitialAdLoadCallback() {
            @Override
            // フルスクリーン広告が広告リクエストに応答
            public void onAdLoaded(InterstitialAd interstitialAd) {
                // Stored in the outer field so the handler's null check can see it.
                RankingFragment.this.interstitial = interstitialAd;
                // Clearing the field when the ad is dismissed means the same ad is never shown
                // twice.
                FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.
                        interstitial = null;
                    }
                };
                interstitial.setFullScreenContentCallback(fullScreenContentCallback);
            }
            // フルスクリーン広告がリクエストに応答しなかった
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
            }
        };
        // Uses the current activity, so it must be called while the fragment is attached, as in
        // onCreate.
        InterstitialAd.load(getActivity(), "ca-app-pub-0000000000000000/0000000004", adRequest,
                interstitialAdLoadCallback);

    }

    /**
     * Shows the loaded interstitial over the activity; with none loaded it does nothing.
     */
    public void showInterstitial() {
        // Show the ad if it's ready.
        if (interstitial != null) {
            interstitial.show(getActivity());
        }
    }
}
