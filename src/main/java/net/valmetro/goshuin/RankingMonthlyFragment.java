/*
 * Shows a monthly access ranking of shrines or temples, filtered by a prefecture spinner and a
 * two-way kind toggle, with ad slots placed inside the list. Each load shows a progress dialog and
 * starts a background thread on this fragment's run method. That thread fetches banner definitions
 * (for non-premium users) and the ranking JSON, stores the body in responseText, and posts a
 * message to handler. The handler parses the JSON on the looper thread, rebuilds the rows, and
 * puts an own banner or a native-ad frame at three fixed list positions. It then dismisses the
 * dialog and may show an interstitial. The prefecture and jbKind fields carry the user's filter
 * from the UI callbacks to doGet.
 */
package net.valmetro.goshuin;

import android.app.ActionBar;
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

import androidx.annotation.NonNull;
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
 * Implements Runnable so the fragment itself is the body of each loading thread; run must execute
 * off the main thread because it does blocking network reads.
 */
public class RankingMonthlyFragment extends Fragment implements Runnable {

    private OnFragmentInteractionListener mListener;

    /**
     * Replaced with a new dialog on every load; the handler dismisses whichever dialog this field
     * refers to when a result arrives.
     */
    private ProgressDialog progressDialog;
    /**
     * Written by the loading thread in run and read by the handler after the message is posted;
     * null means doGet caught an exception.
     */
    String responseText;
    /**
     * Native ads currently bound into the three frames; each is destroyed when a newer ad replaces
     * it and again in onDetach.
     */
    NativeAd nativeAd1, nativeAd2, nativeAd3;
    /**
     * Containers for the three native ads, created once in onCreate and reused across reloads; the
     * handler places them at list positions 3, 21 and 32 when no own banner is defined for that
     * slot.
     */
    FrameLayout adFrame1, adFrame2, adFrame3;

    /**
     * Own banners for the three slots, filled by getButtonLink; each map has image, url, analytics
     * and jbId keys, and an entry is added only when its image text is non-empty.
     */
    List<Map<String, String>> banner1List = new ArrayList<Map<String, String>>();
    List<Map<String, String>> banner2List = new ArrayList<Map<String, String>>();
    List<Map<String, String>> banner3List = new ArrayList<Map<String, String>>();

    /**
     * Which banner of each list is shown, picked at random in getButtonLink; stays 0 while its
     * list is empty and is only read when the list has entries.
     */
    int banner1Index = 0;
    int banner2Index = 0;
    int banner3Index = 0;

    /**
     * Set when an interstitial finishes loading and cleared when the user dismisses it, so after
     * dismissal the handler no longer shows it.
     */
    private InterstitialAd interstitial;

    /**
     * Spinner entries. A spinner position is sent to the server as a two-digit code, and the
     * server's prefecture value is read back as a position in this same list to prefix addresses,
     * so the order matters. Position 0 is the nationwide entry, which is sent as an empty code.
     */
    List<String> prefectureKanji = Arrays.asList("全国", "北海道", "青森県", "岩手県", "宮城県", "秋田県", "山形県", "福島県", "茨城県", "栃木県", "群馬県", "埼玉県", "千葉県", "東京都", "神奈川県", "新潟県", "富山県", "石川県", "福井県", "山梨県", "長野県", "岐阜県", "静岡県", "愛知県", "三重県", "滋賀県", "京都府", "大阪府", "兵庫県", "奈良県", "和歌山県", "鳥取県", "島根県", "岡山県", "広島県", "山口県", "徳島県", "香川県", "愛媛県", "高知県", "福岡県", "佐賀県", "長崎県", "熊本県", "大分県", "宮崎県", "鹿児島県", "沖縄県", "海外");
    /**
     * Filter code for the next request: empty for spinner position 0, otherwise the two-digit
     * position, e.g. "07".
     */
    String prefecture = "";
    /**
     * Kind filter sent as jbKind: "1" while the first toggle is on and "2" while the second is; it
     * starts as "1".
     */
    String jbKind = "1";

