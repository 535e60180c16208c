/*
 * Shows a year-long ranking screen: a background thread fetches the list of rankings into a
 * spinner, then the entries of the selected ranking, and a main-thread Handler renders them as
 * tappable rows that open a DetailFragment. onStart and the search button both start the same
 * run() on a new thread behind a progress dialog. run() and handleMessage share state through
 * fields such as rankingList, rankingStrings and rankingJson. When the application's
 * isSuperPremium field equals "0", the fragment also loads two native ads, an interstitial and a
 * set of in-house banners from an HTML page, placing one ad slot after the third row and one after
 * the twentieth.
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
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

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
 * Implements Runnable so the same instance can be handed to a new Thread; run() does the network
 * work off the main thread and sends its result back through handler.
 */
public class OneYearRankingFragment extends Fragment implements Runnable {

    /**
     * Created anew on each fetch, from onStart or a search tap, and dismissed by handleMessage
     * when the fetch ends, whether it succeeded or not.
     */
    private ProgressDialog progressDialog;

    public OneYearRankingFragment() {
        // Required empty public constructor
    }

    /**
     * Cleared in onDetach; no code in this class assigns it.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Creates the two ad frames before the loaders start, so the native-ad callbacks have a
     * container to attach to; the frames last for the fragment's life and are re-parented into the
     * list on each render.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = this.getArguments();
        view1 = new FrameLayout(getActivity());
        view2 = new FrameLayout(getActivity());
        // Ads, banners and the interstitial are requested only when the application-wide
        // isSuperPremium string equals "0"; any other value skips all of this.
        if (((GoshuinApplication) getActivity().getApplication()).isSuperPremium.equals("0")) {
            // First native ad slot: each loaded ad is bound into a freshly inflated native_ad_list
            // view and added to view1, which handleMessage later places after the third ranking
            // row.
            AdLoader adLoader1 = new AdLoader.Builder(getActivity(), "ca-app-pub-0000000000000000/0000000000")
                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        // OnLoadListenerの設定
                        @Override
                        public void onNativeAdLoaded(NativeAd nativeAd) {
                            try {
                                // Destroys the ad held for this slot before replacing it, so one
                                // NativeAd per slot stays referenced and onDetach can release it.
                                if (nativeAd1 != null) {
                                    nativeAd1.destroy();
                                }
                                nativeAd1 = nativeAd;
                                // Inflated without a parent because view1 becomes its parent
                                // below; any failure here, such as the fragment having no context,
                                // is caught and only printed.
                                NativeAdView adView = (NativeAdView) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.native_ad_list, null);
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
                        @Override
                        public void onAdFailedToLoad(LoadAdError errorCode) {
                            // 広告の読込みに失敗
                        }
                    })
                    .withNativeAdOptions(new NativeAdOptions.Builder()
                            // Methods in the NativeAdOptions.Builder class can be
                            // used here to specify individual options settings.
                            .build())
                    .build();

            // 広告の読込み
            adLoader1.loadAd(new AdRequest.Builder().build());

            // Second native ad slot, built like the first but stored in nativeAd2 and shown
            // through view2, which handleMessage places after the twentieth row.
            AdLoader adLoader2 = new AdLoader.Builder(getActivity(), "ca-app-pub-0000000000000000/0000000001")
                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        // OnLoadListenerの設定
                        @Override
                        public void onNativeAdLoaded(NativeAd nativeAd) {
                            try {
                                if (nativeAd2 != null) {
                                    nativeAd2.destroy();
                                }
                                nativeAd2 = nativeAd;
                                NativeAdView adView = (NativeAdView) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.native_ad_list, null);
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
                        public void onAdFailedToLoad(LoadAdError errorCode) {
                            // 広告の読込みに失敗
                        }
                    })
                    .withNativeAdOptions(new NativeAdOptions.Builder()
                            // Methods in the NativeAdOptions.Builder class can be
                            // used here to specify individual options settings.
                            .build())
                    .build();

            // 広告の読込み
            adLoader2.loadAd(new AdRequest.Builder().build());

            // The interstitial is loaded here only; handleMessage shows it after a render if it
            // has finished loading by then.
            loadInterstitial();
        }
    }


    /**
     * Inflates the ranking layout and wires the search button; the spinner and list container in
     * this layout are filled later by run() and handleMessage.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        // Registers the fragment to take part in the host's options menu.
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.one_year_ranking, container, false);

        final LayoutInflater inflater2 = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Button searchButton = (Button) view.findViewById(R.id.searchButton);
        // Each tap on the search button runs the whole fetch again on a new thread; see
        // searchListener.
        searchButton.setOnClickListener(searchListener);

        return view;
    }

    @Override
    public void onDetach() {
        // Releases both native ads when the fragment leaves its activity, and drops the
        // interaction listener.
        super.onDetach();
        mListener = null;
        if (nativeAd1 != null) {
            nativeAd1.destroy();
        }
        if (nativeAd2 != null) {
            nativeAd2.destroy();
        }
    }

    /**
     * Runs on every start, including a return from DetailFragment through the back stack, so each
     * start shows the progress dialog and starts a new fetch thread.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Tiles the platform action bar's background with the actionbar_tile drawable.
        this.getActivity().getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_tile));
        try {
            // Stops early when the fragment is no longer attached, so no dialog or thread starts
            // for a detached fragment.
            if (!isAdded()) return;
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getActivity());
            // Reports the class's simple name as both screen name and screen class to Firebase
            // Analytics.
            analytics.setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false); // 不確定にするか否か
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // プログレスダイアログのスタイルを決定。ここでは円スタイルのもの
            progressDialog.setCancelable(true); // プログレスダイアログでバックキーが押せるかどうか
            progressDialog.setCanceledOnTouchOutside(false);  // ダイアログ外のタッチではキャンセルしない
            // The dialog stays up until handleMessage dismisses it; back can cancel it, but the
            // fetch thread keeps running and still renders when done.
            progressDialog.show();
            // Runs this fragment's run() on a new thread so the network calls stay off the main
            // thread.
            Thread thread =new Thread(this);
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Sets the action bar title once the host activity exists; a missing action bar only
        // prints a stack trace.
        super.onActivityCreated(savedInstanceState);
        try {
            this.getActivity().getActionBar().setTitle("年間ランキング");
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Background fetch in up to three steps: banner links on the ad path, the list of rankings on
     * the first successful run only (cached in rankingList), then the entries of the selected
     * ranking. Every path ends with handler.sendEmptyMessage(0), which dismisses the dialog and
     * renders whatever rankingJson holds at that moment.
     */
    @Override
    public void run() {
        if (((GoshuinApplication) getActivity().getApplication()).isSuperPremium.equals("0")) {
            // Fills banner1List and banner2List and picks rand and rand2 before any render, so
            // handleMessage can read them.
            getButtonLink();
        }
        // Ranking names are downloaded only while rankingList is null; later runs reuse them and
        // go straight to the spinner check.
        if (rankingList == null) {
            String json = doGetRanking();
            if (json == null) {
                // A failed download leaves rankingList null so the next run retries; the message
                // still goes out so the progress dialog is dismissed.
                handler.sendEmptyMessage(0);
                return;
            }
            rankingList = parseRankingJSON(json);
            // An empty parse result, from an empty "list" array or unparseable JSON, is reset to
            // null for the same retry behaviour.
            if (rankingList.isEmpty()) {
                rankingList = null;
                handler.sendEmptyMessage(0);
                return;
            }
            // Spinner labels follow the server's order: position i shows rankingList entry i.
            // doGetRankingData relies on that order when it turns the selection into an id.
            List<String> array =new ArrayList<String>();
            for (Map<String, String> item : rankingList) {
                array.add(item.get("rankingName"));
            }
            rankingStrings = array.toArray(new String[0]);

            // getView() is null when the view was destroyed while the download ran; then nothing
            // is bound and only the dialog is dismissed.
            final View root = getView();
            if (root == null) {
                handler.sendEmptyMessage(0);
                return;
            }
            final Spinner rankingSpinner = (Spinner) root.findViewById(R.id.rankingSpinner);
            // The adapter is built on this thread but set on the main thread through handler.post,
            // because views may only be changed from the UI thread.
            final ArrayAdapter<String> rankingAdapter = new ArrayAdapter<String>(root.getContext(), android.R.layout.simple_spinner_item, rankingStrings);
            rankingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    rankingSpinner.setAdapter(rankingAdapter);
                }
            });
        } else {
            // Later runs, for example after the view is recreated on return from the back stack,
            // find an empty spinner and give it a new adapter from the cached rankingStrings; a
            // spinner that already has items keeps its selection.
            final View root = getView();
            if (root == null) {
                handler.sendEmptyMessage(0);
                return;
            }
            final Spinner rankingSpinner = (Spinner) root.findViewById(R.id.rankingSpinner);
            if (rankingSpinner.getCount() == 0) {
                final ArrayAdapter<String> rankingAdapter = new ArrayAdapter<String>(root.getContext(), android.R.layout.simple_spinner_item, rankingStrings);
                rankingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        rankingSpinner.setAdapter(rankingAdapter);
                    }
                });
            }
        }

        // Blocks until the spinner has a selection, then downloads that ranking's entries; null on
        // failure, which handleMessage treats as nothing to render.
        rankingJson = doGetRankingData();

        handler.sendEmptyMessage(0);
    }


    /**
     * Ranking names in spinner order, built once from rankingList and reused whenever the spinner
     * is repopulated.
     */
    private String[] rankingStrings;

    /**
     * Raw JSON of the selected ranking's entries, written by the background thread and read by
     * handleMessage; null, empty or "fail" is not rendered.
     */
    String rankingJson;

    /**
     * Containers for the two native ads; handleMessage detaches each from its previous parent
     * before adding it, since a view can have only one parent.
     */
    FrameLayout view1;
    FrameLayout view2;

    List<Map<String, String>> rankingDataList;
    /**
     * Latest native ad per slot, kept so it can be destroyed when replaced or on detach.
     */
    NativeAd nativeAd1;
    NativeAd nativeAd2;


    /**
     * Built during fragment construction, so it is bound to the looper of the constructing thread;
     * handleMessage ignores the message's what value, so every message triggers the same render.
     */
    private Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            try {
                // Renders only when the last data download returned something other than null,
                // empty or "fail"; otherwise control falls through to dismissing the dialog.
                if (rankingJson != null && rankingJson.length() != 0 && !rankingJson.equals("fail")) {
                    // parseJSON returns the entries it managed to read, so a malformed body yields
                    // a shorter or empty list rather than an exception.
                    final List<Map<String, Object>> list = parseJSON(rankingJson);

                    LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                    // Display density converts the 60dp thumbnail size to pixels; at density 3.0
                    // each thumbnail is resized to 180 by 180 px.
                    final float scale = displayMetrics.density;

                    LinearLayout linearLayout = (LinearLayout) getView().findViewById(R.id.linearLayout);
                    // Clears rows from any earlier render so a new search replaces the list
                    // instead of appending to it.
                    linearLayout.removeAllViews();

                    if (list != null) {
                        // count is the number of rows including ad slots: one slot once there are
                        // at least 3 entries, a second once there are at least 20. For 25 entries
                        // count is 27, for 5 it is 6, and for 2 it stays 2 with no ad slot.
                        int count = list.size();
                        if (count >= 20) {
                            count += 2;
                        } else if (count >= 3) {
                            count += 1;
                        }
                        for (int index = 0; index < count; index++) {
                            // Index 3 is the first ad slot, so it follows the third ranking row;
                            // with exactly 3 entries count is 4 and the slot ends up last.
                            if (index == 3) {
                                // view1 may still sit in the layout from a previous render;
                                // detaching it first avoids the exception thrown when adding a
                                // view that already has a parent.
                                ViewGroup parent = (ViewGroup) view1.getParent();
                                if (parent != null){
                                    parent.removeView(view1);
                                }
                                // When any banners were parsed, an in-house banner takes the slot
                                // instead of the native ad; rand, chosen in getButtonLink, picks
                                // which banner is shown.
                                if (banner1List.size() != 0) {
                                    FrameLayout frameLayout1 = (FrameLayout) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.native_own_ad_list, null);
                                    ImageButton bannerButton = (ImageButton) frameLayout1.findViewById(R.id.bannerButton);
                                    // GIF banners go through Glide, which can animate them; other
                                    // images are downloaded and decoded by getImageAsyncBanner.
                                    if (banner1List.get(rand).get("image").endsWith(".gif")) {
                                        Glide.with(getActivity()).load(banner1List.get(rand).get("image")).into(bannerButton);
                                    } else {
                                        getImageAsyncBanner(banner1List.get(rand).get("image"), bannerButton);
                                    }
                                    // リスナー登録
                                    bannerButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // A tap is logged to Firebase Analytics as a
                                            // select_content event only when the banner has a
                                            // non-empty analytics id, with the slot name as item
                                            // category.
                                            if (banner1List.get(rand).get("analytics") != null && banner1List.get(rand).get("analytics").length() != 0) {
                                                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                                                Bundle bundle = new Bundle();
                                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, banner1List.get(rand).get("analytics"));
                                                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
                                                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "OneYearRankingBanner1");
                                                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                                            }
                                            // A non-empty url wins and opens through an
                                            // ACTION_VIEW intent; otherwise a non-empty jbId opens
                                            // DetailFragment for it, and a banner with neither
                                            // does nothing on tap.
                                            if (banner1List.get(rand).get("url") != null && banner1List.get(rand).get("url").length() != 0) {
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(banner1List.get(rand).get("url")));
                                                startActivity(intent);
                                            } else if (banner1List.get(rand).get("jbId") != null && banner1List.get(rand).get("jbId").length() != 0) {
                                                // Replaces the fragment container's content and adds
                                                // the change to the back stack, so back returns to
                                                // this ranking list.
                                                FragmentTransaction tx = getFragmentManager().beginTransaction();

                                                Bundle args = new Bundle();
                                                args.putInt("jbId", Integer.parseInt(banner1List.get(rand).get("jbId")));
                                                Fragment fragment = new DetailFragment();
                                                fragment.setArguments(args);
                                                tx.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
                                                tx.addToBackStack(null);
                                                tx.commit();
                                            }
                                        }
                                    });
                                    linearLayout.addView(frameLayout1);
                                } else {
                                    // Without banners the native-ad frame is added; it stays empty
                                    // if no native ad has loaded yet.
                                    linearLayout.addView(view1);
                                }
                            } else if (index == 21) {
                                // Index 21 is the second ad slot: three rows, the first slot, then
                                // seventeen more rows come before it, so it follows the twentieth
                                // entry. It is reached only when count is at least 22, that is
                                // with 20 or more entries.
                                ViewGroup parent = (ViewGroup) view2.getParent();
                                if (parent != null){
                                    parent.removeView(view2);
                                }
                                // Same banner-or-native choice as the first slot, using
                                // banner2List, rand2 and the OneYearRankingBanner2 category.
                                if (banner2List.size() != 0) {
                                    FrameLayout frameLayout1 = (FrameLayout) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.native_own_ad_list, null);
                                    ImageButton bannerButton = (ImageButton) frameLayout1.findViewById(R.id.bannerButton);
                                    if (banner2List.get(rand2).get("image").endsWith(".gif")) {
                                        Glide.with(getActivity()).load(banner2List.get(rand2).get("image")).into(bannerButton);
                                    } else {
                                        getImageAsyncBanner(banner2List.get(rand2).get("image"), bannerButton);
                                    }
                                    // リスナー登録
                                    bannerButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (banner2List.get(rand2).get("analytics") != null && banner2List.get(rand2).get("analytics").length() != 0) {
                                                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                                                Bundle bundle = new Bundle();
                                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, banner2List.get(rand2).get("analytics"));
                                                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
                                                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "OneYearRankingBanner2");
                                                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                                            }
                                            if (banner2List.get(rand2).get("url") != null && banner2List.get(rand2).get("url").length() != 0) {
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(banner2List.get(rand2).get("url")));
                                                startActivity(intent);
                                            } else if (banner2List.get(rand2).get("jbId") != null && banner2List.get(rand2).get("jbId").length() != 0) {
                                                FragmentTransaction tx = getFragmentManager().beginTransaction();

                                                Bundle args = new Bundle();
                                                args.putInt("jbId", Integer.parseInt(banner2List.get(rand2).get("jbId")));
                                                Fragment fragment = new DetailFragment();
                                                fragment.setArguments(args);
                                                tx.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
                                                tx.addToBackStack(null);
                                                tx.commit();
                                            }
                                        }
                                    });
                                    linearLayout.addView(frameLayout1);
                                } else {
                                    linearLayout.addView(view2);
                                }
                            }else {
                                // Maps a row index back to an entry index by subtracting one for
                                // each ad slot already passed. With 25 entries, index 2 shows
                                // entry 2, index 4 entry 3, index 20 entry 19, index 22 entry 20
                                // and index 26 entry 24, the last one.
                                int dataIndex;
                                if (index > 3) {
                                    dataIndex = index -1;
                                } else {
                                    dataIndex = index;
                                }
                                // This second subtraction applies only to rows after index 21;
                                // index 20 gives dataIndex 19, which is left as is.
                                if (dataIndex >= 20) {
                                    dataIndex = dataIndex -1;
                                }
                                View view = inflater.inflate(R.layout.ranking_list, null);
                                TextView rankText = (TextView) view.findViewById(R.id.rankTextView);
                                TextView nameText = (TextView) view.findViewById(R.id.nameTextView);
                                TextView addressText = (TextView) view.findViewById(R.id.addressTextView);
                                ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
                                Map<String, Object> map = list.get(dataIndex);
                                // Rank is the 1-based entry position in the server's order
                                // followed by 位, so entry 0 shows 1位.
                                rankText.setText((dataIndex + 1) + "位");
                                nameText.setText(map.get("jbName").toString());
                                // prefecture is an index into prefectureKanji, so a value of 13
                                // puts 東京都 in front of the address.
                                addressText.setText(prefectureKanji.get(Integer.parseInt(map.get("prefecture").toString())) + map.get("address").toString());
                                try {
                                    // Entries with a picture name load a thumbnail from the
                                    // server's uploadImages path through Picasso, scaled to fit
                                    // inside 60dp; others show the no_photo_jinja placeholder.
                                    // Exceptions here are swallowed so one bad row does not stop
                                    // the rest.
                                    if (map.get("jbPicture") != null && map.get("jbPicture").toString().length() != 0) {
                                        RequestCreator requestCreator = Picasso.get().load("https://" + getText(R.string.serverUrl) + "/uploadImages/" + map.get("jbPicture").toString());
                                        requestCreator.resize((int) (60 * scale), (int) (60 * scale)).centerInside().into(imageView);
                                    } else {
                                        imageView.setImageResource(R.drawable.no_photo_jinja);
                                    }
                                } catch (Exception e) {

                                }
                                // A final copy is needed because the click listener reads the
                                // entry index after the loop has moved on; jbId is looked up in
                                // the list only when tapped.
                                final int position = dataIndex;
                                view.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        int jbId = Integer.parseInt(list.get(position).get("jbId").toString());
                                        FragmentManager fragmentManager = getFragmentManager();
                                        // getFragmentManager() returns null once the fragment is
                                        // detached, in which case the tap does nothing.
                                        if (fragmentManager != null) {
                                            FragmentTransaction tx = fragmentManager.beginTransaction();

                                            Bundle args = new Bundle();
                                            args.putInt("jbId", jbId);
                                            Fragment fragment = new DetailFragment();
                                            fragment.setArguments(args);
                                            tx.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
                                            tx.addToBackStack(null);
                                            tx.commit();
                                        }
                                    }
                                });
                                linearLayout.addView(view);
                            }
                        }
                    }
                }
                // Dismisses the dialog for every message, including those sent from run()'s
                // failure paths.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // On the ad path each render shows the interstitial if one has loaded; since
                // dismissal sets it to null and it is loaded only in onCreate, renders after it
                // has been closed skip it.
                if ((((GoshuinApplication) getActivity().getApplication()).isSuperPremium.equals("0")) && interstitial != null) {
                    showInterstitial();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Downloads the list of available rankings with a GET request carrying a ClientName header and
     * returns the whole body, or null on any exception, including an HTTP error status that makes
     * getInputStream throw.
     */
    public String doGetRanking() {
        String result = null;
        // アクセス先URLの設定
        try {
            String url = "https://" + getText(R.string.serverUrl) + "/mapp/oneYearRankingJSON.htm";
            // HttpURLConnectionの取得、各種設定
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestProperty("ClientName", "myojiAndroid");

            // サーバから返された文字列の読み込み
            InputStream in = con.getInputStream();
            // Reads with the platform default charset, 1024 chars at a time, until read returns -1
            // at end of stream.
            InputStreamReader sr = new InputStreamReader(in);
            StringBuilder json = new StringBuilder() ;
            char[] buf = new char[1024];

            int readByte;
            while((readByte = sr.read(buf)) >= 0) {
                json.append(buf, 0, readByte) ;
            }
            result = json.toString();
        } catch (Exception e) {
            return null;
        }
        return result;
    }

    /**
     * Expects an object whose "list" array holds objects with ranking, rankingName and comments;
     * each becomes a map keyed id, rankingName and comments. A missing key or malformed JSON stops
     * parsing and returns the entries read so far, possibly none.
     */
    public List<Map<String, String>> parseRankingJSON(String json) {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();

        try {
            // トップレベルのオブジェクトを取得
            JSONObject jsonObject = new JSONObject(json);
            JSONArray array = jsonObject.getJSONArray("list");

            for (int index = 0; array.length() > index; index++) {
                // index 番目のオブジェクトを取得
                Map<String, String> map = new HashMap<String, String>();
                map.put("id", array.getJSONObject(index).getString("ranking"));
                map.put("rankingName", array.getJSONObject(index).getString("rankingName"));
                map.put("comments", array.getJSONObject(index).getString("comments"));
                list.add(map);
            }
        } catch (JSONException e) {
        }

        return list;
    }

    /**
     * Runs on the background thread: waits for the spinner selection, then requests that ranking's
     * entries and returns the body, or null on any exception.
     */
    public String doGetRankingData() {
        String result = null;
        // アクセス先URLの設定
        String url = "https://" + getText(R.string.serverUrl) + "/mapp/oneYearRankingDataJSON.htm?";
        try {
            // 各種パラメータの設定
            Spinner rankingSpinner = (Spinner) getView().findViewById(R.id.rankingSpinner);
            boolean loopFlag = false;
            // Blocks this background thread until the adapter posted to the main thread has given
            // the spinner a selection. getSelectedItemPosition stays -1 until then. The sleep lets
            // the loop see the main thread's change (a bare spin may read a stale value forever).
            while (!loopFlag) {
                if (rankingSpinner.getSelectedItemPosition() != -1) {
                    loopFlag = true;
                }
                Thread.sleep(10);
            }
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            // The id counts from the end of the spinner: with 5 rankings, position 0 sends id 5
            // and position 4 sends id 1. URLEncodedUtils.format turns it into a query such as id=5
            // appended after the ? already in url.
            params.add(new BasicNameValuePair("id", Integer.toString(rankingStrings.length - rankingSpinner.getSelectedItemPosition())));
            String param = URLEncodedUtils.format( params, "UTF-8" );
            // HttpURLConnectionの取得、各種設定
            HttpURLConnection con = (HttpURLConnection) new URL(url + param).openConnection();
            con.setRequestProperty("ClientName", "myojiAndroid");

            // サーバから返された文字列の読み込み
            InputStream in = con.getInputStream();
            InputStreamReader sr = new InputStreamReader(in);
            StringBuilder json = new StringBuilder() ;
            char[] buf = new char[1024];

            int readByte;
            while((readByte = sr.read(buf)) >= 0) {
                json.append(buf, 0, readByte) ;
            }
            result = json.toString();
        } catch (Exception e) {
            return null;
        }
        return result;
    }

    /**
     * Turns the entries body into maps keyed jbId, jbName, prefecture, address and jbPicture, read
     * from the JBID, JBNAME, PREFECTURE, ADDRESS and JBPICTURE fields, all stored as strings. Like
     * parseRankingJSON it stops at the first JSON error and returns what it has.
     */
    public List<Map<String, Object>> parseJSON(String json) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        try {
            // トップレベルのオブジェクトを取得
            JSONObject jsonObject = new JSONObject(json);
            JSONArray array = jsonObject.getJSONArray("list");

            for (int index = 0; array.length() > index; index++) {
                // index 番目のオブジェクトを取得
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("jbId", array.getJSONObject(index).getString("JBID"));
                map.put("jbName", array.getJSONObject(index).getString("JBNAME"));
                map.put("prefecture", array.getJSONObject(index).getString("PREFECTURE"));
                map.put("address", array.getJSONObject(index).getString("ADDRESS"));
                map.put("jbPicture", array.getJSONObject(index).getString("JBPICTURE"));
                list.add(map);
            }
        } catch (JSONException e) {
        }

        return list;
    }

    // 検索ボタンClickListenerの作成
    View.OnClickListener searchListener = new View.OnClickListener() {
        // Same dialog setup as onStart, then a new thread runs run() again; if rankingList was
        // cached by an earlier run, only the selected ranking's entries, plus banner links on the
        // ad path, are downloaded.
        public void onClick(View v) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("通信中");
            progressDialog.setMessage("データ取得中・・・");
            progressDialog.setIndeterminate(false); // 不確定にするか否か
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // プログレスダイアログのスタイルを決定。ここでは円スタイルのもの
            progressDialog.setCancelable(true); // プログレスダイアログでバックキーが押せるかどうか
            progressDialog.setCanceledOnTouchOutside(false);  // ダイアログ外のタッチではキャンセルしない
            progressDialog.show();
            Thread thread =new Thread(OneYearRankingFragment.this);
            thread.start();
        }
    };

    /**
     * Downloads an HTML page, parses it with Jsoup and reads the text of div elements whose ids
     * name up to three banners for each of the two slots, each with image, analytics, url and jbId
     * parts. A banner is appended to its list only when its image text is non-empty; the other
     * parts may be empty. Any failure is printed and leaves whatever was added so far.
     */
    void getButtonLink() {
        URL url = null;
        HttpURLConnection con = null;
        String result = "";
        try {
            // URLオブジェクト生成
            url = new URL("https://banner-host.example/android/jinja/bannerLink.html");
            // HttpURLConnectionオブジェクト生成
            con = (HttpURLConnection) url.openConnection();
            con.setRequestProperty("ClientName", "myojiAndroid");

            // サーバから返された文字列の読み込み
            InputStream in = con.getInputStream();
            InputStreamReader sr = new InputStreamReader(in);
            StringBuilder json = new StringBuilder();
            char[] buf = new char[1024];

            int readByte;
            while ((readByte = sr.read(buf)) >= 0) {
                json.append(buf, 0, readByte);
            }
            result = json.toString();
            Document document = Jsoup.parse(result);

            // Every div is visited; ids not matched below are ignored, and a repeated id keeps the
            // text of its last occurrence.
            Elements elements = document.select("div");
            String banner1Image = "";
            String banner1Url = "";
            String banner1Analytics = "";
            String banner1JbId = "";
            String banner1Image2 = "";
            String banner1Url2 = "";
            String banner1Analytics2 = "";
            String banner1JbId2 = "";
            String banner1Image3 = "";
            String banner1Url3 = "";
            String banner1Analytics3 = "";
            String banner1JbId3 = "";
            String banner2Image = "";
            String banner2Url = "";
            String banner2Analytics = "";
            String banner2JbId = "";
            String banner2Image2 = "";
            String banner2Url2 = "";
            String banner2Analytics2 = "";
            String banner2JbId2 = "";
            String banner2Image3 = "";
            String banner2Url3 = "";
            String banner2Analytics3 = "";
            String banner2JbId3 = "";
            if (elements.size() != 0) {
                for (Element element : elements) {
                    if (element.id().equals("bannerOneYearRanking1_1image")) {
                        banner1Image = element.text();
                    } else if (element.id().equals("bannerOneYearRanking1_1analytics")) {
                        banner1Analytics = element.text();
                    } else if (element.id().equals("bannerOneYearRanking1_1url")) {
                        banner1Url = element.text();
                    } else if (element.id().equals("bannerOneYearRanking1_1jbId")) {
                        banner1JbId = element.text();
                    } else if (element.id().equals("bannerOneYearRanking1_2image")) {
                        banner1Image2 = element.text();
                    } else if (element.id().equals("bannerOneYearRanking1_2analytics")) {
                        banner1Analytics2 = element.text();
                    } else if (element.id().equals("bannerOneYearRanking1_2url")) {
                        banner1Url2 = element.text();
                    } else if (element.id().equals("bannerOneYearRanking1_2jbId")) {
                        banner1JbId2 = element.text();
                    } else if (element.id().equals("bannerOneYearRanking1_3image")) {
                        banner1Image3 = element.text();
                    } else if (element.id().equals("bannerOneYearRanking1_3analytics")) {
                        banner1Analytics3 = element.text();
                    } else if (element.id().equals("bannerOneYearRanking1_3url")) {
                        banner1Url3 = element.text();
                    } else if (element.id().equals("bannerOneYearRanking1_3jbId")) {
                        banner1JbId3 = element.text();
                    } else if (element.id().equals("bannerOneYearRanking2_1image")) {
                        banner2Image = element.text();
                    } else if (element.id().equals("bannerOneYearRanking2_1analytics")) {
                        banner2Analytics = element.text();
                    } else if (element.id().equals("bannerOneYearRanking2_1url")) {
                        banner2Url = element.text();
                    } else if (element.id().equals("bannerOneYearRanking2_1jbId")) {
                        banner2JbId = element.text();
                    } else if (element.id().equals("bannerOneYearRanking2_2image")) {
                        banner2Image2 = element.text();
                    } else if (element.id().equals("bannerOneYearRanking2_2analytics")) {
                        banner2Analytics2 = element.text();
                    } else if (element.id().equals("bannerOneYearRanking2_2url")) {
                        banner2Url2 = element.text();
                    } else if (element.id().equals("bannerOneYearRanking2_2jbId")) {
                        banner2JbId2 = element.text();
                    } else if (element.id().equals("bannerOneYearRanking2_3image")) {
                        banner2Image3 = element.text();
                    } else if (element.id().equals("bannerOneYearRanking2_3analytics")) {
                        banner2Analytics3 = element.text();
                    } else if (element.id().equals("bannerOneYearRanking2_3url")) {
                        banner2Url3 = element.text();
                    } else if (element.id().equals("bannerOneYearRanking2_3jbId")) {
                        banner2JbId3 = element.text();
                    }
                }
            }

            // Banners keep page order 1, 2, 3 among those present; if only banners 1 and 3 have
            // images, the list holds two maps at positions 0 and 1.
            if (banner1Image != null && banner1Image.length() != 0) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("image", banner1Image);
                map.put("url", banner1Url);
                map.put("analytics", banner1Analytics);
                map.put("jbId", banner1JbId);
                banner1List.add(map);
            }
            if (banner1Image2 != null && banner1Image2.length() != 0) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("image", banner1Image2);
                map.put("url", banner1Url2);
                map.put("analytics", banner1Analytics2);
                map.put("jbId", banner1JbId2);
                banner1List.add(map);
            }
            if (banner1Image3 != null && banner1Image3.length() != 0) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("image", banner1Image3);
                map.put("url", banner1Url3);
                map.put("analytics", banner1Analytics3);
                map.put("jbId", banner1JbId3);
                banner1List.add(map);
            }
            if (!banner1List.isEmpty()) {
                // Random index in [0, size): with two banners Math.random()*2 truncates to 0 or 1.
                // It is set only when the list is non-empty.
                rand = (int) (Math.random() * banner1List.size());
            }
            if (banner2Image != null && banner2Image.length() != 0) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("image", banner2Image);
                map.put("url", banner2Url);
                map.put("analytics", banner2Analytics);
                map.put("jbId", banner2JbId);
                banner2List.add(map);
            }
            if (banner2Image2 != null && banner2Image2.length() != 0) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("image", banner2Image2);
                map.put("url", banner2Url2);
                map.put("analytics", banner2Analytics2);
                map.put("jbId", banner2JbId2);
                banner2List.add(map);
            }
            if (banner2Image3 != null && banner2Image3.length() != 0) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("image", banner2Image3);
                map.put("url", banner2Url3);
                map.put("analytics", banner2Analytics3);
                map.put("jbId", banner2JbId3);
                banner2List.add(map);
            }
            if (!banner2List.isEmpty()) {
                // Chosen independently of rand, so the two slots may show banners from different
                // positions.
                rand2 = (int) (Math.random() * banner2List.size());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cached ranking list; null means it has not been downloaded successfully yet, which makes
     * run() fetch it.
     */
    List<Map<String, String>> rankingList = null;

    /**
     * Banner candidates for the two ad slots, filled by getButtonLink; a non-empty list makes
     * handleMessage show a banner instead of the native ad in that slot.
     */
    List<Map<String, String>> banner1List = new ArrayList<Map<String, String>>();
    List<Map<String, String>> banner2List = new ArrayList<Map<String, String>>();
    /**
     * Indexes into banner1List and banner2List picked in getButtonLink and read by handleMessage
     * and the banner click handlers.
     */
    int rand = 0;
    int rand2 = 0;

    /**
     * Downloads and decodes a banner image in the background and shows it on the given button; a
     * failed download or decode yields a null bitmap, which clears the button's image.
     */
    public void getImageAsyncBanner(final String imageUrl, final ImageButton imageButton) {
        AsyncTask<String, Integer, Bitmap> task;

        task = new AsyncTask<String, Integer, Bitmap>() {
            String result;

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Bitmap doInBackground(String... params) {
                // Any exception while opening or decoding the stream is swallowed, leaving bitmap
                // null.
                Bitmap bitmap = null;
                try {
                    URL url = new URL(imageUrl);
                    InputStream is = url.openStream();
                    bitmap = BitmapFactory.decodeStream(is);

                } catch (Exception e) {

                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap image) {
                try {
                    // onPostExecute runs on the main thread, so the button is updated directly and
                    // made visible in case it was hidden.
                    imageButton.setImageBitmap(image);
                    imageButton.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        };
        // THREAD_POOL_EXECUTOR lets banner downloads run in parallel instead of queuing behind
        // other AsyncTasks on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Prefecture names indexed by the server's prefecture number: 全国 at 0, then 北海道 at 1 through
     * 沖縄県 at 47, 48 entries in all.
     */
    List<String> prefectureKanji = Arrays.asList(
            "全国",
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
            "沖縄県"
    );

    /**
     * Registers the media, headline, body and call-to-action views with the NativeAdView and fills
     * the text views from the ad; setNativeAd comes after all asset views are registered.
     */
    private void displayNativeAd(NativeAd nativeAd, NativeAdView adView) {
        // 各アセットをビューにマッピング
        adView.setMediaView((MediaView) adView.findViewById(R.id.mediaView));

        TextView headlineView = (TextView) adView.findViewById(R.id.headlineTextView);
        headlineView.setText(nativeAd.getHeadline());
        adView.setHeadlineView(headlineView);

        TextView bodyView = (TextView) adView.findViewById(R.id.bodyTextView);
        bodyView.setText(nativeAd.getBody());
        adView.setBodyView(bodyView);

        Button callToActionView = (Button) adView.findViewById(R.id.button);
        callToActionView.setText(nativeAd.getCallToAction());
        adView.setCallToActionView(callToActionView);

        // ネイティブ広告クリックのトラッキングをGoogleにセットアップさせる
        adView.setNativeAd(nativeAd);
    }

    /**
     * Loaded interstitial, or null before loading completes, after a failed load and after the
     * user dismisses it.
     */
    private InterstitialAd interstitial;

    /**
     * インタースティシャルを読み込み、閉じたときに破棄するコールバックを設定します。
     */
    public void loadInterstitial() {
        // A fresh request per load; the dismissal callback is attached only once the ad arrives.
        AdRequest adRequest = new AdRequest.Builder().build();

        FullScreenContentCallback fullScreenContentCallback =
                new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Dropping the reference after dismissal makes showInterstitial do nothing
                        // until another ad is loaded.
                        interstitial = null;
                    }
                };

        // load インタースティシャル
        InterstitialAd.load(getActivity(), "ca-app-pub-0000000000000000/0000000002", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd adInstance) {
                        // Arrives asynchronously; a render that happens before this point skips
                        // the interstitial.
                        interstitial = adInstance;
                        interstitial.setFullScreenContentCallback(fullScreenContentCallback);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // インタースティシャルの読み込みのエラーを処理します。
                    }
                });
    }

    /**
     * Shows the loaded interstitial over the host activity; does nothing while none is loaded.
     */
    public void showInterstitial() {
        // インタースティシャルを表示するときは、インタースティシャルをロードするアクティビティを提供してください。
        if (interstitial != null) {
            interstitial.show(getActivity());
        }
    }

    /**
     * Callback contract for the host; mListener is the only field of this type and is cleared on
     * detach.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
