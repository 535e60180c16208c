/*
 * Shows a ranking of sites by autograph count, filtered by prefecture and by kind, with native
 * ads, house banners and an interstitial mixed into the list. onCreateView sets up a prefecture
 * spinner, two toggles that switch each other off and a search button, then starts a worker thread
 * that runs run(). The first load and every search take the same path. run() fetches the banner
 * page for non-premium users, then fetches the ranking JSON with doGet, stores it in jsonResponse
 * and signals handler. On the main thread, handler parses the JSON with parseJSON and rebuilds the
 * rows, putting ad slots at fixed positions. Native and interstitial ads are requested in
 * onCreate, and the native ads are destroyed in onDetach.
 */
package net.valmetro.goshuin;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Implements Runnable so the fragment itself can be handed to a new Thread: run() is the
 * background half of each load and handler is the main-thread half.
 */
public class AutographRankingFragment extends Fragment implements Runnable {

    /**
     * Listener reference, set to null in onDetach.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Raw body of the latest ranking response. The worker thread in run() writes it before sending
     * the message, and handler reads it. It is null when doGet failed.
     */
    String jsonResponse;
    /**
     * Containers for the three native ads that last for the fragment's life. The ad load callbacks
     * add ad views to them whenever ads arrive, and handler puts each container into the list at
     * its slot. An ad that loads after the list is built therefore still appears.
     */
    FrameLayout adFrame1;
    FrameLayout adFrame2;
    FrameLayout adFrame3;

    /**
     * House banner candidates for each ad slot, filled by getButtonLink. Each map holds image,
     * url, analytics and jbId strings. A list that is not empty takes priority over the native ad
     * for that slot.
     */
    List<Map<String, String>> banner1List = new ArrayList<Map<String, String>>();
    List<Map<String, String>> banner2List = new ArrayList<Map<String, String>>();
    List<Map<String, String>> banner3List = new ArrayList<Map<String, String>>();
    /**
     * Which entry of each banner list is shown and acted on. getButtonLink picks it at random
     * after filling the list; otherwise it stays at 0.
     */
    int banner1Index = 0;
    int banner2Index = 0;
    int banner3Index = 0;

    /**
     * Spinner labels and the lookup for prefecture names. Index 0 is the nationwide entry and
     * indexes 1 to 47 are the prefectures, so both a spinner position and a numeric prefecture
     * code from the response index it directly.
     */
    List<String> prefectureKanji = Arrays.asList("全国","北海道","青森県",
            "岩手県","宮城県","秋田県","山形県","福島県",
            "茨城県","栃木県","群馬県","埼玉県",
            "千葉県","東京都","神奈川県","新潟県",
            "富山県","石川県","福井県","山梨県",
            "長野県","岐阜県","静岡県","愛知県",
            "三重県","滋賀県","京都府","大阪府",
            "兵庫県","奈良県","和歌山県",
            "鳥取県","島根県","岡山県",
            "広島県","山口県","徳島県",
            "香川県","愛媛県","高知県",
            "福岡県","佐賀県","長崎県",
            "熊本県","大分県","宮崎県",
            "鹿児島県","沖縄県");
    /**
     * Query value for the prefecture filter: empty for nationwide, otherwise the spinner position
     * as two digits.
     */
    String prefecture = "";
    /**
     * Query value for the kind filter: "1" while jinjaToggleButton is on and "2" while
     * oteraToggleButton is on. It starts at "1" for the first load.
     */
    String jbKind = "1";
    /**
     * Spinner dialog shown while a fetch runs. Each search replaces it with a new instance, and
     * handler dismisses it.
     */
    private ProgressDialog progressDialog;
    /**
     * The loaded interstitial. It is null before a load succeeds and again after the user
     * dismisses the ad.
     */
    private InterstitialAd interstitial;
    /**
     * The native ad currently held for each slot. Each is destroyed before it is replaced, and
     * again in onDetach.
     */
    NativeAd nativeAd1;
    NativeAd nativeAd2;
    NativeAd nativeAd3;


    public AutographRankingFragment() {
        // Required empty public constructor
    }

