/*
 * Shows a ranked list fetched from the server, filtered by prefecture and by a kind code "1" or
 * "2", with up to three ad slots mixed into the rows. The view starts a background thread at once,
 * and again on each search. That thread's run() may first fetch a page of house banners through
 * getButtonLink, then fetches the ranking through doGet, stores the raw text in response and
 * signals handler on the main thread. handler parses it with parseJSON and rebuilds the list,
 * placing at fixed indices either a fetched banner or a native ad container filled by the loaders
 * started in onCreate. Shared fields carry state between the threads: prefecture and jbKind go
 * out, response, the banner lists and their random indices come back.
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
 * Implements Runnable so the fragment itself is the body of the worker thread that onCreateView
 * and the search button start. Each start runs run() once on a new Thread against the fields of
 * this one instance.
 */
public class RankingDailyFragment extends Fragment implements Runnable {
    private OnFragmentInteractionListener mListener;

    /**
     * Dialog shown while a fetch runs; onCreateView and each search replace this reference, and
     * handler dismisses whichever dialog it points to at that moment.
     */
    private ProgressDialog progressDialog;

    /**
     * Most recently loaded native ad for each of the three slots; a stored ad is destroyed when a
     * newer one for the same slot arrives, and again in onDetach.
     */
    NativeAd nativeAd1;
    NativeAd nativeAd2;
    NativeAd nativeAd3;
    /**
     * Containers for the three native ads, created once in onCreate and reused on every render, so
     * an ad that loads after the list is drawn still appears where its container sits. handler
     * detaches each one from its old parent before adding it again.
     */
    FrameLayout view1;
    FrameLayout view2;
    FrameLayout view3;

    /**
     * Candidate house banners for slots 1, 2 and 3, filled by getButtonLink on the worker thread.
     * Each map holds the keys image, url, analytics and jbId, and each call of getButtonLink adds
     * zero to three maps per list, one for every non-empty image value.
     */
    List<Map<String, String>> banner1List = new ArrayList<Map<String, String>>();
    List<Map<String, String>> banner2List = new ArrayList<Map<String, String>>();
    List<Map<String, String>> banner3List = new ArrayList<Map<String, String>>();
    /**
     * Index of the banner chosen from each list, set at random in getButtonLink; it stays 0 while
     * its list is empty, and handler reads it only when the list has entries.
     */
    int rand = 0;
    int rand2 = 0;
    int rand3 = 0;

    /**
     * Spinner labels whose positions double as prefecture codes: position 0 is the nationwide
     * entry, 1 to 47 are the prefectures and 48 is the overseas entry. handler uses the same list
     * to turn the server's numeric prefecture back into a name, so the order must match the
     * server's codes.
     */
    List<String> prefectureKanji = Arrays.asList("全国", "北海道", "青森県", "岩手県", "宮城県", "秋田県", "山形県", "福島県", "茨城県", "栃木県", "群馬県", "埼玉県", "千葉県", "東京都", "神奈川県", "新潟県",
            "富山県", "石川県", "福井県", "山梨県", "長野県", "岐阜県", "静岡県", "愛知県", "三重県", "滋賀県", "京都府", "大阪府", "兵庫県", "奈良県", "和歌山県", "鳥取県", "島根県", "岡山県", "広島県", "山口県",
            "徳島県", "香川県", "愛媛県", "高知県", "福岡県", "佐賀県", "長崎県", "熊本県", "大分県", "宮崎県", "鹿児島県", "沖縄県", "海外");

