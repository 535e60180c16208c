/*
 * Shows a ranking of places ordered by visit count, filtered by a prefecture and by one of two
 * kinds, with ad slots mixed into the list. On the first view creation and on each search, a
 * progress dialog appears and a worker thread runs run(). For non-premium users it first reads
 * own-banner candidates with getButtonLink, then fetches the ranking with doGet into the shared
 * field str. The worker then posts an empty message to handler, which parses str on the UI thread,
 * rebuilds the rows and puts an own banner or a native ad frame at up to three fixed row
 * positions. Native ads and the interstitial are requested once in onCreate, and their callbacks
 * fill view1 to view3 and the interstitial field whenever they arrive.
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

import androidx.annotation.NonNull;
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
 * Implements Runnable so the fragment itself is the worker body: each load starts a new Thread on
 * this instance, and that thread shares the fields str, prefecture, jbKind and the banner lists
 * with the UI thread.
 */
public class VisitHistoryRankingFragment extends Fragment implements Runnable {
    private OnFragmentInteractionListener mListener;

    // AdMob用の変数
    NativeAd nativeAd1, nativeAd2, nativeAd3;
    /**
     * Frames created in onCreate and filled by the native ad callbacks; handler puts them back
     * into the list at rows 3, 21 and 32 whenever that slot has no own-banner candidate.
     */
    FrameLayout view1, view2, view3;

    // その他変数
    private ProgressDialog progressDialog;
    /**
     * Raw ranking response written by the worker thread in run() and read by handler; null when
     * doGet failed.
     */
    String str;
    /**
     * Own-banner candidates for slot 1; each map has the keys image, url, analytics and jbId,
     * filled by getButtonLink; banner2List and banner3List serve slots 2 and 3.
     */
    List<Map<String, String>> banner1List = new ArrayList<Map<String, String>>();
    List<Map<String, String>> banner2List = new ArrayList<Map<String, String>>();
    List<Map<String, String>> banner3List = new ArrayList<Map<String, String>>();
    /**
     * Index of the candidate shown in each slot, picked at random in getButtonLink; it stays 0
     * while its list is empty, and handler reads it only when the list is non-empty.
     */
    int rand = 0, rand2 = 0, rand3 = 0;
    /**
     * Spinner labels, where the list index doubles as the prefecture code: position 13 is sent as
     * "13", and a server prefecture of "13" maps back to the label at index 13 when addresses are
     * built; index 0 means the whole country.
     */
    List<String> prefectureKanji = Arrays.asList("全国","北海道","青森県","岩手県","宮城県","秋田県","山形県","福島県","茨城県","栃木県","群馬県","埼玉県","千葉県","東京都","神奈川県","新潟県","富山県","石川県","福井県","山梨県","長野県","岐阜県","静岡県","愛知県","三重県","滋賀県","京都府","大阪府","兵庫県","奈良県","和歌山県","鳥取県","島根県","岡山県","広島県","山口県","徳島県","香川県","愛媛県","高知県","福岡県","佐賀県","長崎県","熊本県","大分県","宮崎県","鹿児島県","沖縄県");
    /**
     * Prefecture query value; empty means no filter, so the first load started from onCreateView
     * asks for the whole country.
     */
    String prefecture = "";
    /**
     * Kind query value, "1" or "2", set by the two toggle buttons; the first load always sends
     * "1".
     */
    String jbKind = "1";