    /**
     * Creates the ad frames. Only for users whose isSuperPremium value equals "0", it also starts
     * three independent native ad loads and one interstitial load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();

        // Frames are created whatever the premium status, because the handler inserts one at each
        // banner position whenever no own banner exists. For premium users the frame simply stays
        // empty.
        adFrame1 = new FrameLayout(getActivity());
        adFrame2 = new FrameLayout(getActivity());
        adFrame3 = new FrameLayout(getActivity());

        // Compared as a string; any value other than "0" skips every ad request, including the
        // interstitial.
        if (((GoshuinApplication) getActivity().getApplication()).isSuperPremium.equals("0")) {
            // Each loader fills one frame. The three blocks differ only in ad unit, field and
            // frame.
            AdLoader adLoader1 = new AdLoader.Builder(getActivity(), "YOUR_NATIVE_AD_UNIT_ID_1")
                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(NativeAd nativeAd) {
                            // Inflation and binding errors are caught and logged, so a bad ad only
                            // leaves its frame empty.
                            try {
                                // The previous ad is destroyed before the new one is kept, so a
                                // repeated load does not leave the old ad alive.
                                if (RankingMonthlyFragment.this.nativeAd1 != null) {
                                    RankingMonthlyFragment.this.nativeAd1.destroy();
                                }
                                RankingMonthlyFragment.this.nativeAd1 = nativeAd;

                                // If the fragment is no longer attached when the ad arrives,
                                // getContext gives null and the resulting exception is caught and
                                // logged below.
                                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(getContext().LAYOUT_INFLATER_SERVICE);
                                // Inflated with no parent so the view can be added to the frame
                                // afterward.
                                NativeAdView adView = (NativeAdView) inflater.inflate(R.layout.native_ad_list, null);
                                displayNativeAd(nativeAd, adView);

                                if (adFrame1 != null) {
                                    adFrame1.addView(adView);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .withAdListener(new AdListener() {
                        // Load failures are ignored and the frame just stays empty.
                        @Override
                        public void onAdFailedToLoad(LoadAdError errorCode) {
                        }
                    })
                    .withNativeAdOptions(new NativeAdOptions.Builder()
                            .build())
                    .build();
            // The request is asynchronous, so the ad may arrive before or after the rows are
            // built. Because the frame itself sits in the list, the ad appears whenever it is
            // added.
            adLoader1.loadAd(new AdRequest.Builder().build());

            // Same pattern as the first loader, feeding the frame used at list position 21.
            AdLoader adLoader2 = new AdLoader.Builder(getActivity(), "YOUR_NATIVE_AD_UNIT_ID_2")
                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(NativeAd nativeAd) {
                            try {
                                if (RankingMonthlyFragment.this.nativeAd2 != null) {
                                    RankingMonthlyFragment.this.nativeAd2.destroy();
                                }
                                RankingMonthlyFragment.this.nativeAd2 = nativeAd;

                                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(getContext().LAYOUT_INFLATER_SERVICE);
                                NativeAdView adView = (NativeAdView) inflater.inflate(R.layout.native_ad_list, null);
                                displayNativeAd(nativeAd, adView);

                                if (adFrame2 != null) {
                                    adFrame2.addView(adView);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError errorCode) {
                        }
                    })
                    .withNativeAdOptions(new NativeAdOptions.Builder()
                            .build())
                    .build();
            adLoader2.loadAd(new AdRequest.Builder().build());

            // Same pattern again, feeding the frame used at list position 32.
            AdLoader adLoader3 = new AdLoader.Builder(getActivity(), "YOUR_NATIVE_AD_UNIT_ID_3")
                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(NativeAd nativeAd) {
                            try {
                                if (RankingMonthlyFragment.this.nativeAd3 != null) {
                                    RankingMonthlyFragment.this.nativeAd3.destroy();
                                }
                                RankingMonthlyFragment.this.nativeAd3 = nativeAd;

                                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(getContext().LAYOUT_INFLATER_SERVICE);
                                NativeAdView adView = (NativeAdView) inflater.inflate(R.layout.native_ad_list, null);
                                displayNativeAd(nativeAd, adView);

                                if (adFrame3 != null) {
                                    adFrame3.addView(adView);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError errorCode) {
                        }
                    })
                    .withNativeAdOptions(new NativeAdOptions.Builder()
                            .build())
                    .build();
            adLoader3.loadAd(new AdRequest.Builder().build());

            // The interstitial is requested only here; the handler shows it after a ranking load
            // finishes.
            loadInterstitial();
        }

    }

    /**
     * Builds the filter controls, wires the search button, and immediately starts the first load
     * with the field defaults: nationwide, kind "1".
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.ranking_monthly, container, false);

        Spinner prefectureSpinner = (Spinner) view.findViewById(R.id.prefectureSpinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, prefectureKanji);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        prefectureSpinner.setAdapter(adapter);

        final ToggleButton jinjaToggleButton = (ToggleButton)view.findViewById(R.id.jinjaToggleButton);
        final ToggleButton oteraToggleButton = (ToggleButton)view.findViewById(R.id.oteraToggleButton);

        // The two toggles act like radio buttons. Setting the other toggle to the opposite state
        // fires its listener, which sets this toggle to the state it already has; no further
        // callback follows, so the chain ends. Tapping the checked button off therefore switches
        // jbKind to the other kind.
        jinjaToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                oteraToggleButton.setChecked(!isChecked);
                // jbKind is set only on the side that became checked, so the callback for the side
                // being unchecked leaves it alone.
                if(isChecked) {
                    jbKind = "1";
                }
            }
        });
        oteraToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                jinjaToggleButton.setChecked(!isChecked);
                if(isChecked) {
                    jbKind = "2";
                }
            }
        });

        // Each search shows a fresh dialog, reads the spinner and starts a new thread; the
        // previous rows stay on screen until the handler clears them.
        Button searchButton = (Button) view.findViewById(R.id.searchButton);
        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The field now points at this dialog, so the handler dismisses this one when the
                // result arrives.
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setTitle("通信中");
                progressDialog.setMessage("データ取得中・・・");
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // Back can close the dialog, but the thread keeps running and the handler still
                // rebuilds the list.
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();

                // Reads the spinner through getView at click time so the current selection is
                // used.
                Spinner prefectureSpinner = (Spinner) getView().findViewById(R.id.prefectureSpinner);
                // For example, position 13 gives "13" and position 1 gives "01"; position 0 is
                // then replaced by an empty string, so the nationwide entry sends an empty code.
                prefecture = String.format("%02d", prefectureSpinner.getSelectedItemPosition());
                if (prefectureSpinner.getSelectedItemPosition() == 0) {
                    prefecture = "";
                }

                // The fragment itself is the Runnable, so the new thread runs run with the filter
                // fields just set.
                Thread thread = new Thread(RankingMonthlyFragment.this);
                thread.start();
            }
        });

        LayoutInflater inflater2 = (LayoutInflater) getActivity().getSystemService(this.getActivity().LAYOUT_INFLATER_SERVICE);

        // Initial load, with the same dialog setup as the search button and using the field
        // defaults.
        progressDialog = new ProgressDialog(this.getActivity());
        progressDialog.setTitle("通信中");
        progressDialog.setMessage("データ取得中・・・");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        Thread thread = new Thread(this);
        thread.start();

        return view;
    }

    /**
     * Releases the three native ads held in the fields.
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
     * Sets the action bar background and reports the screen to analytics under the class name. The
     * isAdded check skips reporting when the fragment is not attached.
     */
    @Override
    public void onStart() {
        super.onStart();
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_tile));
        try {
            if (!isAdded()) return;
            FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The title is set inside a try block, so a missing action bar only logs a stack trace.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            ActionBar actionBar = getActivity().getActionBar();
            actionBar.setTitle("月間アクセスランキング");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears any items already in the menu, then inflates the shared menu so only its items show.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater menuInflater) {
        menu.clear();
        menuInflater.inflate(R.menu.menu, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    /**
     * Only the share item is handled here; it opens a chooser with a fixed subject and text. Other
     * items fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_share) { //共有
            ShareCompat.IntentBuilder intentBuilder = ShareCompat.IntentBuilder.from(getActivity());
            intentBuilder.setChooserTitle("共有");
            intentBuilder.setSubject("【神社がいいね お寺がいいね】アクセスランキングはこちら");
            intentBuilder.setText("【神社がいいね お寺がいいね】アクセスランキングはこちら https://shrine-temple.example/");
            intentBuilder.setType("text/plain");
            intentBuilder.startChooser();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on the thread started by the search button or onCreateView. Banners are fetched before
     * the ranking, so the banner lists are ready when the handler builds rows. The message is
     * posted even when doGet returns null, so the handler still gets to close the dialog.
     */
    @Override
    public void run() {
        if (((GoshuinApplication) this.getActivity().getApplication()).isSuperPremium.equals("0")) {
            getButtonLink();
        }

        responseText = doGet();
        handler.sendEmptyMessage(0);
    }

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the fragment. When that is the main thread, handleMessage can touch views. The
     * message contents are ignored; all input comes from responseText and the banner fields.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // A null body (from doGet's catch), an empty body or "fail" all skip the rebuild,
                // so the previous rows stay; the dialog is still dismissed below.
                if (responseText != null && responseText.length() != 0 && !responseText.equals("fail")) {
                    // For malformed input, parseJSON returns an empty or partly filled list rather
                    // than throwing.
                    List<Map<String, Object>> jinjaList = parseJSON(responseText);

                    // The row inflater comes from the application context, so rows are inflated
                    // with the application's theme rather than the activity's.
                    LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                    DisplayMetrics metrics = new DisplayMetrics();
                    wm.getDefaultDisplay().getMetrics(metrics);
                    // Density converts the 60 dp thumbnail size to pixels; for example, 2.0 gives
                    // 120 px.
                    float density = metrics.density;

                    LinearLayout linearLayout = (LinearLayout) getView().findViewById(R.id.linearLayout);
                    // Removes the old rows and any ad frames from the previous load before
                    // rebuilding.
                    linearLayout.removeAllViews();

                    if (jinjaList != null) {
                        int listCount = jinjaList.size();
                        // listCount adds one slot for each banner position the ranking reaches.
                        // Thirty entries give 33 slots, with banners at 3, 21 and 32, the last one
                        // after the 30th entry. Twenty to twenty-nine entries get two extra slots
                        // (3 and 21), three to nineteen get one (3), and fewer than three get no
                        // banner.
                        if (listCount == 30) {
                            listCount += 3;
                        } else if (listCount >= 20) {
                            listCount += 2;
                        } else if (listCount >= 3) {
                            listCount++;
                        }

                        for (int i = 0; i < listCount; i++) {
                            int index = i;
                            // Slot numbers are list positions, not ranks: slot 3 comes right after
                            // rank 3.
                            if (i == 3) {
                                // バナー（3行目）
                                ViewGroup parent = (ViewGroup) adFrame1.getParent();
                                // A view can have only one parent, so the reused frame is detached
                                // from any current parent before it is added again.
                                if (parent != null) {
                                    parent.removeView(adFrame1);
                                }
                                // When the slot has an own banner, it takes the place of the
                                // native ad frame, using the entry picked in getButtonLink.
                                if (banner1List.size() != 0) {
                                    LayoutInflater bannerInflater = (LayoutInflater) getContext().getSystemService(getContext().LAYOUT_INFLATER_SERVICE);
                                    FrameLayout adViewBanner = (FrameLayout) bannerInflater.inflate(R.layout.native_own_ad_list, null);
                                    ImageButton imageButton = (ImageButton) adViewBanner.findViewById(R.id.bannerButton);
                                    // GIF images go through Glide so they can animate; other
                                    // images are decoded by getImageAsyncBanner.
                                    if (banner1List.get(banner1Index).get("image").endsWith(".gif")) {
                                        Glide.with(getActivity())
                                                .load(banner1List.get(banner1Index).get("image"))
                                                .into(imageButton);
                                    } else {
                                        getImageAsyncBanner(banner1List.get(banner1Index).get("image"), imageButton);
                                    }
                                    // The listener reads banner1Index when tapped, so it acts on
                                    // the entry currently chosen for the slot.
                                    imageButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Logs a tap with the entry's analytics id, but only
                                            // when that id is non-empty.
                                            if (banner1List.get(banner1Index).get("analytics") != null && banner1List.get(banner1Index).get("analytics").length() != 0) {
                                                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                                                Bundle bundle = new Bundle();
                                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, banner1List.get(banner1Index).get("analytics"));
                                                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
                                                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "RankingMonthlyBanner1");
                                                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                                            }
                                            // A non-empty url wins: it opens through an
                                            // ACTION_VIEW intent and jbId is ignored. Otherwise a
                                            // non-empty jbId opens the detail screen for that id.
                                            // With neither, nothing is opened.
                                            if (banner1List.get(banner1Index).get("url") != null && banner1List.get(banner1Index).get("url").length() != 0) {
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(banner1List.get(banner1Index).get("url")));
                                                startActivity(intent);
                                            } else if (banner1List.get(banner1Index).get("jbId") != null && banner1List.get(banner1Index).get("jbId").length() != 0) {
                                                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                                Bundle bundle = new Bundle();
                                                // jbId has to be decimal digits; any other text
                                                // makes parseInt throw when the banner is tapped.
                                                bundle.putInt("jbId", Integer.parseInt(banner1List.get(banner1Index).get("jbId")));
                                                Fragment fragment = new DetailFragment();
                                                fragment.setArguments(bundle);
                                                // Replaces the main fragment container and adds a
                                                // back-stack entry, so Back returns to the ranking.
                                                transaction.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
                                                transaction.addToBackStack(null);
                                                transaction.commit();
                                            }
                                        }
                                    });
                                    linearLayout.addView(adViewBanner);
                                } else {
                                    // Without own banners the native ad frame goes here; it stays
                                    // empty if its ad has not loaded yet or failed.
                                    linearLayout.addView(adFrame1);
                                }
                            } else if (i == 21) {
                                // バナー（21行目）
                                ViewGroup parent = (ViewGroup) adFrame2.getParent();
                                // Second slot, handled like the first but with the second banner
                                // list, index and frame.
                                if (parent != null) {
                                    parent.removeView(adFrame2);
                                }
                                if (banner2List.size() != 0) {
                                    LayoutInflater bannerInflater = (LayoutInflater) getContext().getSystemService(getContext().LAYOUT_INFLATER_SERVICE);
                                    FrameLayout adViewBanner = (FrameLayout) bannerInflater.inflate(R.layout.native_own_ad_list, null);
                                    ImageButton imageButton = (ImageButton) adViewBanner.findViewById(R.id.bannerButton);
                                    if (banner2List.get(banner2Index).get("image").endsWith(".gif")) {
                                        Glide.with(getActivity())
                                                .load(banner2List.get(banner2Index).get("image"))
                                                .into(imageButton);
                                    } else {
                                        getImageAsyncBanner(banner2List.get(banner2Index).get("image"), imageButton);
                                    }
                                    imageButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (banner2List.get(banner2Index).get("analytics") != null && banner2List.get(banner2Index).get("analytics").length() != 0) {
                                                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                                                Bundle bundle = new Bundle();
                                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, banner2List.get(banner2Index).get("analytics"));
                                                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
                                                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "RankingMonthlyBanner2");
                                                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                                            }
                                            if (banner2List.get(banner2Index).get("url") != null && banner2List.get(banner2Index).get("url").length() != 0) {
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(banner2List.get(banner2Index).get("url")));
                                                startActivity(intent);
                                            } else if (banner2List.get(banner2Index).get("jbId") != null && banner2List.get(banner2Index).get("jbId").length() != 0) {
                                                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                                Bundle bundle = new Bundle();
                                                bundle.putInt("jbId", Integer.parseInt(banner2List.get(banner2Index).get("jbId")));
                                                Fragment fragment = new DetailFragment();
                                                fragment.setArguments(bundle);
                                                transaction.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
                                                transaction.addToBackStack(null);
                                                transaction.commit();
                                            }
                                        }
                                    });
                                    linearLayout.addView(adViewBanner);
                                } else {
                                    linearLayout.addView(adFrame2);
                                }
                            } else if (i == 32) {
                                // バナー（32行目）
                                ViewGroup parent = (ViewGroup) adFrame3.getParent();
                                // Third slot, handled like the first but with the third banner
                                // list, index and frame.
                                if (parent != null) {
                                    parent.removeView(adFrame3);
                                }
                                if (banner3List.size() != 0) {
                                    LayoutInflater bannerInflater = (LayoutInflater) getContext().getSystemService(getContext().LAYOUT_INFLATER_SERVICE);
                                    FrameLayout adViewBanner = (FrameLayout) bannerInflater.inflate(R.layout.native_own_ad_list, null);
                                    ImageButton imageButton = (ImageButton) adViewBanner.findViewById(R.id.bannerButton);
                                    if (banner3List.get(banner3Index).get("image").endsWith(".gif")) {
                                        Glide.with(getActivity())
                                                .load(banner3List.get(banner3Index).get("image"))
                                                .into(imageButton);
                                    } else {
                                        getImageAsyncBanner(banner3List.get(banner3Index).get("image"), imageButton);
                                    }
                                    imageButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (banner3List.get(banner3Index).get("analytics") != null && banner3List.get(banner3Index).get("analytics").length() != 0) {
                                                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                                                Bundle bundle = new Bundle();
                                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, banner3List.get(banner3Index).get("analytics"));
                                                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
                                                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "RankingMonthlyBanner3");
                                                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                                            }
                                            if (banner3List.get(banner3Index).get("url") != null && banner3List.get(banner3Index).get("url").length() != 0) {
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(banner3List.get(banner3Index).get("url")));
                                                startActivity(intent);
                                            } else if (banner3List.get(banner3Index).get("jbId") != null && banner3List.get(banner3Index).get("jbId").length() != 0) {
                                                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                                Bundle bundle = new Bundle();
                                                bundle.putInt("jbId", Integer.parseInt(banner3List.get(banner3Index).get("jbId")));
                                                Fragment fragment = new DetailFragment();
                                                fragment.setArguments(bundle);
                                                transaction.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
                                                transaction.addToBackStack(null);
                                                transaction.commit();
                                            }
                                        }
                                    });
                                    linearLayout.addView(adViewBanner);
                                } else {
                                    linearLayout.addView(adFrame3);
                                }
                            } else {
                                // Maps a slot position back to an entry index by subtracting the
                                // banners already passed. Slot 4 gives index 3, slot 20 gives 19,
                                // slot 22 gives 21 then 20, and slot 31 gives 29.
                                if (i > 3) {
                                    index--;
                                }
                                if (index >= 20) {
                                    index--;
                                }

                                View rowView = inflater.inflate(R.layout.ranking_list, null);

                                TextView rankTextView = (TextView) rowView.findViewById(R.id.rankTextView);
                                TextView nameTextView = (TextView) rowView.findViewById(R.id.nameTextView);
                                TextView addressTextView = (TextView) rowView.findViewById(R.id.addressTextView);
                                ImageView imageView = (ImageView) rowView.findViewById(R.id.imageView);

                                Map<String, Object> jinjaMap = jinjaList.get(index);

                                // The rank shown is the entry's position plus one, so the server's
                                // list order defines the ranking.
                                rankTextView.setText((index + 1) + "位");
                                nameTextView.setText(jinjaMap.get("jbName").toString());
                                // The server's prefecture value is parsed as a number and used as
                                // a position in prefectureKanji; for example, "13" picks the
                                // fourteenth entry. A non-numeric or out-of-range value throws
                                // into the catch around the whole handler, which ends the rebuild
                                // there.
                                addressTextView.setText(prefectureKanji.get(Integer.parseInt(jinjaMap.get("prefecture").toString())) + jinjaMap.get("address").toString());

                                // Image errors are swallowed so one bad picture does not stop the
                                // rest of the list.
                                try {
                                    if (jinjaMap.get("jbPicture") != null && jinjaMap.get("jbPicture").toString().length() != 0) {
                                        // The picture name is appended to the server's upload
                                        // path. Picasso loads it asynchronously and resizes it to
                                        // a 60 dp square, scaled inside without cropping.
                                        RequestCreator requestCreator = Picasso.get().load("https://" + getText(R.string.serverUrl) + "/uploadImages/" + jinjaMap.get("jbPicture").toString());
                                        int px = (int) (60 * density);
                                        requestCreator.resize(px, px).centerInside().into(imageView);
                                    } else {
                                        // Entries without a picture show a placeholder drawable.
                                        imageView.setImageResource(R.drawable.no_photo_jinja);
                                    }
                                } catch (Exception e) {
                                }

                                // index is reassigned above, so it cannot be captured by the
                                // listener; this effectively final copy holds the row's entry
                                // index.
                                int finalIndex = index;
                                rowView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // jbId is parsed from the stored string when the row is
                                        // tapped.
                                        int jbId = Integer.parseInt(jinjaList.get(finalIndex).get("jbId").toString());

                                        // This is null once the fragment is detached, and in that
                                        // case the tap does nothing.
                                        FragmentManager fragmentManager = getFragmentManager();
                                        if (fragmentManager != null) {
                                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                                            Bundle bundle = new Bundle();
                                            bundle.putInt("jbId", jbId);
                                            // Unlike the banner path, row taps also pass a from
                                            // value telling the detail screen the tap came from
                                            // the ranking.
                                            bundle.putString("from", "rank");
                                            Fragment fragment = new DetailFragment();
                                            fragment.setArguments(bundle);
                                            transaction.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
                                            transaction.addToBackStack(null);
                                            transaction.commit();
                                        }
                                    }
                                });

                                linearLayout.addView(rowView);
                            }
                        }
                    }
                }

                // Reached even when the response was empty or failed, as long as nothing above
                // threw.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // Shown after the list is rebuilt, and only once an interstitial has finished
                // loading and has not yet been dismissed.
                if (((GoshuinApplication) getActivity().getApplication()).isSuperPremium.equals("0") && interstitial != null) {
                    showInterstitial();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Blocking GET for the ranking JSON, called from run on the background thread. It builds the
     * query from prefecture and jbKind; nationwide kind 1 becomes "prefecture=&jbKind=1". It reads
     * the whole body as text and returns null on any exception, including HTTP error statuses, for
     * which getInputStream throws.
     */
    public String doGet() {

        try {
            // The server host comes from a string resource; the trailing question mark lets the
            // encoded parameters be appended directly.
            String url = "https://" + getText(R.string.serverUrl) + "/mapp/rankingMonthlyJSON.htm?";
            List<NameValuePair> list = new ArrayList<>();
            list.add(new BasicNameValuePair("prefecture", prefecture));
            list.add(new BasicNameValuePair("jbKind", jbKind));

            // Encodes names and values as UTF-8 form data joined with ampersands.
            String paramString = URLEncodedUtils.format(list, "UTF-8");
            URL url2 = new URL(url+paramString);
            HttpURLConnection httpURLConnection = (HttpURLConnection)url2.openConnection();
            // Header sent to identify the client; getButtonLink sends the same value.
            httpURLConnection.setRequestProperty("ClientName", "myojiAndroid");

            InputStream is = httpURLConnection.getInputStream();
            // Decodes with the platform default charset, which is UTF-8 on Android.
            InputStreamReader isr = new InputStreamReader(is);
            StringBuilder sb = new StringBuilder();
            char[] b = new char[1024];
            int line;
            // read returns -1 at end of stream, and each chunk appends only the characters
            // actually read.
            while(0 <= (line = isr.read(b))){
                sb.append(b, 0, line);
            }
            return sb.toString();

        } catch(Exception ex){
            return null;
        }

    }

    /**
     * Converts the response into one map per ranking entry, with keys jbId, jbName, prefecture,
     * address and jbPicture, all stored as strings. It expects a top-level object with a "list"
     * array. getString throws when a key is missing, and the catch then returns the entries parsed
     * so far, so the result is never null but may be partial.
     */
    public List<Map<String, Object>> parseJSON(String jsonStr) {

        List<Map<String, Object>> retList = new ArrayList<>();

        try {
            JSONObject obj = new JSONObject(jsonStr);
            JSONArray array = obj.getJSONArray("list");

            for ( int i = 0; i < array.length(); i++ ) {
                Map<String, Object> retMap = new HashMap<String, Object>();
                retMap.put("jbId", array.getJSONObject(i).getString("JBID"));
                retMap.put("jbName", array.getJSONObject(i).getString("JBNAME"));
                retMap.put("prefecture", array.getJSONObject(i).getString("PREFECTURE"));
                retMap.put("address", array.getJSONObject(i).getString("ADDRESS"));
                retMap.put("jbPicture", array.getJSONObject(i).getString("JBPICTURE"));

                retList.add(retMap);
            }
            return retList;

        } catch(JSONException ex) {
        }

        return retList;
    }

    /**
     * Fetches the banner definition page on the background thread and fills the three banner
     * lists. Every div is matched by id. Each slot has up to three variants, and each variant has
     * image, analytics, url and jbId text. Variants with empty image text are skipped, and one
     * remaining variant per slot is chosen at random. Any failure is logged and stops the method.
     */
    void getButtonLink() {
        try {
            URL url = new URL("https://www.banner-host.example/android/jinja/bannerLink.html");
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestProperty("ClientName", "myojiAndroid");

            // Same chunked read as in doGet.
            InputStream is = httpURLConnection.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            StringBuilder sb = new StringBuilder();
            char[] b = new char[1024];
            int line;
            while (0 <= (line = isr.read(b))) {
                sb.append(b, 0, line);
            }

            // Parsed as HTML so banner fields can be read from div text by id; divs with any other
            // id are ignored.
            Document document = Jsoup.parse(sb.toString());
            Elements data = document.select("div");
            if (data.size() != 0) {
                // Every field starts as empty text, so a div missing from the page counts as not
                // defined.
                String banner1Image1 = "", banner1Analytics1 = "", banner1JbId1 = "", banner1Url1 = "", banner1Image2 = "", banner1Analytics2 = "", banner1Url2 = "", banner1JbId2 = "", banner1Image3 = "", banner1Analytics3 = "", banner1Url3 = "", banner1JbId3 = "";
                String banner2Image1 = "", banner2Analytics1 = "", banner2Url1 = "", banner2JbId1 = "", banner2Image2 = "", banner2Analytics2 = "", banner2Url2 = "", banner2JbId2 = "", banner2Image3 = "", banner2Analytics3 = "", banner2Url3 = "", banner2JbId3 = "";
                String banner3Image1 = "", banner3Analytics1 = "", banner3Url1 = "", banner3JbId1 = "", banner3Image2 = "", banner3Analytics2 = "", banner3Url2 = "", banner3JbId2 = "", banner3Image3 = "", banner3Analytics3 = "", banner3Url3 = "", banner3JbId3 = "";

                for (Element blk : data) {
                    if (blk.id().equals("bannerRankingMonthly1_1image")) {
                        banner1Image1 = blk.text();
                    } else if (blk.id().equals("bannerRankingMonthly1_1analytics")) {
                        banner1Analytics1 = blk.text();
                    } else if (blk.id().equals("bannerRankingMonthly1_1url")) {
                        banner1Url1 = blk.text();
                    } else if (blk.id().equals("bannerRankingMonthly1_1jbId")) {
                        banner1JbId1 = blk.text();
                    } else if (blk.id().equals("bannerRankingMonthly1_2image")) {
                        banner1Image2 = blk.text();
                    } else if (blk.id().equals("bannerRankingMonthly1_2analytics")) {
                        banner1Analytics2 = blk.text();
                    } else if (blk.id().equals("bannerRankingMonthly1_2url")) {
                        banner1Url2 = blk.text();
                    } else if (blk.id().equals("bannerRankingMonthly1_2jbId")) {
                        banner1JbId2 = blk.text();
                    } else if (blk.id().equals("bannerRankingMonthly1_3image")) {
                        banner1Image3 = blk.text();
                    } else if (blk.id().equals("bannerRankingMonthly1_3analytics")) {
                        banner1Analytics3 = blk.text();
                    } else if (blk.id().equals("bannerRankingMonthly1_3url")) {
                        banner1Url3 = blk.text();
                    } else if (blk.id().equals("bannerRankingMonthly1_3jbId")) {
                        banner1JbId3 = blk.text();
                    } else if (blk.id().equals("bannerRankingMonthly2_1image")) {
                        banner2Image1 = blk.text();
                    } else if (blk.id().equals("bannerRankingMonthly2_1analytics")) {
                        banner2Analytics1 = blk.text();
                    } else if (blk.id().equals("bannerRankingMonthly2_1url")) {
                        banner2Url1 = blk.text();
                    } else if (blk.id().equals("bannerRankingMonthly2_1jbId")) {
                        banner2JbId1 = blk.text();
                    } else if (blk.id().equals("bannerRankingMonthly2_2image")) {
                        banner2Image2 = blk.text();
                    } else if (blk.id().equals("bannerRankingMonthly2_2analytics")) {
                        banner2Analytics2 = blk.text();
                    } else if (blk.id().equals("bannerRankingMonthly2_2url")) {
                        banner2Url2 = blk.text();
                    } else if (blk.id().equals("bannerRankingMonthly2_2jbId")) {
                        banner2JbId2 = blk.text();
                    } else if (blk.id().equals("bannerRankingMonthly2_3image")) {
                        banner2Image3 = blk.text();
                    } else if (blk.id().equals("bannerRankingMonthly2_3analytics")) {
                        banner2Analytics3 = blk.text();
                    } else if (blk.id().equals("bannerRankingMonthly2_3url")) {
                        banner2Url3 = blk.text();
                    } else if (blk.id().equals("bannerRankingMonthly2_3jbId")) {
                        banner2JbId3 = blk.text();
                    } else if (blk.id().equals("bannerMonthlyRanking3_1image")) {
                        banner3Image1 = blk.text();
                    } else if (blk.id().equals("bannerMonthlyRanking3_1analytics")) {
                        banner3Analytics1 = blk.text();
                    } else if (blk.id().equals("bannerMonthlyRanking3_1url")) {
                        banner3Url1 = blk.text();
                    } else if (blk.id().equals("bannerMonthlyRanking3_1jbId")) {
                        banner3JbId1 = blk.text();
                    } else if (blk.id().equals("bannerMonthlyRanking3_2image")) {
                        banner3Image2 = blk.text();
                    } else if (blk.id().equals("bannerMonthlyRanking3_2analytics")) {
                        banner3Analytics2 = blk.text();
                    } else if (blk.id().equals("bannerMonthlyRanking3_2url")) {
                        banner3Url2 = blk.text();
                    } else if (blk.id().equals("bannerMonthlyRanking3_2jbId")) {
                        banner3JbId2 = blk.text();
                    } else if (blk.id().equals("bannerMonthlyRanking3_3image")) {
                        banner3Image3 = blk.text();
                    } else if (blk.id().equals("bannerMonthlyRanking3_3analytics")) {
                        banner3Analytics3 = blk.text();
                    } else if (blk.id().equals("bannerMonthlyRanking3_3url")) {
                        banner3Url3 = blk.text();
                    } else if (blk.id().equals("bannerMonthlyRanking3_3jbId")) {
                        banner3JbId3 = blk.text();
                    }
                }

                // An entry is created only when its image is non-empty; url, analytics and jbId
                // may stay empty and are checked again on tap.
                if (banner1Image1 != null && banner1Image1.length() != 0) {
                    Map<String, String> banner = new HashMap<>();
                    banner.put("image", banner1Image1);
                    banner.put("url", banner1Url1);
                    banner.put("analytics", banner1Analytics1);
                    banner.put("jbId", banner1JbId1);
                    banner1List.add(banner);
                }
                if (banner1Image2 != null && banner1Image2.length() != 0) {
                    Map<String, String> banner = new HashMap<>();
                    banner.put("image", banner1Image2);
                    banner.put("url", banner1Url2);
                    banner.put("analytics", banner1Analytics2);
                    banner.put("jbId", banner1JbId2);
                    banner1List.add(banner);
                }
                if (banner1Image3 != null && banner1Image3.length() != 0) {
                    Map<String, String> banner = new HashMap<>();
                    banner.put("image", banner1Image3);
                    banner.put("url", banner1Url3);
                    banner.put("analytics", banner1Analytics3);
                    banner.put("jbId", banner1JbId3);
                    banner1List.add(banner);
                }
                if (!banner1List.isEmpty()) {
                    // Math.random is below 1, so the product floors to a valid index; three
                    // entries give 0, 1 or 2.
                    banner1Index = (int) (Math.random() * (banner1List.size()));
                }
                if (banner2Image1 != null && banner2Image1.length() != 0) {
                    Map<String, String> banner = new HashMap<>();
                    banner.put("image", banner2Image1);
                    banner.put("url", banner2Url1);
                    banner.put("analytics", banner2Analytics1);
                    banner.put("jbId", banner2JbId1);
                    banner2List.add(banner);
                }
                if (banner2Image2 != null && banner2Image2.length() != 0) {
                    Map<String, String> banner = new HashMap<>();
                    banner.put("image", banner2Image2);
                    banner.put("url", banner2Url2);
                    banner.put("analytics", banner2Analytics2);
                    banner.put("jbId", banner2JbId2);
                    banner2List.add(banner);
                }
                if (banner2Image3 != null && banner2Image3.length() != 0) {
                    Map<String, String> banner = new HashMap<>();
                    banner.put("image", banner2Image3);
                    banner.put("url", banner2Url3);
                    banner.put("analytics", banner2Analytics3);
                    banner.put("jbId", banner2JbId3);
                    banner2List.add(banner);
                }
                if (!banner2List.isEmpty()) {
                    // Same random pick for the second slot.
                    banner2Index = (int) (Math.random() * (banner2List.size()));
                }
                if (banner3Image1 != null && banner3Image1.length() != 0) {
                    Map<String, String> banner = new HashMap<>();
                    banner.put("image", banner3Image1);
                    banner.put("url", banner3Url1);
                    banner.put("analytics", banner3Analytics1);
                    banner.put("jbId", banner3JbId1);
                    banner3List.add(banner);
                }
                if (banner3Image2 != null && banner3Image2.length() != 0) {
                    Map<String, String> banner = new HashMap<>();
                    banner.put("image", banner3Image2);
                    banner.put("url", banner3Url2);
                    banner.put("analytics", banner3Analytics2);
                    banner.put("jbId", banner3JbId2);
                    banner3List.add(banner);
                }
                if (banner3Image3 != null && banner3Image3.length() != 0) {
                    Map<String, String> banner = new HashMap<>();
                    banner.put("image", banner3Image3);
                    banner.put("url", banner3Url3);
                    banner.put("analytics", banner3Analytics3);
                    banner.put("jbId", banner3JbId3);
                    banner3List.add(banner);
                }
                if (!banner3List.isEmpty()) {
                    // Same random pick for the third slot.
                    banner3Index = (int) (Math.random() * (banner3List.size()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads and decodes the image on the AsyncTask thread pool, then sets it on the button on
     * the main thread and makes the button visible. If the download or decode fails, null is
     * passed to the button.
     */
    public void getImageAsyncBanner(final String imageUrl, final ImageButton imageButton) {
        // Running on the thread pool executor lets several banner downloads run in parallel
        // instead of queuing on the serial executor.
        new AsyncTask<String, Integer, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... arg0) {
                Bitmap bitmap = null;
                try {
                    URL url = new URL(imageUrl);
                    // openStream performs a plain GET, and the stream goes straight to the
                    // decoder.
                    InputStream inputStream = url.openStream();
                    bitmap = BitmapFactory.decodeStream(inputStream);
                } catch (Exception e) {
                }
                return bitmap;
            }

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                try {
                    imageButton.setImageBitmap(bitmap);
                    imageButton.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Binds the ad's headline, body and call-to-action text to the native_ad_list views and
     * registers each view with the ad view. The layout has to contain the ids mediaView,
     * headlineTextView, bodyTextView and button; if one is missing, the resulting exception is
     * caught and logged by the calling listener.
     */
    private void displayNativeAd(NativeAd nativeAd, NativeAdView adView) {
        // Set its media view.
        adView.setMediaView((MediaView) adView.findViewById(R.id.mediaView));

        // Set other ad assets.
        TextView headlineView = adView.findViewById(R.id.headlineTextView);
        headlineView.setText(nativeAd.getHeadline());
        adView.setHeadlineView(headlineView);

        TextView bodyView = adView.findViewById(R.id.bodyTextView);
        bodyView.setText(nativeAd.getBody());
        adView.setBodyView(bodyView);

        Button cta = adView.findViewById(R.id.button);
        cta.setText(nativeAd.getCallToAction());
        adView.setCallToActionView(cta);

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Requests one interstitial. On success it is stored in the field together with a callback
     * that clears the field when the user dismisses it. A failed load leaves the field null, so
     * showInterstitial does nothing.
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
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        interstitial = interstitialAd;
                        interstitial.setFullScreenContentCallback(fullScreenContentCallback);
                    }
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    }
                });
    }

    /**
     * Does nothing until an interstitial has loaded, and nothing after it has been dismissed.
     */
    public void showInterstitial() {
        if (interstitial != null) {
            interstitial.show(getActivity());
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