    /**
     * The framework re-creates fragments through a public no-argument constructor, so any input
     * has to arrive through fields or arguments rather than constructor parameters.
     */
    public RankingDailyFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // The containers exist before any ad loader starts, so each load callback finds its
        // target. They are built even when ads are off, which lets handler fall back to them; in
        // that case they simply stay empty.
        view1 = new FrameLayout(getActivity());
        view2 = new FrameLayout(getActivity());
        view3 = new FrameLayout(getActivity());
        // Native ads, house banners and the interstitial are all requested only when the
        // application's isSuperPremium value equals "0"; any other value leaves the three
        // containers empty.
        if (((GoshuinApplication) getActivity().getApplication()).isSuperPremium.equals("0")) {
            // First of three loaders that differ only in ad unit, in the field they store into and
            // in the container they fill. Their success callbacks run on the main thread, where
            // the inflation and addView below are allowed.
            AdLoader adLoader = new AdLoader.Builder(getActivity(), "YOUR_NATIVE_AD_UNIT_ID_1")
                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(NativeAd nativeAd) {
                            try {
                                // If an ad is already stored for this slot, it is destroyed before
                                // the field is overwritten so its resources are released rather
                                // than dropped.
                                if (nativeAd1 != null) {
                                    nativeAd1.destroy();
                                }
                                nativeAd1 = nativeAd;
                                // getContext() returns null once the fragment is detached; the
                                // exception that follows lands in the catch below instead of
                                // escaping the callback.
                                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                // Inflated with no parent because it is attached to view1
                                // explicitly just below, after displayNativeAd has bound the ad's
                                // content to it.
                                NativeAdView adView = (NativeAdView) inflater.inflate(R.layout.native_ad_list, null);
                                displayNativeAd(nativeAd, adView);
                                if (view1 != null) {
                                    view1.addView(adView);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .withAdListener(new AdListener() {
                        // A failed load is ignored and not retried; the slot's container stays
                        // empty.
                        @Override
                        public void onAdFailedToLoad(LoadAdError err) {
                        }
                    })
                    .withNativeAdOptions(new NativeAdOptions.Builder()
                            .build())
                    .build();
            // The request goes out now, so the ad can load while the ranking is still being
            // fetched.
            adLoader.loadAd(new AdRequest.Builder().build());

            // Second slot: same flow as the first, storing into nativeAd2 and filling view2.
            adLoader = new AdLoader.Builder(getActivity(), "YOUR_NATIVE_AD_UNIT_ID_2")
                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(NativeAd nativeAd) {
                            try {
                                if (nativeAd2 != null) {
                                    nativeAd2.destroy();
                                }
                                nativeAd2 = nativeAd;
                                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                NativeAdView adView = (NativeAdView) inflater.inflate(R.layout.native_ad_list, null);
                                displayNativeAd(nativeAd, adView);
                                if (view2 != null) {
                                    view2.addView(adView);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError err) {
                        }
                    })
                    .withNativeAdOptions(new NativeAdOptions.Builder()
                            .build())
                    .build();
            adLoader.loadAd(new AdRequest.Builder().build());

            // Third slot: same flow, storing into nativeAd3 and filling view3.
            adLoader = new AdLoader.Builder(getActivity(), "YOUR_NATIVE_AD_UNIT_ID_3")
                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(NativeAd nativeAd) {
                            try {
                                if (nativeAd3 != null) {
                                    nativeAd3.destroy();
                                }
                                nativeAd3 = nativeAd;
                                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                NativeAdView adView = (NativeAdView) inflater.inflate(R.layout.native_ad_list, null);
                                displayNativeAd(nativeAd, adView);
                                if (view3 != null) {
                                    view3.addView(adView);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError err) {
                        }
                    })
                    .withNativeAdOptions(new NativeAdOptions.Builder()
                            .build())
                    .build();
            adLoader.loadAd(new AdRequest.Builder().build());

            // Started here so that handler can show the interstitial right after results are
            // drawn, if it has arrived by then.
            loadInterstitial();
        }
    }

    /**
     * Builds the filter controls, then starts a first fetch straight away with the current field
     * values, prefecture "" and jbKind "1", so the list fills without a tap.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed for this fragment's onCreateOptionsMenu and onOptionsItemSelected to be called.
        setHasOptionsMenu(true);
        final View rootView = inflater.inflate(R.layout.ranking_daily, container, false);
        Spinner spPrefecture = (Spinner) rootView.findViewById(R.id.prefectureSpinner);
        // Backed directly by prefectureKanji, so the selected position is the prefecture code
        // later used in the request.
        ArrayAdapter adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, prefectureKanji);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spPrefecture.setAdapter(adapter);

        // The two toggles act as a pair with exactly one checked: checking one unchecks the other,
        // and unchecking one checks the other again.
        final ToggleButton jinjaToggleButton = (ToggleButton) rootView.findViewById(R.id.jinjaToggleButton);
        final ToggleButton oteraToggleButton = (ToggleButton) rootView.findViewById(R.id.oteraToggleButton);
        // Checking this toggle unchecks the other, whose listener then calls setChecked(true)
        // here. Since this toggle is already checked, no further change event fires, so the calls
        // do not loop. The jbKind set here is written again from the toggle state when search is
        // pressed.
        jinjaToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    oteraToggleButton.setChecked(false);
                    jbKind = "1";
                } else {
                    oteraToggleButton.setChecked(true);
                }
            }
        });
        // Mirror of the first listener; checking this toggle selects kind "2".
        oteraToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    jinjaToggleButton.setChecked(false);
                    jbKind = "2";
                } else {
                    jinjaToggleButton.setChecked(true);
                }
            }
        });

        // Each tap shows a new progress dialog, captures the filters into fields and starts
        // another worker thread. The worker reads prefecture and jbKind, so both must be set
        // before start().
        Button btSearch = (Button) rootView.findViewById(R.id.searchButton);
        btSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setTitle("通信中");
                progressDialog.setMessage("データ取得中・・・");
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();

                Spinner spPrefecture = (Spinner) getView().findViewById(R.id.prefectureSpinner);
                // Formats the position as a two-digit code: position 5 gives "05" and position 13
                // gives "13". Position 0 is replaced by an empty string, so the request then
                // carries an empty prefecture parameter.
                prefecture = String.format("%02d", spPrefecture.getSelectedItemPosition());
                if(spPrefecture.getSelectedItemPosition() == 0) {
                    prefecture = "";
                }

                // Reads the toggle again instead of relying on the listeners, so jbKind matches
                // what is on screen when this request is made.
                boolean isPressed = ((ToggleButton) rootView.findViewById(R.id.jinjaToggleButton)).isChecked();
                if(isPressed) {
                    jbKind = "1";
                } else {
                    jbKind = "2";
                }

                // Thread.start() happens-before everything the new thread does, so the worker sees
                // the prefecture and jbKind written just above.
                Thread t = new Thread(RankingDailyFragment.this);
                t.start();
            }
        });

        // Dialog for the first fetch, which handler closes once the response is handled.
        // setCancelable(true) lets the back key close it, while setCanceledOnTouchOutside(false)
        // stops taps outside from doing so.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle("通信中");
        progressDialog.setMessage("データ取得中・・・");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // First fetch. handler runs on the main thread, so it cannot run before this method
        // returns and the returned view is in place.
        Thread t = new Thread(this);
        t.start();

        return rootView;
    }

    /**
     * Releases all three native ads when the fragment leaves its activity, and clears mListener.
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
     * Gives the activity's action bar the tiled background, then records a screen view using the
     * class's simple name as both the screen name and the class.
     */
    @Override
    public void onStart() {
        super.onStart();
        android.app.ActionBar actionBar = getActivity().getActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_tile));
        try {
            // Skips the analytics call when the fragment is no longer attached to an activity.
            if (!isAdded()) {
                return;
            }
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            firebaseAnalytics.setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the action bar title; the try covers an activity without a platform action bar, where
     * getActionBar() returns null.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            getActivity().getActionBar().setTitle("日別アクセスランキング");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items left by the activity or another fragment before inflating this fragment's
        // menu, so the share item is not added twice.
        menu.clear();
        inflater.inflate(R.menu.menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the share item is handled here; any other item goes to the default implementation,
        // which returns false.
        switch(item.getItemId()) {
            case R.id.menu_share:
                // Opens the system chooser with a fixed plain-text subject and message; the
                // current filters and results are not included.
                ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(getActivity());
                builder.setChooserTitle("共有");
                builder.setSubject("【神社がいいね お寺がいいね】アクセスランキングはこちら");
                builder.setText("【神社がいいね お寺がいいね】アクセスランキングはこちら https://www.app-site.example/");
                builder.setType("text/plain");
                builder.startChooser();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Raw body returned by doGet, written on the worker thread and read by handler on the main
     * thread; null means the request threw.
     */
    String response;
    /**
     * Bound to the looper of the thread that constructs the fragment, the main thread in normal
     * use, so this runs on the UI thread after the worker posts its empty message. Each run
     * rebuilds the whole list: the layout is emptied, then one row is added per ranking entry plus
     * the ad rows.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // A null or empty body and the literal "fail" all skip rendering, but the dialog
                // is still dismissed further down, leaving whatever list is already on screen.
                if (response != null && response.length() != 0) {
                    if (!(response.equals("fail"))) {
                        // parseJSON never returns null; on malformed JSON it returns the entries
                        // read before the error, which may be none.
                        final List<Map<String, Object>> list = parseJSON(response);
                        LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        // Screen density is used below to turn the 60dp thumbnail size into
                        // pixels.
                        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                        DisplayMetrics metrics = new DisplayMetrics();
                        wm.getDefaultDisplay().getMetrics(metrics);
                        float density = metrics.density;
                        LinearLayout linearLayout = (LinearLayout) getView().findViewById(R.id.linearLayout);
                        // Clears the previous results, which also detaches view1 to view3 if they
                        // were placed in this layout last time.
                        linearLayout.removeAllViews();
                        if (list != null) {
                            // extra rows for the ad slots at positions 3, 21 and 32
                            int row = list.size();
                            // Worked cases: 30 entries give 33 rows with ads at indices 3, 21 and
                            // 32; 25 entries give 27 rows with ads at 3 and 21; 10 entries give 11
                            // rows with one ad at 3; 2 entries give 2 rows and no ad.
                            if (row == 30) {
                                row = row + 3;
                            } else if (row >= 20) {
                                row = row + 2;
                            } else if (row >= 3) {
                                row = row + 1;
                            }
                            for (int i = 0; i < row; i++) {
                                if (i == 3) {
                                    // A view can have only one parent, and addView throws
                                    // IllegalStateException otherwise, so the reused container is
                                    // detached from wherever it sits before it can be added again.
                                    ViewGroup vg = (ViewGroup) view1.getParent();
                                    if (vg != null) {
                                        vg.removeView(view1);
                                    }
                                    // A fetched house banner takes precedence over the native ad:
                                    // when banner1List has entries, view1 is not placed on this
                                    // render.
                                    if (banner1List.size() != 0) {
                                        LayoutInflater inflater2 = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                        // Inflated anew on every render, unlike view1, so it never
                                        // has an old parent to remove.
                                        FrameLayout nativeOwnAdView = (FrameLayout) inflater2.inflate(R.layout.native_own_ad_list, null);
                                        ImageButton bannerButton1 = (ImageButton) nativeOwnAdView.findViewById(R.id.bannerButton);
                                        // GIF images go through Glide, which can animate them;
                                        // other images are decoded once into a Bitmap by
                                        // getImageAsyncBanner.
                                        if(banner1List.get(rand).get("image").endsWith(".gif")) {
                                            Glide.with(getActivity()).load(banner1List.get(rand).get("image")).into(bannerButton1);
                                        } else {
                                            getImageAsyncBanner(banner1List.get(rand).get("image"), bannerButton1);
                                        }
                                        // The listener reads banner1List and rand when tapped, not
                                        // when it is created, so it acts on whatever they hold at
                                        // that moment.
                                        bannerButton1.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Logs a select_content event with the banner's
                                                // analytics text as the item id, and only when that
                                                // text is non-empty.
                                                if (banner1List.get(rand).get("analytics") != null && banner1List.get(rand).get("analytics").length() != 0) {
                                                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, banner1List.get(rand).get("analytics"));
                                                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
                                                    bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "RankingDailyBanner1");
                                                    firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                                                }
                                                // A non-empty url wins: it is opened with
                                                // ACTION_VIEW and jbId is ignored. Only without a
                                                // url does a non-empty jbId open DetailFragment;
                                                // with neither, the tap does no more than the
                                                // optional logging.
                                                if (banner1List.get(rand).get("url") != null && banner1List.get(rand).get("url").length() != 0) {
                                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(banner1List.get(rand).get("url")));
                                                    startActivity(intent);
                                                } else if (banner1List.get(rand).get("jbId") != null && banner1List.get(rand).get("jbId").length() != 0){
                                                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                                    Fragment nextFragment = null;
                                                    Bundle bundle = new Bundle();
                                                    // Integer.parseInt needs jbId to be plain decimal
                                                    // text such as "123"; any other text throws
                                                    // NumberFormatException.
                                                    bundle.putInt("jbId", Integer.parseInt(banner1List.get(rand).get("jbId")));
                                                    nextFragment = new DetailFragment();
                                                    nextFragment.setArguments(bundle);
                                                    transaction.replace(R.id.fragment, nextFragment, nextFragment.getClass().getSimpleName());
                                                    // On the back stack, so Back returns to this
                                                    // ranking.
                                                    transaction.addToBackStack(null);
                                                    transaction.commit();
                                                }
                                            }
                                        });
                                        linearLayout.addView(nativeOwnAdView);
                                    } else {
                                        // No house banner: the native ad container goes here
                                        // instead, empty until its ad loads.
                                        linearLayout.addView(view1);
                                    }
                                } else if (i == 21) {
                                    // Second ad slot, with the same choice between banner2List and
                                    // view2 as at index 3.
                                    ViewGroup vg = (ViewGroup) view2.getParent();
                                    if (vg != null) {
                                        vg.removeView(view2);
                                    }
                                    if (banner2List.size() != 0) {
                                        LayoutInflater inflater3 = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                        FrameLayout nativeOwnAdView = (FrameLayout) inflater3.inflate(R.layout.native_own_ad_list, null);
                                        ImageButton bannerButton2 = (ImageButton) nativeOwnAdView.findViewById(R.id.bannerButton);
                                        if(banner2List.get(rand2).get("image").endsWith(".gif")) {
                                            Glide.with(getActivity()).load(banner2List.get(rand2).get("image")).into(bannerButton2);
                                        } else {
                                            getImageAsyncBanner(banner2List.get(rand2).get("image"), bannerButton2);
                                        }
                                        bannerButton2.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if (banner2List.get(rand2).get("analytics") != null && banner2List.get(rand2).get("analytics").length() != 0) {
                                                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, banner2List.get(rand2).get("analytics"));
                                                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
                                                    bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "RankingDailyBanner2");
                                                    firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                                                }
                                                if (banner2List.get(rand2).get("url") != null && banner2List.get(rand2).get("url").length() != 0) {
                                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(banner2List.get(rand2).get("url")));
                                                    startActivity(intent);
                                                } else if (banner2List.get(rand2).get("jbId") != null && banner2List.get(rand2).get("jbId").length() != 0) {
                                                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                                    Fragment nextFragment = null;
                                                    Bundle bundle = new Bundle();
                                                    bundle.putInt("jbId", Integer.parseInt(banner2List.get(rand2).get("jbId")));
                                                    nextFragment = new DetailFragment();
                                                    nextFragment.setArguments(bundle);
                                                    transaction.replace(R.id.fragment, nextFragment, nextFragment.getClass().getSimpleName());
                                                    transaction.addToBackStack(null);
                                                    transaction.commit();
                                                }
                                            }
                                        });
                                        linearLayout.addView(nativeOwnAdView);
                                    } else {
                                        linearLayout.addView(view2);
                                    }
                                } else if (i == 32) {
                                    // Third ad slot, reached only when the row count is 33, with
                                    // the same choice between banner3List and view3.
                                    ViewGroup vg = (ViewGroup) view3.getParent();
                                    if (vg != null) {
                                        vg.removeView(view3);
                                    }
                                    if (banner3List.size() != 0) {
                                        LayoutInflater inflater4 = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                        FrameLayout nativeOwnAdView = (FrameLayout) inflater4.inflate(R.layout.native_own_ad_list, null);
                                        ImageButton bannerButton3 = (ImageButton) nativeOwnAdView.findViewById(R.id.bannerButton);
                                        if(banner3List.get(rand3).get("image").endsWith(".gif")) {
                                            Glide.with(getActivity()).load(banner3List.get(rand3).get("image")).into(bannerButton3);
                                        } else {
                                            getImageAsyncBanner(banner3List.get(rand3).get("image"), bannerButton3);
                                        }
                                        bannerButton3.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if (banner3List.get(rand3).get("analytics") != null && banner3List.get(rand3).get("analytics").length() != 0) {
                                                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, banner3List.get(rand3).get("analytics"));
                                                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
                                                    bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "RankingDailyBanner3");
                                                    firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                                                }
                                                if (banner3List.get(rand3).get("url") != null && banner3List.get(rand3).get("url").length() != 0) {
                                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(banner3List.get(rand3).get("url")));
                                                    startActivity(intent);
                                                } else if (banner3List.get(rand3).get("jbId") != null && banner3List.get(rand3).get("jbId").length() != 0) {
                                                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                                    Fragment nextFragment = null;
                                                    Bundle bundle = new Bundle();
                                                    bundle.putInt("jbId", Integer.parseInt(banner3List.get(rand3).get("jbId")));
                                                    nextFragment = new DetailFragment();
                                                    nextFragment.setArguments(bundle);
                                                    transaction.replace(R.id.fragment, nextFragment, nextFragment.getClass().getSimpleName());
                                                    transaction.addToBackStack(null);
                                                    transaction.commit();
                                                }
                                            }
                                        });
                                        linearLayout.addView(nativeOwnAdView);
                                    } else {
                                        linearLayout.addView(view3);
                                    }
                                } else {
                                    // Maps a row index back to a list index by skipping the ad
                                    // rows. Examples: i 2 gives 2; i 4 gives 3 (rank 4); i 20
                                    // gives 19 (rank 20); i 22 gives 21, then 20 (rank 21); i 31
                                    // gives 30, then 29 (rank 30).
                                    int item = i;
                                    if (i > 3) {
                                        item -= 1;
                                    }
                                    if (item >= 20) {
                                        item -= 1;
                                    }
                                    // Uses the inflater obtained above from the application
                                    // context; each row is inflated without a parent and then
                                    // added to the layout explicitly.
                                    View ranking_list = inflater.inflate(R.layout.ranking_list, null);
                                    TextView tvRank = (TextView) ranking_list.findViewById(R.id.rankTextView);
                                    TextView tvJbName = (TextView) ranking_list.findViewById(R.id.nameTextView);
                                    TextView tvAddress = (TextView) ranking_list.findViewById(R.id.addressTextView);
                                    ImageView imageView = (ImageView) ranking_list.findViewById(R.id.imageView);

                                    Map<String, Object> map = list.get(item);
                                    // The rank shown is the list position plus one, so the order
                                    // of the server's array defines the ranking.
                                    tvRank.setText((item + 1) + "位");
                                    tvJbName.setText(map.get("jbName").toString());
                                    // The server's prefecture text is parsed as an index into
                                    // prefectureKanji and put in front of the address; for example
                                    // "13" picks the label at position 13. The value must be a
                                    // whole number from 0 to 48.
                                    tvAddress.setText(prefectureKanji.get(Integer.parseInt(map.get("prefecture").toString())) + map.get("address").toString());

                                    try {
                                        // An entry with a picture name loads it from the server's
                                        // uploadImages path; an empty or missing name shows the
                                        // bundled placeholder. Any exception here is swallowed, so
                                        // a bad image leaves the rest of the row intact.
                                        if (map.get("jbPicture") != null && map.get("jbPicture").toString().length() != 0) {
                                            RequestCreator requestCreator = Picasso.get().load("https://" + getText(R.string.serverUrl) + "/uploadImages/" + map.get("jbPicture").toString());
                                            // Resizes to a 60dp square in pixels: at density 2.0
                                            // that is 120 by 120, at 3.0 it is 180 by 180.
                                            // centerInside keeps the whole picture within that
                                            // box.
                                            requestCreator.resize((int) (60 * density), (int) (60 * density)).centerInside().into(imageView);
                                        } else {
                                            imageView.setImageResource(R.drawable.no_photo_jinja);
                                        }
                                    } catch (Exception e) {
                                    }

                                    // Copied to a final local so the click listener keeps this
                                    // row's list index rather than the loop variable.
                                    final int k = item;
                                    ranking_list.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // jbId comes from the parsed entry, where parseJSON
                                            // stored it as text, so it must be decimal digits for
                                            // parseInt.
                                            int jbId = Integer.parseInt(list.get(k).get("jbId").toString());
                                            FragmentManager fragmentManager = getFragmentManager();
                                            // getFragmentManager() returns null once the fragment
                                            // is detached, so a late tap does nothing.
                                            if (fragmentManager != null) {
                                                FragmentTransaction transaction = fragmentManager.beginTransaction();
                                                Fragment nextFragment = null;
                                                Bundle bundle = new Bundle();
                                                bundle.putInt("jbId", jbId);
                                                // Tells DetailFragment it was opened from the
                                                // ranking; banner taps above do not set this key.
                                                bundle.putString("from", "rank");
                                                nextFragment = new DetailFragment();
                                                nextFragment.setArguments(bundle);
                                                transaction.replace(R.id.fragment, nextFragment, nextFragment.getClass().getSimpleName());
                                                transaction.addToBackStack(null);
                                                transaction.commit();
                                            }
                                        }
                                    });
                                    linearLayout.addView(ranking_list);
                                }
                            }
                        }
                    }
                }
                // Reached whether or not rows were drawn, so the dialog also closes after a failed
                // or empty response.
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                // The interstitial appears only if its load finished before this point; otherwise
                // nothing is shown for this result.
                if (((GoshuinApplication) getActivity().getApplication()).isSuperPremium.equals("0")) {
                    if (interstitial != null) {
                        showInterstitial();
                    }
                }
            } catch (Exception e) {
                // Any exception, including a null view or activity after the fragment has gone,
                // ends this update here and is only printed.
                e.printStackTrace();
            }
        }
    };

    /**
     * Runs on a worker thread: optional banner fetch, then ranking fetch, then a message to
     * handler. The banners come first because handler reads the banner lists and indices while
     * drawing, so they are filled before the message is sent.
     */
    @Override
    public void run() {
        // Banners are fetched only when ads are on, matching the same check in onCreate.
        if (((GoshuinApplication) getActivity().getApplication()).isSuperPremium.equals("0")) {
            getButtonLink();
        }
        response = doGet();
        // The message carries no data; handler reads the result from the response field.
        handler.sendEmptyMessage(0);
    }

    /**
     * Request filters, written on the main thread before each worker start and read by doGet:
     * prefecture is "" or a two-digit code, jbKind is "1" or "2".
     */
    String prefecture = "";
    String jbKind = "1";
    /**
     * Makes a blocking GET for the ranking with the current filters and returns the whole body as
     * text. Any exception, such as a network error or an error status that makes getInputStream()
     * throw, gives null instead.
     */
    public String doGet() {
        try {
            // The host comes from the serverUrl string resource. getText needs the fragment to be
            // attached; when it is not, the exception is caught and null is returned.
            String urlString = "https://" + getText(R.string.serverUrl) + "/mapp/rankingDailyJSON.htm" + "?";
            List<NameValuePair> paramList = new ArrayList<>();
            paramList.add(new BasicNameValuePair("prefecture", prefecture));
            paramList.add(new BasicNameValuePair("jbKind", jbKind));
            // Encodes the pairs as form parameters joined with &: prefecture "13" and kind "1"
            // give prefecture=13&jbKind=1, and the nationwide choice gives prefecture=&jbKind=1.
            String query = URLEncodedUtils.format(paramList, "UTF-8");
            URL url = new URL(urlString + query);
            HttpURLConnection con = (HttpURLConnection)url.openConnection();
            // Sends a fixed ClientName header with the request; getButtonLink sends the same
            // header.
            con.setRequestProperty("ClientName", "myojiAndroid");
            InputStream is = con.getInputStream();
            InputStreamReader reader = new InputStreamReader(is);
            StringBuilder buf = new StringBuilder();
            // Reads in 1024-char chunks until read() returns -1, appending only the count actually
            // read, so a short final chunk adds no stale characters from the buffer.
            char[] b = new char[1024];
            while(true) {
                int readedChars = reader.read(b);
                if(readedChars < 0) {
                    break;
                }
                buf.append(b,0,readedChars);
            }
            return buf.toString();
        } catch (Exception e) {
            // A null result makes handler skip rendering and only close the dialog.
            return null;
        }
    }

    /**
     * Expects an object whose "list" array holds objects with JBID, JBNAME, PREFECTURE, ADDRESS
     * and JBPICTURE, and turns each into a map under lower camel-case keys. Any JSONException,
     * such as a missing key or malformed text, stops the loop and returns the entries built so
     * far; the result is never null.
     */
    public List<Map<String, Object>> parseJSON(String response) {
        JSONArray jsonarray;
        JSONObject jsonobject;
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        try {
            jsonobject = new JSONObject(response);
            jsonarray = jsonobject.getJSONArray("list");
            for (int i = 0; i < jsonarray.length(); i++) {
                Map<String, Object> map = new HashMap<String, Object>();
                // getString also converts numbers to text, so a numeric JBID arrives as its
                // decimal string.
                map.put("jbId", jsonarray.getJSONObject(i).getString("JBID"));
                map.put("jbName", jsonarray.getJSONObject(i).getString("JBNAME"));
                map.put("prefecture", jsonarray.getJSONObject(i).getString("PREFECTURE"));
                map.put("address", jsonarray.getJSONObject(i).getString("ADDRESS"));
                map.put("jbPicture", jsonarray.getJSONObject(i).getString("JBPICTURE"));
                list.add(map);
            }
        } catch (JSONException e) {
        }
        return list;
    }

    /**
     * Downloads a page of banner settings, builds up to three candidates per slot from it, and
     * picks a random candidate for each slot. It runs on the worker thread. Any exception is
     * printed, and because all network and parsing work comes before the first add, the lists are
     * then left as they were.
     */
    void getButtonLink() {
        // Every value starts as an empty string, so a div missing from the page yields an empty
        // value and, for an image, no candidate.
        String bannerRankingDaily1_1image = "";
        String bannerRankingDaily1_1url = "";
        String bannerRankingDaily1_1analytics = "";
        String bannerRankingDaily1_1jbId = "";
        String bannerRankingDaily1_2image = "";
        String bannerRankingDaily1_2url = "";
        String bannerRankingDaily1_2analytics = "";
        String bannerRankingDaily1_2jbId = "";
        String bannerRankingDaily1_3image = "";
        String bannerRankingDaily1_3url = "";
        String bannerRankingDaily1_3analytics = "";
        String bannerRankingDaily1_3jbId = "";
        String bannerRankingDaily2_1image = "";
        String bannerRankingDaily2_1url = "";
        String bannerRankingDaily2_1analytics = "";
        String bannerRankingDaily2_1jbId = "";
        String bannerRankingDaily2_2image = "";
        String bannerRankingDaily2_2url = "";
        String bannerRankingDaily2_2analytics = "";
        String bannerRankingDaily2_2jbId = "";
        String bannerRankingDaily2_3image = "";
        String bannerRankingDaily2_3url = "";
        String bannerRankingDaily2_3analytics = "";
        String bannerRankingDaily2_3jbId = "";
        String bannerDailyRanking3_1image = "";
        String bannerDailyRanking3_1url = "";
        String bannerDailyRanking3_1analytics = "";
        String bannerDailyRanking3_1jbId = "";
        String bannerDailyRanking3_2image = "";
        String bannerDailyRanking3_2url = "";
        String bannerDailyRanking3_2analytics = "";
        String bannerDailyRanking3_2jbId = "";
        String bannerDailyRanking3_3image = "";
        String bannerDailyRanking3_3url = "";
        String bannerDailyRanking3_3analytics = "";
        String bannerDailyRanking3_3jbId = "";
        try {
            // A fixed page, fetched separately from the ranking server.
            String buttonLinkUrl = "https://www.banner-site.example/android/app/bannerLink.html";
            URL url = new URL(buttonLinkUrl);
            HttpURLConnection con = (HttpURLConnection)url.openConnection();
            con.setRequestProperty("ClientName", "myojiAndroid");
            InputStream is = con.getInputStream();
            InputStreamReader reader = new InputStreamReader(is);
            StringBuilder buf = new StringBuilder();
            char[] b = new char[1024];
            while(true) {
                int readedChars = reader.read(b);
                if(readedChars < 0) {
                    break;
                }
                buf.append(b,0,readedChars);
            }
            // Parsed with Jsoup; only div elements matter, each named by its id attribute and
            // carrying one value as its text.
            Document doc = Jsoup.parse(buf.toString());
            Elements divElements = doc.select("div");
            if (divElements.size() != 0) {
                // Each known id sets one local; unknown ids are ignored, and when an id repeats,
                // the last div wins.
                for (Element divElement : divElements) {
                    if (divElement.id().equals("bannerRankingDaily1_1image")) {
                        bannerRankingDaily1_1image = divElement.text();
                    } else if (divElement.id().equals("bannerRankingDaily1_1url")) {
                        bannerRankingDaily1_1url = divElement.text();
                    } else if (divElement.id().equals("bannerRankingDaily1_1analytics")) {
                        bannerRankingDaily1_1analytics = divElement.text();
                    } else if (divElement.id().equals("bannerRankingDaily1_1jbId")) {
                        bannerRankingDaily1_1jbId = divElement.text();
                    } else if (divElement.id().equals("bannerRankingDaily1_2image")) {
                        bannerRankingDaily1_2image = divElement.text();
                    } else if (divElement.id().equals("bannerRankingDaily1_2url")) {
                        bannerRankingDaily1_2url = divElement.text();
                    } else if (divElement.id().equals("bannerRankingDaily1_2analytics")) {
                        bannerRankingDaily1_2analytics = divElement.text();
                    } else if (divElement.id().equals("bannerRankingDaily1_2jbId")) {
                        bannerRankingDaily1_2jbId = divElement.text();
                    } else if (divElement.id().equals("bannerRankingDaily1_3image")) {
                        bannerRankingDaily1_3image = divElement.text();
                    } else if (divElement.id().equals("bannerRankingDaily1_3url")) {
                        bannerRankingDaily1_3url = divElement.text();
                    } else if (divElement.id().equals("bannerRankingDaily1_3analytics")) {
                        bannerRankingDaily1_3analytics = divElement.text();
                    } else if (divElement.id().equals("bannerRankingDaily1_3jbId")) {
                        bannerRankingDaily1_3jbId = divElement.text();
                    } else if (divElement.id().equals("bannerRankingDaily2_1image")) {
                        bannerRankingDaily2_1image = divElement.text();
                    } else if (divElement.id().equals("bannerRankingDaily2_1url")) {
                        bannerRankingDaily2_1url = divElement.text();
                    } else if (divElement.id().equals("bannerRankingDaily2_1analytics")) {
                        bannerRankingDaily2_1analytics = divElement.text();
                    } else if (divElement.id().equals("bannerRankingDaily2_1jbId")) {
                        bannerRankingDaily2_1jbId = divElement.text();
                    } else if (divElement.id().equals("bannerRankingDaily2_2image")) {
                        bannerRankingDaily2_2image = divElement.text();
                    } else if (divElement.id().equals("bannerRankingDaily2_2url")) {
                        bannerRankingDaily2_2url = divElement.text();
                    } else if (divElement.id().equals("bannerRankingDaily2_2analytics")) {
                        bannerRankingDaily2_2analytics = divElement.text();
                    } else if (divElement.id().equals("bannerRankingDaily2_2jbId")) {
                        bannerRankingDaily2_2jbId = divElement.text();
                    } else if (divElement.id().equals("bannerRankingDaily2_3image")) {
                        bannerRankingDaily2_3image = divElement.text();
                    } else if (divElement.id().equals("bannerRankingDaily2_3url")) {
                        bannerRankingDaily2_3url = divElement.text();
                    } else if (divElement.id().equals("bannerRankingDaily2_3analytics")) {
                        bannerRankingDaily2_3analytics = divElement.text();
                    } else if (divElement.id().equals("bannerRankingDaily2_3jbId")) {
                        bannerRankingDaily2_3jbId = divElement.text();
                    } else if (divElement.id().equals("bannerDailyRanking3_1image")) {
                        bannerDailyRanking3_1image = divElement.text();
                    } else if (divElement.id().equals("bannerDailyRanking3_1url")) {
                        bannerDailyRanking3_1url = divElement.text();
                    } else if (divElement.id().equals("bannerDailyRanking3_1analytics")) {
                        bannerDailyRanking3_1analytics = divElement.text();
                    } else if (divElement.id().equals("bannerDailyRanking3_1jbId")) {
                        bannerDailyRanking3_1jbId = divElement.text();
                    } else if (divElement.id().equals("bannerDailyRanking3_3image")) {
                        bannerDailyRanking3_3image = divElement.text();
                    } else if (divElement.id().equals("bannerDailyRanking3_3url")) {
                        bannerDailyRanking3_3url = divElement.text();
                    } else if (divElement.id().equals("bannerDailyRanking3_3analytics")) {
                        bannerDailyRanking3_3analytics = divElement.text();
                    } else if (divElement.id().equals("bannerDailyRanking3_3jbId")) {
                        bannerDailyRanking3_3jbId = divElement.text();
                    } else if (divElement.id().equals("bannerDailyRanking3_2image")) {
                        bannerDailyRanking3_2image = divElement.text();
                    } else if (divElement.id().equals("bannerDailyRanking3_2url")) {
                        bannerDailyRanking3_2url = divElement.text();
                    } else if (divElement.id().equals("bannerDailyRanking3_2analytics")) {
                        bannerDailyRanking3_2analytics = divElement.text();
                    } else if (divElement.id().equals("bannerDailyRanking3_2jbId")) {
                        bannerDailyRanking3_2jbId = divElement.text();
                    }
                }
            }
            // A candidate is added only when its image is non-empty; url, analytics and jbId may
            // be empty, in which case a tap falls through to the next action or only logs.
            if (bannerRankingDaily1_1image != null && bannerRankingDaily1_1image.length() != 0) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("image", bannerRankingDaily1_1image);
                map.put("url", bannerRankingDaily1_1url);
                map.put("analytics", bannerRankingDaily1_1analytics);
                map.put("jbId", bannerRankingDaily1_1jbId);
                banner1List.add(map);
            }
            if (bannerRankingDaily1_2image != null && bannerRankingDaily1_2image.length() != 0) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("image", bannerRankingDaily1_2image);
                map.put("url", bannerRankingDaily1_2url);
                map.put("analytics", bannerRankingDaily1_2analytics);
                map.put("jbId", bannerRankingDaily1_2jbId);
                banner1List.add(map);
            }
            if (bannerRankingDaily1_3image != null && bannerRankingDaily1_3image.length() != 0) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("image", bannerRankingDaily1_3image);
                map.put("url", bannerRankingDaily1_3url);
                map.put("analytics", bannerRankingDaily1_3analytics);
                map.put("jbId", bannerRankingDaily1_3jbId);
                banner1List.add(map);
            }
            if (!banner1List.isEmpty()) {
                // Math.random() lies in [0, 1), so scaling by the size and truncating gives each
                // index the same chance: with 3 candidates, 0.5 gives 1 and 0.99 gives 2, never 3.
                rand = (int) (Math.random() * banner1List.size());
            }

            // Same building and random choice for slot 2.
            if (bannerRankingDaily2_1image != null && bannerRankingDaily2_1image.length() != 0) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("image", bannerRankingDaily2_1image);
                map.put("url", bannerRankingDaily2_1url);
                map.put("analytics", bannerRankingDaily2_1analytics);
                map.put("jbId", bannerRankingDaily2_1jbId);
                banner2List.add(map);
            }
            if (bannerRankingDaily2_2image != null && bannerRankingDaily2_2image.length() != 0) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("image", bannerRankingDaily2_2image);
                map.put("url", bannerRankingDaily2_2url);
                map.put("analytics", bannerRankingDaily2_2analytics);
                map.put("jbId", bannerRankingDaily2_2jbId);
                banner2List.add(map);
            }
            if (bannerRankingDaily2_3image != null && bannerRankingDaily2_3image.length() != 0) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("image", bannerRankingDaily2_3image);
                map.put("url", bannerRankingDaily2_3url);
                map.put("analytics", bannerRankingDaily2_3analytics);
                map.put("jbId", bannerRankingDaily2_3jbId);
                banner2List.add(map);
            }
            if (!banner2List.isEmpty()) {
                rand2 = (int) (Math.random() * banner2List.size());
            }