    // インタースティシャル用の変数
    private InterstitialAd interstitial;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
        // The frames are created even for premium users, who get no native ads; for them an empty
        // frame fills a slot that has no own banner.
        view1 = new FrameLayout(getActivity());
        view2 = new FrameLayout(getActivity());
        view3 = new FrameLayout(getActivity());
        // Ads are requested only while the application's isSuperPremium flag equals "0".
        if(((GoshuinApplication)getActivity().getApplication()).isSuperPremium.equals("0")) {
            // The three loaders differ only in ad unit and target frame; each result arrives
            // asynchronously, possibly after the list is drawn, and then appears in place because
            // its frame is already in the layout.
            AdLoader adLoader1 = new AdLoader.Builder(getActivity(), "ca-app-pub-0000000000000000/0000000001")
                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(NativeAd unifiedNativeAd) {
                            try {
                                // Destroying the previous ad before keeping the new one means at
                                // most one live ad object is held per slot.
                                if (nativeAd1 != null) {
                                    nativeAd1.destroy();
                                }
                                nativeAd1 = unifiedNativeAd;
                                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                // Inflated with no parent; the slot frame becomes its parent
                                // through addView below.
                                NativeAdView adView = (NativeAdView) inflater.inflate(R.layout.native_ad_list, null);
                                displayNativeAd(unifiedNativeAd, adView);
                                if (view1 != null) {
                                    view1.addView(adView);
                                }

                            } catch (Exception e) {
                                // Any failure while binding, for example when no context is
                                // available, is printed and the frame stays empty.
                                e.printStackTrace();
                            }
                        }

                    }).withAdListener(new AdListener(){
                        // A failed load leaves the frame empty and nothing retries it.
                        @Override
                        public void onAdFailedToLoad(LoadAdError error) {
                        }
                    })
                    .withNativeAdOptions(new NativeAdOptions.Builder().build())
                    .build();
            adLoader1.loadAd(new AdRequest.Builder().build());
            AdLoader adLoader2 = new AdLoader.Builder(getActivity(), "ca-app-pub-0000000000000000/0000000002")
                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(NativeAd unifiedNativeAd) {
                            try {
                                if (nativeAd2 != null) {
                                    nativeAd2.destroy();
                                }
                                nativeAd2 = unifiedNativeAd;
                                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                NativeAdView adView = (NativeAdView) inflater.inflate(R.layout.native_ad_list, null);
                                displayNativeAd(unifiedNativeAd, adView);
                                if (view2 != null) {
                                    view2.addView(adView);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }).withAdListener(new AdListener(){
                        @Override
                        public void onAdFailedToLoad(LoadAdError error) {
                        }
                    })
                    .withNativeAdOptions(new NativeAdOptions.Builder().build())
                    .build();
            adLoader2.loadAd(new AdRequest.Builder().build());
            AdLoader adLoader3 = new AdLoader.Builder(getActivity(), "ca-app-pub-0000000000000000/0000000003")
                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(NativeAd unifiedNativeAd) {
                            try {
                                if (nativeAd3 != null) {
                                    nativeAd3.destroy();
                                }
                                nativeAd3 = unifiedNativeAd;
                                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                NativeAdView adView = (NativeAdView) inflater.inflate(R.layout.native_ad_list, null);
                                displayNativeAd(unifiedNativeAd, adView);
                                if (view3 != null) {
                                    view3.addView(adView);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }).withAdListener(new AdListener(){
                        @Override
                        public void onAdFailedToLoad(LoadAdError error) {
                        }
                    })
                    .withNativeAdOptions(new NativeAdOptions.Builder().build())
                    .build();
            adLoader3.loadAd(new AdRequest.Builder().build());
            // The interstitial is requested together with the native ads, so it can be shown when
            // the first results render if it has loaded by then.
            loadInterstitial();
        }
    }

    /**
     * Builds the spinner, the two toggles and the search button, then at once starts the first
     * fetch with the default prefecture and kind.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.ranking_daily, container, false);
        Spinner prefectureSpinner = (Spinner)view.findViewById(R.id.prefectureSpinner);
        // アダプター設定
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, prefectureKanji);
        // アダプターにドロップダウンのレイアウト設定
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        prefectureSpinner.setAdapter(adapter);
        ToggleButton jinjaToggleButton = (ToggleButton)view.findViewById(R.id.jinjaToggleButton);
        ToggleButton oteraToggleButton = (ToggleButton)view.findViewById(R.id.oteraToggleButton);
        jinjaToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Keeps the toggles mutually exclusive: setting the other one to the opposite
                // state fires its listener, which sets this one to the state it already has, and
                // setChecked with an unchanged state fires no callback, so the pair does not loop;
                // unchecking this toggle checks the other, whose listener then sets jbKind.
                oteraToggleButton.setChecked(!b);
                if (b) {
                    jbKind = "1";
                }
            }
        });
        oteraToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Mirror of the listener above; checking this toggle sets jbKind to "2", and
                // unchecking it checks the other, which sets "1".
                jinjaToggleButton.setChecked(!b);
                if(b){
                    jbKind = "2";
                }
            }
        });
        Button serchButton = (Button) view.findViewById(R.id.searchButton);
        serchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each search makes a new dialog and stores it in the field, and handler dismisses
                // whichever dialog the field holds when results arrive; Back can cancel it, a
                // touch outside cannot, and cancelling does not stop the thread.
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setTitle("通信中");
                progressDialog.setMessage("データ取得中・・・");
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();

                Spinner prefectureSpinner = (Spinner)getView().findViewById(R.id.prefectureSpinner);
                // The spinner position becomes a two-digit code: position 1 gives "01" and
                // position 47 gives "47"; position 0 is then replaced with an empty value to
                // request all prefectures.
                prefecture = String.format("%02d", prefectureSpinner.getSelectedItemPosition());
                if(prefectureSpinner.getSelectedItemPosition() == 0) {
                    prefecture = "";
                }

                // Every search runs on a fresh thread; two quick searches run two threads that
                // both write str and both post a message, so the list is rendered twice.
                Thread t = new Thread(VisitHistoryRankingFragment.this);
                t.start();
            }
        });
        LayoutInflater inflater2 = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Dialog for the first load, shown before the thread starts so the user sees progress
        // during both network requests.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle("通信中");
        progressDialog.setMessage("データ取得中・・・");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // The first fetch starts as soon as the view is built, using the field defaults:
        // prefecture empty and kind "1".
        Thread t = new Thread(this);
        t.start();
        return view;
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * handleMessage runs there and can change views; the message carries nothing, and all data is
     * read from str and the banner lists.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                // An empty or null response, or the literal "fail", skips rendering and leaves the
                // current rows as they are, but the dialog below is still dismissed.
                if (str != null && str.length() != 0 && !str.equals("fail")) {
                    List<Map<String, Object>> list = parseJSON(str);
                    LayoutInflater inflater = (LayoutInflater)getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // 画面密度を取得
                    WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
                    DisplayMetrics metrics = new DisplayMetrics();
                    wm.getDefaultDisplay().getMetrics(metrics);
                    // Screen density, used to turn the 60 dp thumbnail size into pixels.
                    float density = metrics.density;
                    LinearLayout linearLayout = (LinearLayout) getView().findViewById(R.id.linearLayout);
                    // Old rows are cleared before rebuilding; this also detaches ad frames that
                    // were children of this layout, and the parent checks below cover any other
                    // parent.
                    linearLayout.removeAllViews();
                    if (list != null) {
                        int length = list.size();
                        // The row count adds the ad slots: 30 entries give 33 rows with slots at
                        // 3, 21 and 32; 20 to 29 entries add two slots at 3 and 21; 3 to 19
                        // entries add one slot at 3; fewer than 3 entries get no slot. Example: 25
                        // entries give 27 rows, and row 26 shows entry 24.
                        if (length == 30) {
                            length = length + 3;
                        } else if(length >= 20) {
                            length = length + 2;
                        } else if(length >= 3) {
                            length = length + 1;
                        }
                        for(int i = 0; i < length; i++) {
                            if (i == 3) {
                                // A View may have only one parent, and addView throws
                                // IllegalStateException for a view that already has one, so the
                                // reused frame is detached from any earlier layout first.
                                ViewGroup parent = (ViewGroup) view1.getParent();
                                if (parent != null) {
                                    parent.removeView(view1);
                                }
                                // An own banner takes the slot whenever at least one candidate was
                                // read; otherwise the native ad frame is used.
                                if(banner1List.size() != 0) {
                                    LayoutInflater inflater3 = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    FrameLayout frameLayout = (FrameLayout) inflater3.inflate(R.layout.native_own_ad_list, null);
                                    ImageButton imageButton = (ImageButton) frameLayout.findViewById(R.id.bannerButton);
                                    // GIF banners go to Glide, which can animate them; other
                                    // formats are downloaded and decoded once by
                                    // getImageAsyncBanner.
                                    if ((banner1List.get(rand)).get("image").endsWith(".gif")) {
                                        Glide.with(VisitHistoryRankingFragment.this.getActivity())
                                                .load((banner1List.get(rand)).get("image"))
                                                .into(imageButton);
                                    } else {
                                        getImageAsyncBanner((banner1List.get(rand)).get("image"), imageButton);
                                    }
                                    // A tap logs a select-content event when an analytics id is
                                    // set, then opens url in an external viewer if it is set; only
                                    // without a url does a non-empty jbId open the detail screen,
                                    // and that jbId must parse as an integer.
                                    imageButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if ((banner1List.get(rand)).get("analytics") != null && (banner1List.get(rand)).get("analytics").length() != 0) {
                                                FirebaseAnalytics mFirebase = FirebaseAnalytics.getInstance(getActivity());
                                                Bundle bundle = new Bundle();
                                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, (banner1List.get(rand)).get("analytics"));
                                                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
                                                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "VisitHistoryRankingBanner1");
                                                mFirebase.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                                            }

                                            if ((banner1List.get(rand)).get("url") != null && (banner1List.get(rand)).get("url").length() != 0) {
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse((banner1List.get(rand)).get("url")));
                                                startActivity(intent);
                                            } else if ((banner1List.get(rand)).get("jbId") != null && (banner1List.get(rand)).get("jbId").length() != 0) {
                                                // Replaces the main container with the detail screen
                                                // and adds the transaction to the back stack, so
                                                // Back returns to this ranking.
                                                FragmentTransaction ft = getFragmentManager().beginTransaction();
                                                Bundle args = new Bundle();
                                                args.putInt("jbId", Integer.parseInt((banner1List.get(rand)).get("jbId")));
                                                DetailFragment f = new DetailFragment();
                                                f.setArguments(args);
                                                ft.replace(R.id.fragment, f, f.getClass().getSimpleName());
                                                ft.addToBackStack(null).commit();
                                            }
                                        }
                                    });
                                    linearLayout.addView(frameLayout);
                                } else {
                                    linearLayout.addView(view1);
                                }
                            } else if (i == 21) {
                                // Slot 2 works like slot 1 but uses banner2List, rand2, view2 and
                                // the Banner2 analytics category; it is reached only when there
                                // are at least 20 entries.
                                ViewGroup parent = (ViewGroup) view2.getParent();
                                if (parent != null) {
                                    parent.removeView(view2);
                                }
                                if(banner2List.size() != 0) {
                                    LayoutInflater inflater3 = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    FrameLayout frameLayout = (FrameLayout) inflater3.inflate(R.layout.native_own_ad_list, null);
                                    ImageButton imageButton = (ImageButton) frameLayout.findViewById(R.id.bannerButton);
                                    if ((banner2List.get(rand2)).get("image").endsWith(".gif")) {
                                        Glide.with(VisitHistoryRankingFragment.this.getActivity())
                                                .load((banner2List.get(rand2)).get("image"))
                                                .into(imageButton);
                                    } else {
                                        getImageAsyncBanner((banner2List.get(rand2)).get("image"), imageButton);
                                    }
                                    imageButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if ((banner2List.get(rand2)).get("analytics") != null && (banner2List.get(rand2)).get("analytics").length() != 0) {
                                                FirebaseAnalytics mFirebase = FirebaseAnalytics.getInstance(getActivity());
                                                Bundle bundle = new Bundle();
                                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, (banner2List.get(rand2)).get("analytics"));
                                                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
                                                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "VisitHistoryRankingBanner2");
                                                mFirebase.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                                            }

                                            if ((banner2List.get(rand2)).get("url") != null && (banner2List.get(rand2)).get("url").length() != 0) {
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse((banner2List.get(rand2)).get("url")));
                                                startActivity(intent);
                                            } else if ((banner2List.get(rand2)).get("jbId") != null && (banner2List.get(rand2)).get("jbId").length() != 0) {
                                                FragmentTransaction ft = getFragmentManager().beginTransaction();
                                                Bundle args = new Bundle();
                                                args.putInt("jbId", Integer.parseInt((banner2List.get(rand2)).get("jbId")));
                                                DetailFragment f = new DetailFragment();
                                                f.setArguments(args);
                                                ft.replace(R.id.fragment, f, f.getClass().getSimpleName());
                                                ft.addToBackStack(null).commit();
                                            }
                                        }
                                    });
                                    linearLayout.addView(frameLayout);
                                } else {
                                    linearLayout.addView(view2);
                                }
                            } else if (i == 32) {
                                // Slot 3 is reached only when 30 entries give 33 rows, and works
                                // like slot 1 with banner3List, rand3 and view3.
                                ViewGroup parent = (ViewGroup) view3.getParent();
                                if (parent != null) {
                                    parent.removeView(view3);
                                }
                                if(banner3List.size() != 0) {
                                    LayoutInflater inflater3 = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    FrameLayout frameLayout = (FrameLayout) inflater3.inflate(R.layout.native_own_ad_list, null);
                                    ImageButton imageButton = (ImageButton) frameLayout.findViewById(R.id.bannerButton);
                                    if ((banner3List.get(rand3)).get("image").endsWith(".gif")) {
                                        Glide.with(VisitHistoryRankingFragment.this.getActivity())
                                                .load((banner3List.get(rand3)).get("image"))
                                                .into(imageButton);
                                    } else {
                                        getImageAsyncBanner((banner3List.get(rand3)).get("image"), imageButton);
                                    }
                                    imageButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if ((banner3List.get(rand3)).get("analytics") != null && (banner3List.get(rand3)).get("analytics").length() != 0) {
                                                FirebaseAnalytics mFirebase = FirebaseAnalytics.getInstance(getActivity());
                                                Bundle bundle = new Bundle();
                                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, (banner3List.get(rand3)).get("analytics"));
                                                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
                                                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "VisitHistoryRankingBanner3");
                                                mFirebase.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                                            }

                                            if ((banner3List.get(rand3)).get("url") != null && (banner3List.get(rand3)).get("url").length() != 0) {
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse((banner3List.get(rand3)).get("url")));
                                                startActivity(intent);
                                            } else if ((banner3List.get(rand3)).get("jbId") != null && (banner3List.get(rand3)).get("jbId").length() != 0) {
                                                FragmentTransaction ft = getFragmentManager().beginTransaction();
                                                Bundle args = new Bundle();
                                                args.putInt("jbId", Integer.parseInt((banner3List.get(rand3)).get("jbId")));
                                                DetailFragment f = new DetailFragment();
                                                f.setArguments(args);
                                                ft.replace(R.id.fragment, f, f.getClass().getSimpleName());
                                                ft.addToBackStack(null).commit();
                                            }
                                        }
                                    });
                                    linearLayout.addView(frameLayout);
                                } else {
                                    linearLayout.addView(view3);
                                }
                            } else {
                                // Turns the row index into a list index by subtracting the slots
                                // before it: rows 0 to 2 keep their index, row 4 gives 3, row 20
                                // gives 19, row 22 becomes 21 and then 20, and row 31 gives 29.
                                int iii = i;
                                if(i > 3) {
                                    iii = iii - 1;
                                }
                                if(iii >= 20) {
                                    iii = iii - 1;
                                }
                                // Rows are inflated with the application-context inflater taken
                                // above and without a parent, then added to the layout at the end
                                // of this branch.
                                View myView = inflater.inflate(R.layout.ranking_list, null);
                                TextView rankTextView = myView.findViewById(R.id.rankTextView);
                                TextView nameTextView = myView.findViewById(R.id.nameTextView);
                                TextView addressTextView = myView.findViewById(R.id.addressTextView);
                                ImageView imageView = myView.findViewById(R.id.imageView);
                                Map<String, Object> map = list.get(iii);
                                // Rank label from the list position and the count; for example
                                // index 0 with worshipCount "12" shows "1位\n12件".
                                rankTextView.setText((iii + 1) + "位\n" + map.get("worshipCount").toString() + "件");
                                nameTextView.setText(map.get("jbName").toString());
                                // The server's prefecture code indexes prefectureKanji, so it must
                                // parse as an integer from 0 to 47; the label is put directly
                                // before the address text.
                                addressTextView.setText(prefectureKanji.get(Integer.parseInt(map.get("prefecture").toString())) + map.get("address").toString());
                                try {
                                    if (map.get("jbPicture") != null && map.get("jbPicture").toString().length() != 0) {
                                        // The picture name is appended to the server's upload
                                        // path; at density 2.0 the image is resized to 120 by 120
                                        // pixels and scaled to fit inside.
                                        RequestCreator creator =  Picasso.get().load("https://" + getText(R.string.serverUrl) + "/uploadImages/" + map.get("jbPicture").toString());
                                        creator.resize((int)(60 * density), (int)(60 * density)).centerInside().into(imageView);
                                    } else {
                                        // Entries with no picture name show the bundled
                                        // placeholder instead of making a request.
                                        imageView.setImageResource(R.drawable.no_photo_jinja);
                                    }
                                } catch(Exception e) {}
                                // Final copy for the listener; it holds the list index, not the
                                // row index, so taps ignore the ad rows.
                                final int positionF = iii;
                                myView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The id is read from the list captured by this render, so
                                        // a tap opens the entry the row shows even after a later
                                        // render.
                                        int jbId = Integer.parseInt(list.get(positionF).get("jbId").toString());
                                        FragmentManager fm = getFragmentManager();
                                        // With no fragment manager, for example after the fragment
                                        // is detached, the tap does nothing.
                                        if(fm != null) {
                                            FragmentTransaction ft = fm.beginTransaction();
                                            Bundle args = new Bundle();
                                            args.putInt("jbId", jbId);
                                            DetailFragment f = new DetailFragment();
                                            f.setArguments(args);
                                            ft.replace(R.id.fragment, f, f.getClass().getSimpleName());
                                            ft.addToBackStack(null).commit();
                                        }
                                    }
                                });
                                linearLayout.addView(myView);
                            }
                        }
                    }
                }
                // Dismissal happens for both empty and non-empty responses, as long as rendering
                // reached this point.
                if(progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // インタースティシャルの表示
                if(((GoshuinApplication) getActivity().getApplication()).isSuperPremium.equals("0")) {
                    if(interstitial != null) {
                        showInterstitial();
                    }
                }
            } catch (Exception e) {
                // A failure anywhere in rendering is printed, and the screen keeps whatever rows
                // were added before it.
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onDetach() {
        // Clears the listener and releases the three native ads; the frames keep their views until
        // the fragment is gone.
        super.onDetach();
        mListener = null;
        // Admob破棄
        if(nativeAd1 != null) {
            nativeAd1.destroy();
        }
        if(nativeAd2 != null) {
            nativeAd2.destroy();
        }
        if(nativeAd3 != null) {
            nativeAd3.destroy();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Styles the framework action bar on every start, before the attachment check below.
        getActivity().getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_tile));
        try {
            // Screen analytics are skipped when the fragment is not attached to an activity.
            if (!isAdded()) {
                return;
            }
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            // Both the screen name and the screen class are the simple class name, so each
            // fragment class reports as its own screen.
            mFirebaseAnalytics.setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Title is set after the activity exists; failures, such as a missing action bar, are
            // printed and ignored.
            getActivity().getActionBar().setTitle("参拝数ランキング");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callback contract for a host activity; onDetach sets the field to null.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Runs on the worker thread, in sequence: banners first, so the lists are filled before
     * handler reads them, then the ranking; str is written before the message is posted, so
     * handler reads this run's response.
     */
    public void run() {
        if(((GoshuinApplication)getActivity().getApplication()).isSuperPremium.equals("0")) {
            getButtonLink();
        }
        str = doGet();
        // An empty message with what 0 just wakes handler on the UI thread.
        handler.sendEmptyMessage(0);
    }

    /**
     * Blocking GET for the ranking, so it must run off the main thread; it returns the whole body
     * as text, or null on any exception, including an HTTP error status, for which getInputStream
     * throws.
     */
    public String doGet() {
        String result = null;
        try {
            String urlString = "https://" + getText(R.string.serverUrl) + "/mapp/worshipCardRankingJSON.htm?";
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("prefecture", prefecture));
            nvps.add(new BasicNameValuePair("jbKind", jbKind));

            // Form-encodes the two parameters after the "?" already in the URL; for example
            // prefecture "13" and kind "1" give "prefecture=13&jbKind=1", and the whole country
            // gives "prefecture=&jbKind=1".
            String str = URLEncodedUtils.format(nvps, "UTF-8");

            URL url = new URL(urlString + str);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            // Every request in this class sends the same ClientName header; getButtonLink does
            // too.
            con.setRequestProperty("ClientName", "myojiAndroid");

            InputStream is = con.getInputStream();

            // No charset is given, so the platform default is used, which is UTF-8 on Android.
            InputStreamReader isr = new InputStreamReader(is);

            StringBuilder sb = new StringBuilder();
            char[] buf = new char[1024];
            int size;
            // Reads up to 1024 chars at a time and appends them in order until read returns -1 at
            // the end of the stream.
            for (; ; ) {
                size = isr.read(buf);
                if (size < 0) {
                    break;
                }
                sb.append(buf, 0, size);
            }
            result = sb.toString();
        } catch (Exception e) {
            // On failure handler sees null and skips rendering, so the previous list stays on
            // screen.
            return null;
        }
        return result;
    }

    /**
     * Expects a root object with a "list" array whose objects each carry six keys read as strings;
     * getString turns numeric values into text. Bad JSON or a missing key throws JSONException,
     * and the entries parsed before it are returned, so the result is never null but may be empty
     * or short.
     */
    public List<Map<String, Object>> parseJSON(String receiveText) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        try {
            JSONObject rootObject = new JSONObject(receiveText);

            JSONArray array = rootObject.getJSONArray("list");
            for (int i = 0; i < array.length(); i++) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("jbId", array.getJSONObject(i).getString("jbId"));
                map.put("jbName", array.getJSONObject(i).getString("jbName"));
                map.put("prefecture", array.getJSONObject(i).getString("prefecture"));
                map.put("address", array.getJSONObject(i).getString("address"));
                map.put("jbPicture", array.getJSONObject(i).getString("jbPicture"));
                map.put("worshipCount", array.getJSONObject(i).getString("worshipCount"));
                list.add(map);
            }
        } catch (JSONException e) {}
        return list;
    }

    /**
     * Fetches an HTML page on the worker thread and reads banner candidates from div elements
     * whose id names a slot (1 to 3), a candidate (1 to 3) and a field (image, analytics, url or
     * jbId), using each div's text. Candidates are appended to the slot lists, and one random
     * index is chosen per slot.
     */
    void getButtonLink() {
        String url = "https://www.banner-host.example/android/jinja/bannerLink.html";
        try {
            URL url1 = new URL(url);
            HttpURLConnection con = (HttpURLConnection) url1.openConnection();
            con.setRequestProperty("ClientName", "myojiAndroid");
            InputStream is = con.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[1024];
            int size;
            for (; ; ) {
                size = isr.read(buf);
                if (size < 0) {
                    break;
                }
                sb.append(buf, 0, size);
            }
            String str = sb.toString();
            Document document = Jsoup.parse(str);
            // All divs are scanned; ids that match no slot field are ignored, and if an id appears
            // twice the later div's text wins.
            Elements elements = document.select("div");
            int size2 = elements.size();
            // Fields start empty, so a missing url, analytics or jbId div yields "", which the tap
            // handlers treat as absent.
            String image11 = "", url11 = "", analytics11 = "", jbId11 = "";
            String image12 = "", url12 = "", analytics12 = "", jbId12 = "";
            String image13 = "", url13 = "", analytics13 = "", jbId13 = "";
            String image21 = "", url21 = "", analytics21 = "", jbId21 = "";
            String image22 = "", url22 = "", analytics22 = "", jbId22 = "";
            String image23 = "", url23 = "", analytics23 = "", jbId23 = "";
            String image31 = "", url31 = "", analytics31 = "", jbId31 = "";
            String image32 = "", url32 = "", analytics32 = "", jbId32 = "";
            String image33 = "", url33 = "", analytics33 = "", jbId33 = "";
            if (size2 != 0) {
                for (Element element : elements) {
                    if (element.id().equals("bannerVisitHistoryRanking1_1image")) {
                        image11 = element.text();
                    } else if (element.id().equals("bannerVisitHistoryRanking1_1analytics")) {
                        analytics11 = element.text();
                    } else if (element.id().equals("bannerVisitHistoryRanking1_1url")) {
                        url11 = element.text();
                    } else if (element.id().equals("bannerVisitHistoryRanking1_1jbId")) {
                        jbId11 = element.text();
                    } else if (element.id().equals("bannerVisitHistoryRanking1_2image")) {
                        image12 = element.text();
                    } else if (element.id().equals("bannerVisitHistoryRanking1_2analytics")) {
                        analytics12 = element.text();
                    } else if (element.id().equals("bannerVisitHistoryRanking1_2url")) {
                        url12 = element.text();
                    } else if (element.id().equals("bannerVisitHistoryRanking1_2jbId")) {
                        jbId12 = element.text();
                    } else if (element.id().equals("bannerVisitHistoryRanking1_3image")) {
                        image13 = element.text();
                    } else if (element.id().equals("bannerVisitHistoryRanking1_3analytics")) {
                        analytics13 = element.text();
                    } else if (element.id().equals("bannerVisitHistoryRanking1_3url")) {
                        url13 = element.text();
                    } else if (element.id().equals("bannerVisitHistoryRanking1_3jbId")) {
                        jbId13 = element.text();
                    } else if (element.id().equals("bannerVisitHistoryRanking2_1image")) {
                        image21 = element.text();
                    } else if (element.id().equals("bannerVisitHistoryRanking2_1analytics")) {
                        analytics21 = element.text();
                    } else if (element.id().equals("bannerVisitHistoryRanking2_1url")) {
                        url21 = element.text();
                    } else if (element.id().equals("bannerVisitHistoryRanking2_1jbId")) {
                        jbId21 = element.text();
                    } else if (element.id().equals("bannerVisitHistoryRanking2_2image")) {
                        image22 = element.text();
                    } else if (element.id().equals("bannerVisitHistoryRanking2_2analytics")) {
                        analytics22 = element.text();
                    } else if (element.id().equals("bannerVisitHistoryRanking2_2url")) {
                        url22 = element.text();
                    } else if (element.id().equals("bannerVisitHistoryRanking2_2jbId")) {
                        jbId22 = element.text();
                    } else if (element.id().equals("bannerVisitHistoryRanking2_3image")) {
                        image23 = element.text();
                    } else if (element.id().equals("bannerVisitHistoryRanking2_3analytics")) {
                        analytics23 = element.text();
                    } else if (element.id().equals("bannerVisitHistoryRanking2_3url")) {
                        url23 = element.text();
                    } else if (element.id().equals("bannerVisitHistoryRanking2_3jbId")) {
                        jbId23 = element.text();
                    } else if (element.id().equals("bannerVisitHistoryRanking3_1image")) {
                        image31 = element.text();
                    } else if (element.id().equals("bannerVisitHistoryRanking3_1analytics")) {
                        analytics31 = element.text();
                    } else if (element.id().equals("bannerVisitHistoryRanking3_1url")) {
                        url31 = element.text();
                    } else if (element.id().equals("bannerVisitHistoryRanking3_1jbId")) {
                        jbId31 = element.text();
                    } else if (element.id().equals("bannerVisitHistoryRanking3_2image")) {
                        image32 = element.text();
                    } else if (element.id().equals("bannerVisitHistoryRanking3_2analytics")) {
                        analytics32 = element.text();
                    } else if (element.id().equals("bannerVisitHistoryRanking3_2url")) {
                        url32 = element.text();
                    } else if (element.id().equals("bannerVisitHistoryRanking3_2jbId")) {
                        jbId32 = element.text();
                    } else if (element.id().equals("bannerVisitHistoryRanking3_3image")) {
                        image33 = element.text();
                    } else if (element.id().equals("bannerVisitHistoryRanking3_3analytics")) {
                        analytics33 = element.text();
                    } else if (element.id().equals("bannerVisitHistoryRanking3_3url")) {
                        url33 = element.text();
                    } else if (element.id().equals("bannerVisitHistoryRanking3_3jbId")) {
                        jbId33 = element.text();
                    }
                }
            }
            // A candidate joins its slot list only if its image text is non-empty; its other
            // fields may stay empty.
            if (image11 != null && image11.length() != 0) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("image", image11);
                map.put("url", url11);
                map.put("analytics", analytics11);
                map.put("jbId", jbId11);
                banner1List.add(map);
            }
            if (image12 != null && image12.length() != 0) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("image", image12);
                map.put("url", url12);
                map.put("analytics", analytics12);
                map.put("jbId", jbId12);
                banner1List.add(map);
            }
            if (image13 != null && image13.length() != 0) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("image", image13);
                map.put("url", url13);
                map.put("analytics", analytics13);
                map.put("jbId", jbId13);
                banner1List.add(map);
            }
            if (
                    !banner1List.isEmpty()
                    ) {
                // Uniform choice: Math.random is in [0, 1), times the list size and truncated;
                // with two candidates the result is 0 or 1, never 2.
                rand = (int)(Math.random() * (double)banner1List.size());
            }
            if (image21 != null && image21.length() != 0) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("image", image21);
                map.put("url", url21);
                map.put("analytics", analytics21);
                map.put("jbId", jbId21);
                banner2List.add(map);
            }
            if (image22 != null && image22.length() != 0) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("image", image22);
                map.put("url", url22);
                map.put("analytics", analytics22);
                map.put("jbId", jbId22);
                banner2List.add(map);
            }
            if (image23 != null && image23.length() != 0) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("image", image23);
                map.put("url", url23);
                map.put("analytics", analytics23);
                map.put("jbId", jbId23);
                banner2List.add(map);
            }
            if (
                    !banner2List.isEmpty()
                    ) {
                // Same choice for slot 2, made after all of its candidates are added so each has
                // the same chance.
                rand2 = (int)(Math.random() * (double)banner2List.size());
            }
            if (image31 != null && image31.length() != 0) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("image", image31);
                map.put("url", url31);
                map.put("analytics", analytics31);
                map.put("jbId", jbId31);
                banner3List.add(map);
            }
            if (image32 != null && image32.length() != 0) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("image", image32);
                map.put("url", url32);
                map.put("analytics", analytics32);
                map.put("jbId", jbId32);
                banner3List.add(map);
            }
            if (image33 != null && image33.length() != 0) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("image", image33);
                map.put("url", url33);
                map.put("analytics", analytics33);
                map.put("jbId", jbId33);
                banner3List.add(map);
            }
            if (
                    !banner3List.isEmpty()
                    ) {
                // Same choice for slot 3; the guard keeps the index at 0 when no candidate exists.
                rand3 = (int)(Math.random() * (double)banner3List.size());
            }
        } catch (Exception e) {
            // On failure the lists keep what was added before it, and an empty slot falls back to
            // its native ad frame in handler.
            e.printStackTrace();
        }
    }

    /**
     * Downloads a banner bitmap in the background and sets it on the button on the UI thread; the
     * thread-pool executor lets several banners load in parallel instead of waiting on AsyncTask's
     * default serial queue.
     */
    public void getImageAsyncBanner(String imageUrl, ImageButton imageButton) {
        new AsyncTask<String, Integer, Bitmap>() {
            String result;
            @Override
            protected void onPreExecute() {}

            @Override
            protected Bitmap doInBackground(String... urls) {
                try {
                    // The URL comes from the captured parameter; the task is started with no
                    // arguments, so urls is empty.
                    URL url = new URL(imageUrl);
                    InputStream istream = url.openStream();
                    // decodeStream returns null for data it cannot decode, and any exception also
                    // gives null.
                    Bitmap bmp = BitmapFactory.decodeStream(istream);
                    return bmp;
                } catch (Exception ex) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                try {
                    // A null bitmap clears the image; the button is made visible in both cases.
                    imageButton.setImageBitmap(bitmap);
                    imageButton.setVisibility(View.VISIBLE);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fills the headline, body and call-to-action views from the ad and registers each view,
     * including the media view, with the ad view; setNativeAd comes last so the ad binds to views
     * that are already registered and filled.
     */
    private void displayNativeAd(NativeAd nativeAd, NativeAdView adView) {

        // 広告メディア
        MediaView mediaView = adView.findViewById(R.id.mediaView);
        adView.setMediaView(mediaView);

        // 広告ヘッドライン
        TextView headlineTextView = adView.findViewById(R.id.headlineTextView);
        // The text is set and the view registered, so the SDK counts taps on it as ad clicks.
        headlineTextView.setText( nativeAd.getHeadline() );
        adView.setHeadlineView(headlineTextView);

        // 広告ボディー
        TextView bodyTextView = adView.findViewById(R.id.bodyTextView);
        bodyTextView.setText( nativeAd.getBody() );
        adView.setBodyView(bodyTextView);

        // 広告ボタン
        Button button = adView.findViewById(R.id.button);
        button.setText( nativeAd.getCallToAction() );
        adView.setCallToActionView(button);

        // Binding also connects the media view to the ad's media content.
        adView.setNativeAd(nativeAd);
    }

    // インタースティシャル広告読み込み
    public void loadInterstitial() {
        // Requests one interstitial; the result comes back asynchronously through the callbacks
        // below.
        AdRequest adRequest = new AdRequest.Builder().build();
        FullScreenContentCallback fullScreenContentCallback =
                new FullScreenContentCallback() {
                    // Clearing the field on dismissal keeps handler from showing the same ad
                    // again.
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.
                        interstitial = null;
                    }
                };
        // On success the ad is stored and given the dismissal callback; on failure the field stays
        // null and handler shows nothing.
        InterstitialAd.load(getActivity(),"ca-app-pub-0000000000000000/0000000004", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        interstitial = interstitialAd;
                        interstitial.setFullScreenContentCallback(fullScreenContentCallback);
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    }
                });
    }

    // インタースティシャル広告表示
    public void showInterstitial() {
        // The field is null before the load finishes and after dismissal, so nothing is shown
        // then.
        if(interstitial != null) {
            interstitial.show(getActivity());
        }
    }
}