    /**
     * Creates the ad containers before any view exists, so the ad callbacks have somewhere to put
     * their views. For non-premium users only, it then starts three native ad loads and the
     * interstitial load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
        adFrame1 = new FrameLayout(getActivity());
        adFrame2 = new FrameLayout(getActivity());
        adFrame3 = new FrameLayout(getActivity());
        // isSuperPremium is compared as a string, and only "0" leads to ad loading. run() and
        // handler use the same test.
        if (((GoshuinApplication) getActivity().getApplication()).isSuperPremium.equals("0")) {
            // Each of the three loaders feeds one slot. This one keeps its ad in nativeAd1 and
            // puts the view into adFrame1; the other two do the same with nativeAd2/adFrame2 and
            // nativeAd3/adFrame3.
            AdLoader adLoader = new AdLoader.Builder(getActivity(), "YOUR_NATIVE_AD_UNIT_ID_1")
                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(NativeAd ad) {
                            try {
                                // Any ad already held for this slot is released before the
                                // reference is overwritten.
                                if (nativeAd1 != null) {
                                    nativeAd1.destroy();
                                }
                                nativeAd1 = ad;
                                // The view is inflated without a parent and becomes attached when
                                // added to adFrame1. If anything here throws, for example because
                                // there is no context once the fragment has gone, the trace is
                                // printed and the ad is not shown.
                                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                NativeAdView adView = (NativeAdView) inflater.inflate(R.layout.native_ad_list, null);
                                displayNativeAd(ad, adView);
                                if (adFrame1 != null) {
                                    adFrame1.addView(adView);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).withAdListener(new AdListener() {
                        // Load failures are ignored, and the slot's container stays empty.
                        @Override
                        public void onAdFailedToLoad(LoadAdError error) {
                        }
                    }).withNativeAdOptions(new NativeAdOptions.Builder().build())
                    .build();
            // The request is asynchronous; the result arrives through the listener above.
            adLoader.loadAd(new AdRequest.Builder().build());

            // Same pattern for slot 2, with nativeAd2 and adFrame2.
            AdLoader adLoader2 = new AdLoader.Builder(getActivity(), "YOUR_NATIVE_AD_UNIT_ID_2")
                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(NativeAd ad) {
                            try {
                                if (nativeAd2 != null) {
                                    nativeAd2.destroy();
                                }
                                nativeAd2 = ad;
                                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                NativeAdView adView = (NativeAdView) inflater.inflate(R.layout.native_ad_list, null);
                                displayNativeAd(ad, adView);
                                if (adFrame2 != null) {
                                    adFrame2.addView(adView);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError error) {
                        }
                    }).withNativeAdOptions(new NativeAdOptions.Builder().build())
                    .build();
            adLoader2.loadAd(new AdRequest.Builder().build());

            // Same pattern for slot 3, with nativeAd3 and adFrame3.
            AdLoader adLoader3 = new AdLoader.Builder(getActivity(), "YOUR_NATIVE_AD_UNIT_ID_3")
                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(NativeAd ad) {
                            try {
                                if (nativeAd3 != null) {
                                    nativeAd3.destroy();
                                }
                                nativeAd3 = ad;
                                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                NativeAdView adView = (NativeAdView) inflater.inflate(R.layout.native_ad_list, null);
                                displayNativeAd(ad, adView);
                                if (adFrame3 != null) {
                                    adFrame3.addView(adView);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError error) {
                        }
                    }).withNativeAdOptions(new NativeAdOptions.Builder().build())
                    .build();
            adLoader3.loadAd(new AdRequest.Builder().build());

            // Loads the interstitial that handler shows after a response arrives.
            loadInterstitial();
        }
    }

    /**
     * Builds the filter controls, then starts the first load right away with the default filter:
     * nationwide, kind "1".
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.ranking_daily, container, false);
        Spinner prefectureSpinner = (Spinner)view.findViewById(R.id.prefectureSpinner);
        // The adapter uses prefectureKanji directly, so spinner positions match its indexes.
        ArrayAdapter<String> prefectureAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item,
                prefectureKanji);
        prefectureAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        prefectureSpinner.setAdapter(prefectureAdapter);

        final ToggleButton jinjaToggleButton = (ToggleButton)view.findViewById(R.id.jinjaToggleButton);
        final ToggleButton oteraToggleButton = (ToggleButton)view.findViewById(R.id.oteraToggleButton);
        // The two toggles act as a pair: changing one sets the other to the opposite state.
        // CompoundButton.setChecked notifies its listener only when the state actually changes, so
        // the calls back and forth stop after one round. jbKind changes only when a toggle is
        // turned on.
        jinjaToggleButton.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                oteraToggleButton.setChecked(!isChecked);
                if (isChecked) {
                    jbKind = "1";
                }
            }});
        oteraToggleButton.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                jinjaToggleButton.setChecked(!isChecked);
                if (isChecked) {
                    jbKind = "2";
                }
            }});

        // Each tap shows a new progress dialog, turns the spinner position into the query value
        // and starts another worker thread. jbKind has already been set by the toggles.
        final Button searchButton = (Button)view.findViewById(R.id.searchButton);
        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setTitle("通信中");
                progressDialog.setMessage("データ取得中・・・");
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
                Spinner prefectureSpinner = (Spinner)getView().findViewById(R.id.prefectureSpinner);
                // Example: position 7 becomes "07" and position 13 becomes "13". Position 0,
                // nationwide, is then replaced with an empty string, so no prefecture is sent.
                prefecture = String.format("%02d", prefectureSpinner.getSelectedItemPosition());
                if (prefectureSpinner.getSelectedItemPosition() == 0) {
                    prefecture = "";
                }
                // run() does network I/O, so it runs off the main thread; the results come back
                // through handler.
                Thread thread = new Thread(AutographRankingFragment.this);
                thread.start();
            }});

        LayoutInflater inflater_ = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Initial load: the same dialog and worker thread as the search button, using the field
        // defaults.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle("通信中");
        progressDialog.setMessage("データ取得中・・・");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        Thread thread = new Thread(AutographRankingFragment.this);
        thread.start();

        return view;
    }

    /**
     * Destroys the native ads when the fragment leaves its activity. The ad containers and banner
     * lists are kept.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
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

    /**
     * Sets the action bar background on every start, then reports the screen to Firebase Analytics
     * with the class's simple name as both screen name and class. The isAdded check and the catch
     * apply only to the analytics part.
     */
    @Override
     public void onStart() {
        super.onStart();
        getActivity().getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_tile));
        try {
            if (isAdded() == false) {
                return;
            }
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            firebaseAnalytics.setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the action bar title. Any exception, such as there being no action bar, is printed
     * rather than thrown.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            getActivity().getActionBar().setTitle("御朱印数ランキング");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Background half of a load. For non-premium users the banner page is fetched first, so the
     * banner lists are filled before handler reads them for the ad slots. jsonResponse is set
     * before the message is sent, so handler sees this run's result.
     */
    @Override
    public void run() {
        if (((GoshuinApplication) getActivity().getApplication()).isSuperPremium.equals("0")) {
            getButtonLink();
        }
        String responseStr = doGet();
        jsonResponse = responseStr;
        // An empty message with what set to 0; handleMessage does not look at what.
        handler.sendEmptyMessage(0);
    }

    /**
     * Requests the ranking for the current prefecture and jbKind and returns the whole body as a
     * string. It returns null if anything fails, including a network error or an error status that
     * makes getInputStream throw.
     */
    public String doGet() {
        HttpURLConnection con = null;
        InputStream is = null;
        String param = "";

        try {
            // serverUrl is a host resource. The path and a trailing "?" are added here, and the
            // encoded parameters follow.
            final String GET_URL = "https://" + getText(R.string.serverUrl) + "/mapp/autographRankingJSON.htm?";
            // URLエンコード
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("prefecture", prefecture));
            nvps.add(new BasicNameValuePair("jbKind", jbKind));
            // Example: prefecture "13" and jbKind "2" give prefecture=13&jbKind=2. For nationwide
            // the prefecture parameter is still sent, with an empty value.
            param = URLEncodedUtils.format(nvps, "UTF-8");

            java.net.URL url = new java.net.URL(GET_URL + param); // URLの作成
            con = (HttpURLConnection) url.openConnection(); // 接続
            // Every ranking request from this fragment carries the ClientName header.
            con.setRequestProperty("ClientName","myojiAndroid");
            is = con.getInputStream();
            // The reader uses the platform default charset, which is UTF-8 on Android.
            InputStreamReader inputStreamReader = new InputStreamReader(is);
            StringBuilder builder = new StringBuilder();
            char[] buffer = new char[1024];
            int length;
            // read returns -1 at the end of the stream. A read of 0 appends nothing and the loop
            // goes on.
            while ((length = inputStreamReader.read(buffer)) >= 0) {
                builder.append(buffer, 0, length);
            }
            return builder.toString();
        }catch (Exception e) {
        }
        // Reached only after an exception is caught; handler treats null as no data.
        return null;
    }

    /**
     * Main-thread half of a load. It is built without a Looper argument, so it is bound to the
     * looper of the thread that constructs the fragment; that has to be the main thread for the
     * view work below.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                // A response that is null, empty or "fail" leaves the current rows as they are;
                // the dialog is still dismissed below.
                if (jsonResponse == null || jsonResponse.length() == 0 || jsonResponse.equals("fail")) {
                } else {
                    // parseJSON returns an empty list rather than null, so an empty ranking clears
                    // the rows and adds none.
                    List<Map<String, Object>> jbList = parseJSON(jsonResponse);

                    LayoutInflater inflater = (LayoutInflater)getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    WindowManager windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
                    DisplayMetrics metrics = new DisplayMetrics();
                    windowManager.getDefaultDisplay().getMetrics(metrics);
                    float scale = metrics.density;

                    // All rows go into the linearLayout container in the fragment's view.
                    LinearLayout layout1 = (LinearLayout)getView().findViewById(R.id.linearLayout);
                    // The previous rows are removed so each search starts fresh. The ad containers
                    // leave with them and are added again below.
                    layout1.removeAllViews();
                    if (jbList != null) {
                        // jbCount becomes the number of rows: entries plus the ad slots that fit.
                        // Slot 1 is at position 3 once there are at least 3 entries, and slot 2 at
                        // position 21 once there are at least 20. Slot 3 is at position 32 when
                        // the count reaches 33. Example: 30 entries give 33 rows, 25 give 27, 5
                        // give 6, and 2 give 2 with no ad.
                        int jbCount = jbList.size();
                        if (jbCount == 30) {
                            jbCount = jbCount + 3;
                        } else if (jbCount >= 20) {
                            jbCount = jbCount + 2;
                        } else if (jbCount >= 3) {
                            jbCount = jbCount + 1;
                        }
                        for (int i = 0; i < jbCount; i++) {
                            // First ad slot, placed after the third ranked entry.
                            if (i == 3) {
                                // A view can have only one parent, and addView throws if it
                                // already has one, so adFrame1 is detached from wherever it was
                                // last placed before it is reused.
                                ViewGroup viewGroup = (ViewGroup) adFrame1.getParent();
                                if (viewGroup != null) {
                                    viewGroup.removeView(adFrame1);
                                }
                                // When the banner page supplied a house banner for this slot, it
                                // takes the place of the native ad.
                                if (banner1List.size() != 0) {
                                    LayoutInflater inflater2 = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    FrameLayout frameLayout = (FrameLayout) inflater2.inflate(R.layout.native_own_ad_list, null);
                                    // The banner image loads into this button, and the click
                                    // handler below decides what a tap does.
                                    final ImageButton bannerButton = (ImageButton) frameLayout.findViewById(R.id.bannerButton);
                                    // GIF images go through Glide, which can animate them. Other
                                    // formats are decoded as a single bitmap by
                                    // getImageAsyncBanner.
                                    if (banner1List.get(banner1Index).get("image").endsWith(".gif")) {
                                        Glide.with(getActivity())
                                                .load(banner1List.get(banner1Index).get("image"))
                                                .into(bannerButton);
                                    } else {
                                        getImageAsyncBanner(banner1List.get(banner1Index).get("image"), bannerButton);
                                    }
                                    // The click reads banner1Index at the time of the tap. If an
                                    // analytics id is present it logs a SELECT_CONTENT event. It
                                    // then opens the url in another app if there is one, or else
                                    // opens the detail screen for jbId. With neither, only the
                                    // event is logged.
                                    bannerButton.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            if (banner1List.get(banner1Index).get("analytics") != null && banner1List.get(banner1Index).get("analytics").length() != 0) {
                                                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                                                Bundle bundle = new Bundle();
                                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, banner1List.get(banner1Index).get("analytics"));
                                                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
                                                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "AutographRankingBanner1");
                                                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                                            }
                                            // url takes precedence over jbId when both are
                                            // present.
                                            if (banner1List.get(banner1Index).get("url") != null && banner1List.get(banner1Index).get("url").length() != 0) {
                                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                                        Uri.parse(banner1List.get(banner1Index).get("url")));
                                                startActivity(intent);
                                            } else if (banner1List.get(banner1Index).get("jbId") != null && banner1List.get(banner1Index).get("jbId").length() != 0) {
                                                FragmentManager manager = getFragmentManager();
                                                FragmentTransaction transaction = manager.beginTransaction();
                                                Bundle args = new Bundle();
                                                // jbId is parsed as an int for the detail screen's
                                                // argument.
                                                args.putInt("jbId", Integer.parseInt(banner1List.get(banner1Index).get("jbId")));
                                                DetailFragment fragment = new DetailFragment();
                                                fragment.setArguments(args);
                                                // Replaces the fragment in R.id.fragment and adds
                                                // the change to the back stack, so Back returns to
                                                // this ranking.
                                                transaction.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
                                                transaction.addToBackStack(null);
                                                transaction.commit();
                                            }
                                        }
                                    });
                                    layout1.addView(frameLayout);
                                } else {
                                    // Without a house banner, the native ad container goes in. It
                                    // may be empty if its ad has not loaded yet or failed to load.
                                    layout1.addView(adFrame1);
                                }
                            } else if (i == 21) {
                                // Second ad slot, placed after the twentieth ranked entry. It is
                                // handled like the first slot, using banner2List, banner2Index and
                                // adFrame2.
                                ViewGroup viewGroup = (ViewGroup) adFrame2.getParent();
                                if (viewGroup != null) {
                                    viewGroup.removeView(adFrame2);
                                }
                                if (banner2List.size() != 0) {
                                    LayoutInflater inflater2 = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    FrameLayout frameLayout = (FrameLayout) inflater2.inflate(R.layout.native_own_ad_list, null);
                                    final ImageButton bannerButton = (ImageButton) frameLayout.findViewById(R.id.bannerButton);
                                    if (banner2List.get(banner2Index).get("image").endsWith(".gif")) {
                                        Glide.with(getActivity())
                                                .load(banner2List.get(banner2Index).get("image"))
                                                .into(bannerButton);
                                    } else {
                                        getImageAsyncBanner(banner2List.get(banner2Index).get("image"), bannerButton);
                                    }
                                    // Same click rules as the first slot, using banner2Index and
                                    // the AutographRankingBanner2 category.
                                    bannerButton.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            if (banner2List.get(banner2Index).get("analytics") != null && banner2List.get(banner2Index).get("analytics").length() != 0) {
                                                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                                                Bundle bundle = new Bundle();
                                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, banner2List.get(banner2Index).get("analytics"));
                                                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
                                                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "AutographRankingBanner2");
                                                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                                            }
                                            if (banner2List.get(banner2Index).get("url") != null && banner2List.get(banner2Index).get("url").length() != 0) {
                                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                                        Uri.parse(banner2List.get(banner2Index).get("url")));
                                                startActivity(intent);
                                            } else if (banner2List.get(banner2Index).get("jbId") != null && banner2List.get(banner2Index).get("jbId").length() != 0) {
                                                FragmentManager manager = getFragmentManager();
                                                FragmentTransaction transaction = manager.beginTransaction();
                                                Bundle args = new Bundle();
                                                args.putInt("jbId", Integer.parseInt(banner2List.get(banner2Index).get("jbId")));
                                                DetailFragment fragment = new DetailFragment();
                                                fragment.setArguments(args);
                                                transaction.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
                                                transaction.addToBackStack(null);
                                                transaction.commit();
                                            }
                                        }
                                    });
                                    layout1.addView(frameLayout);
                                } else {
                                    layout1.addView(adFrame2);
                                }
                            } else if (i == 32) {
                                // Third ad slot, reached when jbCount is above 32, as with 30
                                // entries; it is placed after the thirtieth entry. It is handled
                                // like the first slot, using banner3List and adFrame3.
                                ViewGroup viewGroup = (ViewGroup) adFrame3.getParent();
                                if (viewGroup != null) {
                                    viewGroup.removeView(adFrame3);
                                }
                                if (banner3List.size() != 0) {
                                    LayoutInflater inflater2 = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    FrameLayout frameLayout = (FrameLayout) inflater2.inflate(R.layout.native_own_ad_list, null);
                                    final ImageButton bannerButton = (ImageButton) frameLayout.findViewById(R.id.bannerButton);
                                    if (banner3List.get(banner3Index).get("image").endsWith(".gif")) {
                                        Glide.with(getActivity())
                                                .load(banner3List.get(banner3Index).get("image"))
                                                .into(bannerButton);
                                    } else {
                                        getImageAsyncBanner(banner3List.get(banner3Index).get("image"), bannerButton);
                                    }
                                    // Same click rules as the first slot, using banner3Index and
                                    // the AutographRankingBanner3 category.
                                    bannerButton.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            if (banner3List.get(banner3Index).get("analytics") != null && banner3List.get(banner3Index).get("analytics").length() != 0) {
                                                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                                                Bundle bundle = new Bundle();
                                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, banner3List.get(banner3Index).get("analytics"));
                                                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
                                                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "AutographRankingBanner3");
                                                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                                            }
                                            if (banner3List.get(banner3Index).get("url") != null && banner3List.get(banner3Index).get("url").length() != 0) {
                                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                                        Uri.parse(banner3List.get(banner3Index).get("url")));
                                                startActivity(intent);
                                            } else if (banner3List.get(banner3Index).get("jbId") != null && banner3List.get(banner3Index).get("jbId").length() != 0) {
                                                FragmentManager manager = getFragmentManager();
                                                FragmentTransaction transaction = manager.beginTransaction();
                                                Bundle args = new Bundle();
                                                args.putInt("jbId", Integer.parseInt(banner3List.get(banner3Index).get("jbId")));
                                                DetailFragment fragment = new DetailFragment();
                                                fragment.setArguments(args);
                                                transaction.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
                                                transaction.addToBackStack(null);
                                                transaction.commit();
                                            }
                                        }
                                    });
                                    layout1.addView(frameLayout);
                                } else {
                                    layout1.addView(adFrame3);
                                }
                            } else {
                                // Maps a row position back to a list index by skipping the ad rows
                                // before it. Example: position 4 gives index 3 (rank 4); position
                                // 20 gives 19 (rank 20); position 22 gives 21 and then 20 (rank
                                // 21); position 31 gives 29 (rank 30).
                                int calcIndex = i;
                                if (i > 3) {
                                    calcIndex = calcIndex - 1;
                                }
                                if (calcIndex >= 20) {
                                    calcIndex = calcIndex - 1;
                                }
                                // Each row is inflated fresh, with no parent, and added to layout1
                                // at the end of this branch.
                                View list = inflater.inflate(R.layout.ranking_list, null);
                                TextView rankingTextView = (TextView) list.findViewById(R.id.rankTextView);
                                TextView nameTextView = (TextView) list.findViewById(R.id.nameTextView);
                                TextView addressTextView = (TextView) list.findViewById(R.id.addressTextView);
                                ImageView iv = (ImageView) list.findViewById(R.id.imageView);

                                Map map = jbList.get(calcIndex);
                                // Example: index 0 with autographCount "120" shows 1位 on one line
                                // and 120件 on the next.
                                rankingTextView.setText(String.valueOf(calcIndex + 1) + "位\n" + map.get("autographCount").toString() + "件");
                                nameTextView.setText(map.get("jbName").toString());
                                // The response's prefecture code is parsed as an int and used as
                                // an index into prefectureKanji, and the address is appended to
                                // the name found. A code such as "13" picks index 13.
                                addressTextView.setText(prefectureKanji.get(Integer.parseInt(map.get("prefecture").toString())) + map.get("address").toString());

                                try {
                                    // Thumbnails load from the server's uploadImages path; entries
                                    // without a picture show the no_photo_jinja drawable. Any
                                    // exception here is swallowed so that one bad row does not
                                    // stop the rest of the list.
                                    if (map.get("jbPicture") != null && map.get("jbPicture").toString().length() != 0) {
                                        RequestCreator requestCreator = Picasso.get().load("https://" + getText(R.string.serverUrl) + "/uploadImages/" + map.get("jbPicture").toString());

                                        Point point = new Point();
                                        // 60 density-independent pixels converted to pixels. On a
                                        // density-2.0 screen, 60 × 2.0 = 120, and Picasso scales
                                        // the image to fit inside a 120 by 120 square without
                                        // cropping.
                                        point.x = (int) (60 * scale);
                                        requestCreator.resize(point.x, point.x).centerInside().into(iv);
                                    } else {
                                        iv.setImageResource(R.drawable.no_photo_jinja);
                                    }
                                } catch (Exception e) {
                                }
                                // The index is copied to a final local so that each row's listener
                                // keeps its own entry.
                                final int positionF = calcIndex;
                                list.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Opens the detail screen for the tapped entry.
                                        // getFragmentManager returns null once the fragment is no
                                        // longer attached, and then the tap does nothing.
                                        int intId = Integer.parseInt(jbList.get(positionF).get("jbId").toString());

                                        FragmentManager manager = getFragmentManager();
                                        if (manager != null) {
                                            FragmentTransaction transaction = manager.beginTransaction();
                                            Bundle args = new Bundle();
                                            args.putInt("jbId", intId);
                                            DetailFragment fragment = new DetailFragment();
                                            fragment.setArguments(args);
                                            transaction.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
                                            transaction.addToBackStack(null);
                                            transaction.commit();
                                        }
                                    }
                                });
                                layout1.addView(list);
                            }
                        }
                    }
                    }
                // Runs on every response, including failures. The isShowing check covers a dialog
                // the user has already cancelled.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // Non-premium users see the interstitial after a load while one is loaded.
                // Dismissing it clears the field, so each successful load is shown at most once.
                if (((GoshuinApplication) getActivity().getApplication()).isSuperPremium.equals("0")) {
                    if (interstitial != null) {
                        showInterstitial();
                    }
                }
            } catch (Exception e) {
                // Any exception during the rebuild is printed, and the rest of the rebuild is
                // skipped.
                e.printStackTrace();
            }
        }
    };

    /**
     * Turns {"list": [...]} into one map per entry with six fields: jbId, jbName, prefecture,
     * address, jbPicture and autographCount. getString throws when a field is missing, and the
     * catch then returns the entries parsed before that point. The result is never null.
     */
    public List<Map<String, Object>> parseJSON(String jsonString) {
        List<Map<String, Object>> jbList = new ArrayList<Map<String, Object>>();
        try {
            // JSON文字列からJSONObjectを作成します。
            JSONObject json = new JSONObject(jsonString);

            // "list"に含まれるJSONArrayを値を取得します。
            JSONArray results = json.getJSONArray("list");
            Map<String, Object> jbMap;

            // results.length()の数だけJSONObjectがあります。
            for (int i = 0; i < results.length(); i++) {
                jbMap = new HashMap<String, Object>();
                // getString turns values such as numbers into text, so the later parseInt calls on
                // jbId and prefecture work whether the server sends them as strings or as numbers.
                jbMap.put("jbId", results.getJSONObject(i).getString("jbId"));
                jbMap.put("jbName", results.getJSONObject(i).getString("jbName"));
                jbMap.put("prefecture", results.getJSONObject(i).getString("prefecture"));
                jbMap.put("address", results.getJSONObject(i).getString("address"));
                jbMap.put("jbPicture", results.getJSONObject(i).getString("jbPicture"));
                jbMap.put("autographCount", results.getJSONObject(i).getString("autographCount"));
                jbList.add(jbMap);
            }
        }catch (JSONException e) {
        }
        return jbList;
    }

    /**
     * Fetches a fixed HTML page and reads house banner settings from div elements by id: three
     * slots, up to three variants each, with image, analytics, url and jbId fields. A variant
     * joins its slot's list only when its image text is not empty, and then one variant per slot
     * is picked at random. Entries are appended to lists this method does not clear. Any failure
     * is printed, and the lists stay as they were at that point.
     */
    void getButtonLink() {
        try {
            final String GET_URL = "https://www.banners.example/android/jinja/bannerLink.html";
            HttpURLConnection con = null;
            InputStream is = null;
            String param = "";

            java.net.URL url = new java.net.URL(GET_URL + param); // URLの作成
            con = (HttpURLConnection) url.openConnection(); // 接続
            con.setRequestProperty("ClientName","myojiAndroid");
            is = con.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(is);
            StringBuilder builder = new StringBuilder();
            char[] buffer = new char[1024];
            int length;
            while ((length = inputStreamReader.read(buffer)) >= 0) {
                builder.append(buffer, 0, length);
            }
            String html = builder.toString();
            // Jsoup parses the page leniently, and only div elements are examined.
            Document doc = Jsoup.parse(html);

            String banner1_1Image = "";
            String banner1_1Analytics = "";
            String banner1_1Url = "";
            String banner1_1JbId = "";
            String banner1_2Image = "";
            String banner1_2Analytics = "";
            String banner1_2Url = "";
            String banner1_2JbId = "";
            String banner1_3Image = "";
            String banner1_3Analytics = "";
            String banner1_3Url = "";
            String banner1_3JbId = "";
            String banner2_1Image = "";
            String banner2_1Analytics = "";
            String banner2_1Url = "";
            String banner2_1JbId = "";
            String banner2_2Image = "";
            String banner2_2Analytics = "";
            String banner2_2Url = "";
            String banner2_2JbId = "";
            String banner2_3Image = "";
            String banner2_3Analytics = "";
            String banner2_3Url = "";
            String banner2_3JbId = "";
            String banner3_1Image = "";
            String banner3_1Analytics = "";
            String banner3_1Url = "";
            String banner3_1JbId = "";
            String banner3_2Image = "";
            String banner3_2Analytics = "";
            String banner3_2Url = "";
            String banner3_2JbId = "";
            String banner3_3Image = "";
            String banner3_3Analytics = "";
            String banner3_3Url = "";
            String banner3_3JbId = "";
            // Ids follow bannerAutographRanking<slot>_<variant><field>. A div whose id matches
            // none of them is ignored, and a later div with the same id overwrites an earlier one.
            // text() gives the div's text with whitespace normalised.
            Elements links = doc.select("div");
            if (links.size() != 0) {
                for (Element link : links) {
                    if (link.id().equals("bannerAutographRanking1_1image")) {
                        banner1_1Image = link.text();
                    } else if (link.id().equals("bannerAutographRanking1_1analytics")) {
                        banner1_1Analytics = link.text();
                    } else if (link.id().equals("bannerAutographRanking1_1url")) {
                        banner1_1Url = link.text();
                    } else if (link.id().equals("bannerAutographRanking1_1jbId")) {
                        banner1_1JbId = link.text();
                    } else if (link.id().equals("bannerAutographRanking1_2image")) {
                        banner1_2Image = link.text();
                    } else if (link.id().equals("bannerAutographRanking1_2analytics")) {
                        banner1_2Analytics = link.text();
                    } else if (link.id().equals("bannerAutographRanking1_2url")) {
                        banner1_2Url = link.text();
                    } else if (link.id().equals("bannerAutographRanking1_2jbId")) {
                        banner1_2JbId = link.text();
                    } else if (link.id().equals("bannerAutographRanking1_3image")) {
                        banner1_3Image = link.text();
                    } else if (link.id().equals("bannerAutographRanking1_3analytics")) {
                        banner1_3Analytics = link.text();
                    } else if (link.id().equals("bannerAutographRanking1_3url")) {
                        banner1_3Url = link.text();
                    } else if (link.id().equals("bannerAutographRanking1_3jbId")) {
                        banner1_3JbId = link.text();
                    } else if (link.id().equals("bannerAutographRanking2_1image")) {
                        banner2_1Image = link.text();
                    } else if (link.id().equals("bannerAutographRanking2_1analytics")) {
                        banner2_1Analytics = link.text();
                    } else if (link.id().equals("bannerAutographRanking2_1url")) {
                        banner2_1Url = link.text();
                    } else if (link.id().equals("bannerAutographRanking2_1jbId")) {
                        banner2_1JbId = link.text();
                    } else if (link.id().equals("bannerAutographRanking2_2image")) {
                        banner2_2Image = link.text();
                    } else if (link.id().equals("bannerAutographRanking2_2analytics")) {
                        banner2_2Analytics = link.text();
                    } else if (link.id().equals("bannerAutographRanking2_2url")) {
                        banner2_2Url = link.text();
                    } else if (link.id().equals("bannerAutographRanking2_2jbId")) {
                        banner2_2JbId = link.text();
                    } else if (link.id().equals("bannerAutographRanking2_3image")) {
                        banner2_3Image = link.text();
                    } else if (link.id().equals("bannerAutographRanking2_3analytics")) {
                        banner2_3Analytics = link.text();
                    } else if (link.id().equals("bannerAutographRanking2_3url")) {
                        banner2_3Url = link.text();
                    } else if (link.id().equals("bannerAutographRanking2_3jbId")) {
                        banner2_3JbId = link.text();
                    } else if (link.id().equals("bannerAutographRanking3_1image")) {
                        banner3_1Image = link.text();
                    } else if (link.id().equals("bannerAutographRanking3_1analytics")) {
                        banner3_1Analytics = link.text();
                    } else if (link.id().equals("bannerAutographRanking3_1url")) {
                        banner3_1Url = link.text();
                    } else if (link.id().equals("bannerAutographRanking3_1jbId")) {
                        banner3_1JbId = link.text();
                    } else if (link.id().equals("bannerAutographRanking3_2image")) {
                        banner3_2Image = link.text();
                    } else if (link.id().equals("bannerAutographRanking3_2analytics")) {
                        banner3_2Analytics = link.text();
                    } else if (link.id().equals("bannerAutographRanking3_2url")) {
                        banner3_2Url = link.text();
                    } else if (link.id().equals("bannerAutographRanking3_2jbId")) {
                        banner3_2JbId = link.text();
                    } else if (link.id().equals("bannerAutographRanking3_3image")) {
                        banner3_3Image = link.text();
                    } else if (link.id().equals("bannerAutographRanking3_3analytics")) {
                        banner3_3Analytics = link.text();
                    } else if (link.id().equals("bannerAutographRanking3_3url")) {
                        banner3_3Url = link.text();
                    } else if (link.id().equals("bannerAutographRanking3_3jbId")) {
                        banner3_3JbId = link.text();
                    }
                }
            }
            // A variant without an image is skipped even if it has a url or jbId. Other missing
            // fields stay as empty strings, which the banner click handler treats as absent.
            if (banner1_1Image != null && banner1_1Image.length() != 0) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("image", banner1_1Image);
                map.put("url", banner1_1Url);
                map.put("analytics", banner1_1Analytics);
                map.put("jbId", banner1_1JbId);
                banner1List.add(map);
            }
            if (banner1_2Image != null && banner1_2Image.length() != 0) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("image", banner1_2Image);
                map.put("url", banner1_2Url);
                map.put("analytics", banner1_2Analytics);
                map.put("jbId", banner1_2JbId);
                banner1List.add(map);
            }
            if (banner1_3Image != null && banner1_3Image.length() != 0) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("image", banner1_3Image);
                map.put("url", banner1_3Url);
                map.put("analytics", banner1_3Analytics);
                map.put("jbId", banner1_3JbId);
                banner1List.add(map);
            }
            if (! banner1List.isEmpty()) {
                // Math.random() returns a value in [0, 1), so the index always falls within the
                // list. Example: with 3 entries, 0.7 gives 2.1, which truncates to index 2.
                banner1Index = (int)(Math.random() * banner1List.size());
            }
            if (banner2_1Image != null && banner2_1Image.length() != 0) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("image", banner2_1Image);
                map.put("url", banner2_1Url);
                map.put("analytics", banner2_1Analytics);
                map.put("jbId", banner2_1JbId);
                banner2List.add(map);
            }
            if (banner2_2Image != null && banner2_2Image.length() != 0) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("image", banner2_2Image);
                map.put("url", banner2_2Url);
                map.put("analytics", banner2_2Analytics);
                map.put("jbId", banner2_2JbId);
                banner2List.add(map);
            }
            if (banner2_3Image != null && banner2_3Image.length() != 0) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("image", banner2_3Image);
                map.put("url", banner2_3Url);
                map.put("analytics", banner2_3Analytics);
                map.put("jbId", banner2_3JbId);
                banner2List.add(map);
            }
            if (! banner2List.isEmpty()) {
                banner2Index = (int)(Math.random() * banner2List.size());
            }
            if (banner3_1Image != null && banner3_1Image.length() != 0) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("image", banner3_1Image);
                map.put("url", banner3_1Url);
                map.put("analytics", banner3_1Analytics);
                map.put("jbId", banner3_1JbId);
                banner3List.add(map);
            }
            if (banner3_2Image != null && banner3_2Image.length() != 0) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("image", banner3_2Image);
                map.put("url", banner3_2Url);
                map.put("analytics", banner3_2Analytics);
                map.put("jbId", banner3_2JbId);
                banner3List.add(map);
            }
            if (banner3_3Image != null && banner3_3Image.length() != 0) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("image", banner3_3Image);
                map.put("url", banner3_3Url);
                map.put("analytics", banner3_3Analytics);
                map.put("jbId", banner3_3JbId);
                banner3List.add(map);
            }
            if (! banner3List.isEmpty()) {
                banner3Index = (int)(Math.random() * banner3List.size());
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads and decodes a banner image off the main thread and sets it on the button when
     * done. THREAD_POOL_EXECUTOR lets several banner downloads run in parallel instead of one
     * after another on the default serial executor. A failed download gives a null bitmap, which
     * clears the button's image; the button is made visible either way.
     */
    public void getImageAsyncBanner(String url, ImageButton imageView){

        AsyncTask<String, Integer, Bitmap> task =
                new AsyncTask<String, Integer, Bitmap>() {
                    String result;
                    @Override
                    protected void onPreExecute(){
                    }

                    @Override
                    protected Bitmap doInBackground(String... args) {
                        try {
                            // openStream opens its own connection without the ClientName header.
                            // decodeStream returns null for data it cannot decode.
                            Bitmap img = BitmapFactory.decodeStream(new URL(url).openStream());
                            return img;
                        } catch (Exception e) {
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(Bitmap bmp) {
                        try {
                            imageView.setImageBitmap(bmp);
                            imageView.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Binds the ad's media, headline, body and call-to-action assets to the views in the
     * native_ad_list layout and registers each view with the NativeAdView. setNativeAd comes last,
     * after the asset views are registered, so the ad view can track clicks on them.
     */
    private void displayNativeAd(NativeAd ad, NativeAdView adView) {
        // リソースIDを使って広告のMediaViewを広告ビューのMediaViewに設定します。
        MediaView mediaView = (MediaView)adView.findViewById(R.id.mediaView);
        adView.setMediaView(mediaView);

        // 各ビュー オブジェクトを広告のアセットに設定し、広告ビューに追加します。

        // 広告のキャプションを使用して見出しのテキストビューを入力します。
        TextView headlineView = (TextView)adView.findViewById(R.id.headlineTextView);
        headlineView.setText(ad.getHeadline());
        adView.setHeadlineView(headlineView);

        // 広告の本文を本文のテキストビューに設定します。
        TextView bodyView = (TextView)adView.findViewById(R.id.bodyTextView);
        bodyView.setText(ad.getBody());
        adView.setBodyView(bodyView);

        // 広告をクリック可能にするボタンのテキストを設定します。このボタンはユーザーが
        // 広告をタップしたときに広告をトリガーします。
        Button callToActionView = (Button)adView.findViewById(R.id.button);
        callToActionView.setText(ad.getCallToAction());
        adView.setCallToActionView(callToActionView);

        adView.setNativeAd(ad);
    }

    /**
     * Loads one interstitial. On success it is stored and given a callback that sets the field to
     * null when the user dismisses the ad, so showInterstitial will not show the same ad twice.
     * Load failures are ignored and leave the field null.
     */
    public void loadInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                interstitial = null;
            }
        };

        InterstitialAd.load(getActivity(), "YOUR_INTERSTITIAL_AD_UNIT_ID", adRequest,
            new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    // The dismiss callback is attached as soon as the ad is stored, before it can
                    // be shown.
                    interstitial = interstitialAd;
                    interstitial.setFullScreenContentCallback(fullScreenContentCallback);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError errorCode) {
                }
        });
    }

    /**
     * Does nothing while no interstitial is loaded.
     */
    public void showInterstitial() {
        if (interstitial != null) {
            interstitial.show(getActivity());
        }
    }

    /**
     * Listener type held in mListener; onDetach sets that field to null.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