            // Same for slot 3, whose div ids use the bannerDailyRanking prefix rather than
            // bannerRankingDaily.
            if (bannerDailyRanking3_1image != null && bannerDailyRanking3_1image.length() != 0) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("image", bannerDailyRanking3_1image);
                map.put("url", bannerDailyRanking3_1url);
                map.put("analytics", bannerDailyRanking3_1analytics);
                map.put("jbId", bannerDailyRanking3_1jbId);
                banner3List.add(map);
            }
            if (bannerDailyRanking3_2image != null && bannerDailyRanking3_2image.length() != 0) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("image", bannerDailyRanking3_2image);
                map.put("url", bannerDailyRanking3_2url);
                map.put("analytics", bannerDailyRanking3_2analytics);
                map.put("jbId", bannerDailyRanking3_2jbId);
                banner3List.add(map);
            }
            if (bannerDailyRanking3_3image != null && bannerDailyRanking3_3image.length() != 0) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("image", bannerDailyRanking3_3image);
                map.put("url", bannerDailyRanking3_3url);
                map.put("analytics", bannerDailyRanking3_3analytics);
                map.put("jbId", bannerDailyRanking3_3jbId);
                banner3List.add(map);
            }
            if (!banner3List.isEmpty()) {
                rand3 = (int) (Math.random() * banner3List.size());
            }
        } catch (Exception e) {
            // Printed only; whatever the lists and indices hold is what handler draws.
            e.printStackTrace();
        }
    }

    /**
     * Downloads and decodes one banner image off the main thread and puts it on the given button.
     * When the download or decoding fails, the bitmap is null, setImageBitmap(null) clears the
     * button, and the button is still made visible.
     */
    public void getImageAsyncBanner(final String imageUrl, final ImageButton imageButton) {
        // Runs on the shared thread-pool executor, so several banners can download at once instead
        // of queueing on AsyncTask's serial default executor.
        new AsyncTask<String, Integer, Bitmap>() {
            protected void onPreExecute() {
            }
            @Override
            protected Bitmap doInBackground(String... params) {
                Bitmap bmpImage = null;
                try {
                    // The stream goes straight to BitmapFactory, which returns null for data it
                    // cannot decode; any exception is swallowed and also leaves the result null.
                    URL url = new URL(imageUrl);
                    InputStream ims = url.openStream();
                    bmpImage = BitmapFactory.decodeStream(ims);
                } catch (Exception ex) {
                }
                return bmpImage;
            }
            String result;

            // Runs on the main thread, where the button may be changed.
            protected void onPostExecute(Bitmap bmpImage) {
                try {
                    imageButton.setImageBitmap(bmpImage);
                    imageButton.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Binds the headline, body and call-to-action text into the inflated layout and registers each
     * view, with the media view, on the ad view so the SDK can fill media and track clicks and
     * impressions. setNativeAd comes last, after all asset views are registered, as the native ad
     * API requires.
     */
    private void displayNativeAd(NativeAd nativeAd, NativeAdView nativeAdView) {
        MediaView mediaView = (MediaView) nativeAdView.findViewById(R.id.mediaView);
        nativeAdView.setMediaView(mediaView);
        TextView tvHeadline = (TextView) nativeAdView.findViewById(R.id.headlineTextView);
        tvHeadline.setText(nativeAd.getHeadline());
        nativeAdView.setHeadlineView(tvHeadline);
        TextView tvBody = (TextView) nativeAdView.findViewById(R.id.bodyTextView);
        tvBody.setText(nativeAd.getBody());
        nativeAdView.setBodyView(tvBody);
        Button btCallToAction = (Button) nativeAdView.findViewById(R.id.button);
        btCallToAction.setText(nativeAd.getCallToAction());
        nativeAdView.setCallToActionView(btCallToAction);
        nativeAdView.setNativeAd(nativeAd);
    }

    /**
     * Loaded interstitial; null before it loads, after a failed load and after it has been
     * dismissed.
     */
    private InterstitialAd interstitial;
    /**
     * Requests one interstitial. It is loaded only from onCreate, so once it is shown and
     * dismissed no other appears until the fragment is created again.
     */
    public void loadInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // Clears the field on dismissal so the same ad object, which can be shown only once, is
        // not shown again.
        FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                interstitial = null;
            }
        };
        // The load callbacks arrive on the main thread, the same thread on which handler reads the
        // field.
        InterstitialAd.load(getActivity(),"YOUR_INTERSTITIAL_AD_UNIT_ID", adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                // The dismissal callback is attached as soon as the ad arrives, so it is in place
                // before showInterstitial can run.
                interstitial = ad;
                interstitial.setFullScreenContentCallback(fullScreenContentCallback);
            }
            @Override
            public void onAdFailedToLoad(LoadAdError err) {
            }
        });
    }

    /**
     * Shows the ad over the current activity if one is loaded; with none loaded it does nothing.
     */
    public void showInterstitial() {
        if (interstitial != null) {
            interstitial.show(getActivity());
        }
    }

    /**
     * Callback contract that carries a Uri to the host; this class keeps it in mListener and
     * clears it in onDetach.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }
}
