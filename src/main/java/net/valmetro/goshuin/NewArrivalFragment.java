/*
 * Shows a list of newly added or updated shrines and temples, with ad rows mixed in and a
 * scrolling notice line above it. onCreateView shows a progress dialog and starts a worker thread
 * running run(). For users whose isSuperPremium flag is "0", that thread first loads in-house
 * banner candidates into banner1List to banner3List and picks one per slot, then fetches the list
 * JSON into response and posts to handler. On the main thread, handler parses the JSON and
 * rebuilds every row, putting a banner or a native-ad frame at rows 3, 21 and 102. Native ads load
 * separately from onCreate into adFrame1 to adFrame3, and onStart fetches the notice text and link
 * on its own.
 */
package net.valmetro.goshuin;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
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
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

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
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class NewArrivalFragment extends Fragment implements Runnable {
    private OnFragmentInteractionListener mListener;

    // プログレスダイアログ
    private ProgressDialog progressDialog;

    /**
     * Raw body returned by doGet. The worker thread writes it just before posting to handler, and
     * handler reads it on the main thread, because the posted message carries no data. null means
     * the request failed.
     */
    String response;

    /**
     * Native ad currently shown in each of the three slots. Each one is destroyed when a newer ad
     * arrives for the same slot, and again in onDetach.
     */
    NativeAd nativeAd1;
    NativeAd nativeAd2;
    NativeAd nativeAd3;

    /**
     * Notice text and link read from the notice page in onStart. The text goes to the marquee view
     * and the link is opened by messageTextViewListener; when the text is empty, the marquee is
     * hidden.
     */
    String message3 = "";
    String url3 = "";

    /**
     * In-house banner candidates for ad slots 1, 2 and 3, filled by getButtonLink on the worker
     * thread. Each map holds image, url, analytics and jbId. When a list is empty, its slot shows
     * the matching native-ad frame instead.
     */
    List<Map<String, String>> banner1List = new ArrayList<>();
    List<Map<String, String>> banner2List = new ArrayList<>();
    List<Map<String, String>> banner3List = new ArrayList<>();

    /**
     * Index of the chosen banner in banner1List, banner2List and banner3List, drawn once per
     * getButtonLink call. The image loader and the click handler both read the same index, so a
     * tap acts on the banner that is displayed.
     */
    int rand = 0;
    int rand2 = 0;
    int rand3 = 0;

    /**
     * One holder per ad slot, created in onCreate. An ad that loads before or after the rows are
     * built has somewhere to go, and the same frame object is put back into the list on every
     * rebuild.
     */
    FrameLayout adFrame1;
    FrameLayout adFrame2;
    FrameLayout adFrame3;

    /**
     * Prefecture names indexed by the numeric prefecture code of each item, 49 entries in all.
     * Index 0 is the nationwide entry, and 1 to 47 run from 北海道 to 沖縄県. A code outside 0 to 48
     * makes get throw, and the catch in handleMessage prints it.
     */
    List<String> prefectureKanji = Arrays.asList(
            "全国", "北海道", "青森県", "岩手県", "宮城県", "秋田県", "山形県", "福島県", "茨城県", "栃木県",
            "群馬県", "埼玉県", "千葉県", "東京都", "神奈川県", "新潟県", "富山県", "石川県",
            "福井県", "山梨県", "長野県", "岐阜県", "静岡県", "愛知県", "三重県", "滋賀県",
            "京都府", "大阪府", "兵庫県", "奈良県", "和歌山県", "鳥取県", "島根県", "岡山県",
            "広島県", "山口県", "徳島県", "香川県", "愛媛県", "高知県", "福岡県", "佐賀県",
            "長崎県", "熊本県", "大分県", "宮崎県", "鹿児島県", "沖縄県", "");

    /**
     * Creates the three ad frames. Only for users whose isSuperPremium is "0", it also starts
     * three independent native-ad loads, one per slot. A load callback may fire before or after
     * handler places the frames, and it works in either order because it fills the frame, not the
     * list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();

        // The frames are created even for premium users. For them the banner lists stay empty, so
        // handler still adds these frames, which then remain empty.
        adFrame1 = new FrameLayout(getActivity());
        adFrame2 = new FrameLayout(getActivity());
        adFrame3 = new FrameLayout(getActivity());
        // The flag is compared as a string. Any value other than "0" skips all ad loading.
        if (((GoshuinApplication) (getActivity().getApplication())).isSuperPremium.equals("0")) {
            AdLoader adLoader1 = new AdLoader.Builder(getActivity(), "ca-app-pub-0000000000000000/0000000001")
                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(NativeAd nativeAd) {
                            try {
                                // Destroying the previous ad before replacing the reference
                                // releases it if the loader delivers to this slot again.
                                if (nativeAd1 != null) {
                                    nativeAd1.destroy();
                                }
                                nativeAd1 = nativeAd;
                                // インフレーターを取得
                                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                // Inflated without a parent so that it can be added to the frame
                                // below. displayNativeAd then copies the ad's headline, body and
                                // call-to-action into it.
                                NativeAdView adView = (NativeAdView) inflater.inflate(R.layout.native_ad_list, null);
                                // ここでレイアウトに広告データを流し込む
                                displayNativeAd(nativeAd, adView);
                                // 広告枠に広告を表示する
                                if (adFrame1 != null) {
                                    // The frame is the view that handler places in the list, so
                                    // adding the ad here makes it appear even when the rows were
                                    // built earlier.
                                    adFrame1.addView(adView);
                                }
                            } catch (Exception e) {
                                // Failures, such as getContext returning null after the fragment
                                // has been detached, are printed and the ad is not shown, so the
                                // slot stays empty.
                                e.printStackTrace();
                            }
                        }
                    })
                    .withAdListener(new AdListener() {
                        // Load failures are ignored, and the frame simply stays empty.
                        @Override
                        public void onAdFailedToLoad(LoadAdError errorCode) {
                        }
                    })
                    .withNativeAdOptions(new NativeAdOptions.Builder()
                            .build())
                    .build();
            // Each loader requests one ad with default native options.
            adLoader1.loadAd(new AdRequest.Builder().build());

            // Same flow as slot 1, stored in nativeAd2 and shown in adFrame2.
            AdLoader adLoader2 = new AdLoader.Builder(getActivity(), "ca-app-pub-0000000000000000/0000000002")
                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(NativeAd nativeAd) {
                            try {
                                if (nativeAd2 != null) {
                                    nativeAd2.destroy();
                                }
                                nativeAd2 = nativeAd;
                                // インフレーターを取得
                                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                NativeAdView adView = (NativeAdView) inflater.inflate(R.layout.native_ad_list, null);
                                // ここでレイアウトに広告データを流し込む
                                displayNativeAd(nativeAd, adView);
                                // 広告枠に広告を表示する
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

            // Same flow as slot 1, stored in nativeAd3 and shown in adFrame3.
            AdLoader adLoader3 = new AdLoader.Builder(getActivity(), "ca-app-pub-0000000000000000/0000000003")
                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(NativeAd nativeAd) {
                            try {
                                if (nativeAd3 != null) {
                                    nativeAd3.destroy();
                                }
                                nativeAd3 = nativeAd;
                                // インフレーターを取得
                                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                NativeAdView adView = (NativeAdView) inflater.inflate(R.layout.native_ad_list, null);
                                // ここでレイアウトに広告データを流し込む
                                displayNativeAd(nativeAd, adView);
                                // 広告枠に広告を表示する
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
        }
    }

    /**
     * Inflates the list layout, shows the progress dialog and starts the worker thread that runs
     * run(). The returned view is still empty; handler fills it later. A new thread, and so a new
     * fetch, starts every time the view is created, including when the fragment comes back from
     * the back stack.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu and onOptionsItemSelected would not be called for this
        // fragment.
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.new_arrival, container, false);

        LayoutInflater inflater_ = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // プログレスダイアログ 開始
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle("通信中");
        progressDialog.setMessage("データ取得中・・・");
        // プログレスダイアログのスタイルを円形にする
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The back key dismisses the dialog, but a touch outside it does not.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // The thread runs run() on this fragment, which keeps the network reads off the main
        // thread. Results come back through handler.
        Thread thread = new Thread(this);
        thread.start();

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener reference is dropped together with the activity.
        mListener = null;
        // Releases all three native ads once the fragment leaves its activity.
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
        // Sets the action bar background on every start. This runs before the isAdded check below.
        getActivity().getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_tile));
        try {
            // The task and the analytics call both need the activity, so nothing is started when
            // the fragment is not attached.
            if (!isAdded()) {
                return;
            }

            // Reads the notice page on a pool thread and stores its text and link in message3 and
            // url3. Back on the main thread, it shows or hides the marquee.
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                }

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // Reads the whole page into a string, 1024 characters at a time. read
                        // returns -1 at the end of the stream, which ends the loop. Any failure is
                        // swallowed, and message3 and url3 keep their earlier values.
                        final HttpURLConnection connect = (HttpURLConnection) new URL("https://www.app-maker.example/android/jinja.html").openConnection();
                        // GETでAPIをたたく場合
                        InputStream in = connect.getInputStream();
                        InputStreamReader inReader = new InputStreamReader(in);
                        String targetString = "";

                        int readSize = 0;
                        char[] buf = new char[1024];
                        StringBuilder sb = new StringBuilder();
                        while ((readSize = inReader.read(buf)) >= 0) {
                            sb.append(buf, 0, readSize);
                        }
                        targetString = sb.toString();

                        org.jsoup.nodes.Document doc = Jsoup.parse(targetString);
                        // Every div is checked by id. If an id repeats, the later div wins. text()
                        // returns the element's text with whitespace collapsed.
                        Elements elements = doc.select("div");
                        if (elements.size() != 0) {
                            Iterator iterator = elements.iterator();
                            while (iterator.hasNext()) {
                                Element element = (Element) iterator.next();
                                if (element.id().equals("message3")) {
                                    message3 = element.text();
                                    // Turns CR LF line breaks into plain newlines before display.
                                    message3 = message3.replace("\r\n", "\n");
                                } else if (element.id().equals("url3")) {
                                    url3 = element.text();
                                }
                            }
                        }

                    } catch (Exception e) {
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void tab) {
                    try {
                        // The task can finish after the user has left, so getView is used only
                        // while the fragment is still added.
                        if (isAdded()) {
                            TextViewMarquee info3TextView = (TextViewMarquee) getView().findViewById(R.id.info3TextView);
                            // A missing or empty message hides the marquee.
                            if (info3TextView == null || message3 == null || message3.length() == 0) {
                                info3TextView.setVisibility(View.GONE);
                            } else {
                                // Single line with MARQUEE ellipsize makes long text scroll
                                // sideways instead of wrapping.
                                info3TextView.setSingleLine();
                                info3TextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                                info3TextView.setVisibility(View.VISIBLE);
                                info3TextView.setText(message3);
                                // The background is white at alpha 170 of 255, about two thirds
                                // opaque, so the view behind shows through slightly.
                                info3TextView.setBackgroundColor(Color.argb(170, 255, 255, 255));
                                info3TextView.setClickable(true);
                                // A tap opens url3 through messageTextViewListener.
                                info3TextView.setOnClickListener(messageTextViewListener);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            };
            // AsyncTaskの実行
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // GAを送る
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            // Reports this fragment's simple class name as the current screen to Firebase
            // Analytics, both as the screen name and as the class.
            firebaseAnalytics.setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Sets the action bar title. A failure, such as a missing action bar, is printed and
        // ignored.
        super.onActivityCreated(savedInstanceState);
        // アクションバータイトル
        try {
            getActivity().getActionBar().setTitle("新着・更新神社・お寺");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps items added by the activity or a previous fragment from piling up
        // before this fragment's menu is inflated.
        menu.clear();
        inflater.inflate(R.menu.menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the share item is handled here. It opens the system chooser with a fixed subject
        // and text sent as plain text; every other item goes to the superclass.
        int id = menuItem.getItemId();

        if (id == R.id.menu_share) {
            final ShareCompat.IntentBuilder builder =
                    ShareCompat.IntentBuilder.from(getActivity());
            builder.setChooserTitle("共有");
            builder.setSubject("【神社がいいね お寺がいいね】神社の新着情報はこちら");
            builder.setText("【神社がいいね お寺がいいね】神社の新着情報はこちら https://www.shrine-temple.example/");
            builder.setType("text/plain");

            builder.startChooser();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void run() {
        // Runs on the worker thread started in onCreateView. Banners are loaded before the list so
        // that banner1List to banner3List and the rand indexes are ready when handler builds the
        // rows. Premium users skip this step, so their ad rows fall back to the empty frames.
        if (((GoshuinApplication) (getActivity().getApplication())).isSuperPremium.equals("0")) {
            getButtonLink();
        }

        // handler is posted even when doGet returns null, so a failed fetch still reaches the code
        // that dismisses the progress dialog.
        response = doGet();
        // スレッド処理に関して核となるメソッド
        // handlerを使って、GUIの更新を行う
        handler.sendEmptyMessage(0);
    }


    /**
     * Builds the request URL from the serverUrl string resource, sends a GET with a ClientName
     * header and returns the whole body as one string. Any exception returns null, including the
     * one getInputStream throws for an error HTTP status.
     */
    public String doGet() {
        // 新着一覧のJSONをサーバーから取得する。UIスレッドとは別のスレッドで呼ばれる。
        // 失敗した場合はnullを返す。

        InputStream in = null;
        try {
            final String GET_URL = "https://" + getText(R.string.serverUrl) + "/mapp/newArrivalJSON.htm?jbKind=0";
            final HttpURLConnection connect =
                    (HttpURLConnection) new URL(GET_URL).openConnection();
            // ヘッダにクライアント情報を追加
            connect.setRequestProperty("ClientName", "myojiAndroid");
            // GETでAPIをたたく場合
            in = connect.getInputStream();
            // The reader uses the platform default charset, and the loop appends chunks of up to
            // 1024 characters until read returns -1.
            InputStreamReader inReader = new InputStreamReader(in);
            String targetString = "";

            int readSize = 0;
            char[] buf = new char[1024];
            StringBuilder sb = new StringBuilder();
            while ((readSize = inReader.read(buf)) >= 0) {
                sb.append(buf, 0, readSize);
            }
            targetString = sb.toString();

            return targetString;

        } catch (Exception ex) {
            return null;
        }

    }

    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * constructs the fragment. handleMessage runs there and may touch views. The message content
     * is ignored, and the whole list is rebuilt from response.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // AsyncTaskにおけるonPostExecuteと同じ処理を記述する。
            // メイン関数でいうところのTextViewを使った出力処理などを書いていい
            try {
                // A null, empty or literal "fail" response leaves the rows as they were, and only
                // the dialog is dismissed.
                if (response == null || response.length() == 0 || response.equals("fail")) {
                } else {
                    // parseJSON never returns null; invalid JSON yields an empty list and so no
                    // rows.
                    List<Map<String, Object>> items = parseJSON(response);
                    LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    // デバイス情報を取り出すためウィンドウ指定
                    WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                    DisplayMetrics metrics = new DisplayMetrics();
                    wm.getDefaultDisplay().getMetrics(metrics);
                    // Screen density, used to turn 60 dp thumbnails into pixels.
                    final float xScaleFactor = metrics.density;

                    // This container in the new_arrival layout holds every row, item and ad alike.
                    LinearLayout linearLayout = (LinearLayout) getView().findViewById(R.id.linearLayout);
                    // The rows are rebuilt from scratch each time, so views from an earlier build
                    // are removed first.
                    linearLayout.removeAllViews();

                    if (items != null) {
                        // The row count adds one ad slot per threshold reached. Three or more
                        // items add slot 1 at row 3, 20 or more also add slot 2 at row 21, and
                        // exactly 100 gives 103 rows, with slot 3 at row 102. For example, 25
                        // items give 27 rows: rows 3 and 21 are ads and the other rows show items
                        // 0 to 24. Fewer than 3 items add no slot.
                        int cnt = items.size();
                        if (cnt == 100) {
                            cnt = cnt + 3;
                        } else if (cnt >= 20) {
                            cnt = cnt + 2;
                        } else if (cnt >= 3) {
                            cnt = cnt + 1;
                        }
                        for (int i = 0; i < cnt; i++) {
                            // Row 3 is ad slot 1. It shows an in-house banner when any were
                            // loaded; otherwise it shows adFrame1 with whatever native ad has
                            // arrived.
                            if (i == 3) {
                                // 自社バナーかGoogleAdsの広告を表示
                                ViewParent parent = adFrame1.getParent();
                                if (parent != null) {
                                    ViewGroup viewGroup = (ViewGroup) parent;
                                    viewGroup.removeView(adFrame1);
                                }
                                if (banner1List.size() != 0) {
                                    LayoutInflater inflater_ = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    // The banner row is inflated fresh on each rebuild, and its
                                    // content comes from banner1List at index rand.
                                    FrameLayout layout = (FrameLayout) inflater_.inflate(R.layout.native_own_ad_list, null);
                                    ImageButton bannerButton = (ImageButton) layout.findViewById(R.id.bannerButton);
                                    // GIF URLs go through Glide, which can animate them. Other
                                    // images are decoded into a bitmap by getImageAsyncBanner.
                                    if (banner1List.get(rand).get("image").endsWith(".gif")) {
                                        // gif画像の場合
                                        Glide.with(getActivity()).load(banner1List.get(rand).get("image")).into(bannerButton);
                                    } else {
                                        getImageAsyncBanner(banner1List.get(rand).get("image"), bannerButton);
                                    }
                                    // On tap, an analytics event is logged when the banner has an
                                    // analytics id. Then a non-empty url takes priority over jbId:
                                    // the url opens in a viewing app. Otherwise jbId opens
                                    // DetailFragment in the main container with a back stack
                                    // entry.
                                    bannerButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // GAを送る
                                            if ((banner1List.get(rand).get("analytics")) != null && (banner1List.get(rand).get("analytics").length()) != 0) {
                                                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                                                Bundle bundle1 = new Bundle();
                                                bundle1.putString(FirebaseAnalytics.Param.ITEM_ID, banner1List.get(rand).get("analytics"));
                                                bundle1.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
                                                bundle1.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "NewArrivalBanner1");
                                                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle1);
                                            }
                                            if ((banner1List.get(rand).get("url")) != null && (banner1List.get(rand).get("url").length()) != 0) {
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(banner1List.get(rand).get("url")));
                                                startActivity(intent);
                                            } else if ((banner1List.get(rand).get("jbId")) != null && (banner1List.get(rand).get("jbId").length()) != 0) {
                                                FragmentTransaction ft = getFragmentManager().beginTransaction();
                                                Bundle bundle = new Bundle();
                                                // jbId must be a decimal integer; anything else
                                                // throws NumberFormatException inside this click
                                                // handler.
                                                bundle.putInt("jbId", Integer.parseInt(banner1List.get(rand).get("jbId")));
                                                // DetailFragmentにデータを送る
                                                DetailFragment fragment = new DetailFragment();
                                                fragment.setArguments(bundle);
                                                // バックスタックに追加して遷移を可能にする
                                                ft.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
                                                ft.addToBackStack(null);
                                                ft.commit();
                                            }
                                        }
                                    });
                                    linearLayout.addView(layout);
                                } else {
                                    // No in-house banner exists for this slot, so the native-ad
                                    // frame takes the row. It stays empty until an ad loads.
                                    linearLayout.addView(adFrame1);
                                }
                            } else if (i == 21) {
                                // 自社バナーかGoogleAdsの広告を表示
                                ViewParent parent = adFrame2.getParent();
                                // Slot 2 repeats slot 1's steps with banner2List, rand2, adFrame2
                                // and the NewArrivalBanner2 category.
                                if (parent != null) {
                                    ViewGroup viewGroup = (ViewGroup) parent;
                                    viewGroup.removeView(adFrame2);
                                }
                                if (banner2List.size() != 0) {
                                    LayoutInflater inflater_ = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    FrameLayout layout = (FrameLayout) inflater_.inflate(R.layout.native_own_ad_list, null);
                                    ImageButton bannerButton = (ImageButton) layout.findViewById(R.id.bannerButton);
                                    if (banner2List.get(rand2).get("image").endsWith(".gif")) {
                                        // gif画像の場合
                                        Glide.with(getActivity()).load(banner2List.get(rand2).get("image")).into(bannerButton);
                                    } else {
                                        getImageAsyncBanner(banner2List.get(rand2).get("image"), bannerButton);
                                    }
                                    bannerButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // GAを送る
                                            if ((banner2List.get(rand2).get("analytics")) != null && (banner2List.get(rand2).get("analytics").length()) != 0) {
                                                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                                                Bundle bundle2 = new Bundle();
                                                bundle2.putString(FirebaseAnalytics.Param.ITEM_ID, banner2List.get(rand2).get("analytics"));
                                                bundle2.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
                                                bundle2.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "NewArrivalBanner2");
                                                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle2);
                                            }
                                            if ((banner2List.get(rand2).get("url")) != null && (banner2List.get(rand2).get("url").length()) != 0) {
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(banner2List.get(rand2).get("url")));
                                                startActivity(intent);
                                            } else if ((banner2List.get(rand2).get("jbId")) != null && (banner2List.get(rand2).get("jbId").length()) != 0) {
                                                FragmentTransaction ft = getFragmentManager().beginTransaction();
                                                Bundle bundle = new Bundle();
                                                bundle.putInt("jbId", Integer.parseInt(banner2List.get(rand2).get("jbId")));
                                                // DetailFragmentにデータを送る
                                                DetailFragment fragment = new DetailFragment();
                                                fragment.setArguments(bundle);
                                                // バックスタックに追加して遷移を可能にする
                                                ft.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
                                                ft.addToBackStack(null);
                                                ft.commit();
                                            }
                                        }
                                    });
                                    linearLayout.addView(layout);
                                } else {
                                    linearLayout.addView(adFrame2);
                                }
                            } else if (i == 102) {
                                // 自社バナーかGoogleAdsの広告を表示
                                ViewParent parent = adFrame3.getParent();
                                // Slot 3 repeats the same steps with banner3List, rand3 and
                                // adFrame3. This row index is reached only when cnt is at least
                                // 103.
                                if (parent != null) {
                                    ViewGroup viewGroup = (ViewGroup) parent;
                                    viewGroup.removeView(adFrame3);
                                }
                                if (banner3List.size() != 0) {
                                    LayoutInflater inflater_ = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    FrameLayout layout = (FrameLayout) inflater_.inflate(R.layout.native_own_ad_list, null);
                                    ImageButton bannerButton = (ImageButton) layout.findViewById(R.id.bannerButton);
                                    if (banner3List.get(rand3).get("image").endsWith(".gif")) {
                                        // gif画像の場合
                                        Glide.with(getActivity()).load(banner3List.get(rand3).get("image")).into(bannerButton);
                                    } else {
                                        getImageAsyncBanner(banner3List.get(rand3).get("image"), bannerButton);
                                    }
                                    bannerButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // GAを送る
                                            if ((banner3List.get(rand3).get("analytics")) != null && (banner3List.get(rand3).get("analytics").length()) != 0) {
                                                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                                                Bundle bundle3 = new Bundle();
                                                bundle3.putString(FirebaseAnalytics.Param.ITEM_ID, banner3List.get(rand3).get("analytics"));
                                                bundle3.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
                                                bundle3.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "NewArrivalBanner3");
                                                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle3);
                                            }
                                            if ((banner3List.get(rand3).get("url")) != null && (banner3List.get(rand3).get("url").length()) != 0) {
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(banner3List.get(rand3).get("url")));
                                                startActivity(intent);
                                            } else if ((banner3List.get(rand3).get("jbId")) != null && (banner3List.get(rand3).get("jbId").length()) != 0) {
                                                FragmentTransaction ft = getFragmentManager().beginTransaction();
                                                Bundle bundle = new Bundle();
                                                bundle.putInt("jbId", Integer.parseInt(banner3List.get(rand3).get("jbId")));
                                                // DetailFragmentにデータを送る
                                                DetailFragment fragment = new DetailFragment();
                                                fragment.setArguments(bundle);
                                                // バックスタックに追加して遷移を可能にする
                                                ft.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
                                                ft.addToBackStack(null);
                                                ft.commit();
                                            }
                                        }
                                    });
                                    linearLayout.addView(layout);
                                } else {
                                    linearLayout.addView(adFrame3);
                                }
                            } else {
                                // 広告枠の分だけずらしてデータの位置を求める
                                int iRec = 0;
                                // Converts the row index back to an item index by subtracting the
                                // ad rows above it. Rows after row 3 lose one, and the result
                                // loses one more once it reaches 20, which covers the rows after
                                // row 21. For example, row 20 gives 19, and row 22 gives 21 and
                                // then 20, so items 19 and 20 sit on either side of ad slot 2.
                                if (i > 3) {
                                    iRec = i - 1;
                                } else {
                                    iRec = i;
                                }
                                if (iRec >= 20) {
                                    iRec = iRec - 1;
                                }
                                // Inflated without a parent through the application-context
                                // inflater, then appended in row order.
                                final View layout = inflater.inflate(R.layout.new_arrival_list, null);
                                TextView textView0 = (TextView) layout.findViewById(R.id.rankTextView);
                                TextView textView = (TextView) layout.findViewById(R.id.nameTextView);
                                TextView textView2 = (TextView) layout.findViewById(R.id.addressTextView);
                                ImageView imageView = (ImageView) layout.findViewById(R.id.imageView);
                                final Map item = (Map) items.get(iRec);
                                // The rank shown is the one-based item index, so the ad rows do
                                // not shift the numbering.
                                textView0.setText("" + (iRec + 1));
                                textView.setText(item.get("jbName").toString());
                                // The prefecture code is parsed as an int and looked up in
                                // prefectureKanji, then the street address is appended. A
                                // non-numeric or out-of-range code throws, and the outer catch in
                                // handleMessage prints it.
                                textView2.setText(prefectureKanji.get(Integer.parseInt(item.get("prefecture").toString())) + item.get("address").toString());

                                try {
                                    // A missing or empty picture name shows the bundled
                                    // placeholder. Otherwise Picasso loads the file from the
                                    // server's uploadImages path.
                                    if (item.get("jbPicture") == null || item.get("jbPicture").toString().length() == 0) {
                                        imageView.setImageResource(R.drawable.no_photo_jinja);
                                    } else {
                                        // 画像を表示
                                        RequestCreator requestCreator = Picasso.get().load("https://" + getText(R.string.serverUrl) + "/uploadImages/" + item.get("jbPicture").toString());
                                        // 60 dp in pixels; for example, 60 × 3.0 = 180 px on a
                                        // density-3 screen. centerInside fits the whole image
                                        // inside that square without cropping.
                                        int size = (int) (60 * xScaleFactor);
                                        requestCreator.resize(size, size).centerInside().into(imageView);
                                    }
                                } catch (Exception e) {
                                }
                                // Copied into a final local so that each row's listener keeps its
                                // own item index.
                                final int positionF = iRec;
                                layout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Reads jbId from the item at tap time and opens
                                        // DetailFragment for it. The null check covers a tap after
                                        // detachment, when getFragmentManager returns null.
                                        final int jbId = Integer.parseInt(items.get(positionF).get("jbId").toString());
                                        final FragmentManager fragmentManager = getFragmentManager();
                                        if (fragmentManager != null) {
                                            FragmentTransaction ft = fragmentManager.beginTransaction();
                                            Bundle bundle = new Bundle();
                                            // DetailFragmentにデータを送る
                                            bundle.putInt("jbId", jbId);
                                            DetailFragment fragment = new DetailFragment();
                                            fragment.setArguments(bundle);
                                            // バックスタックに追加して遷移を可能にする
                                            ft.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
                                            // replace swaps the fragment in R.id.fragment, and the
                                            // back stack entry lets the back key return to this
                                            // list.
                                            ft.addToBackStack(null);
                                            ft.commit();
                                        }
                                    }
                                });
                                linearLayout.addView(layout);
                            }
                        }
                    }
                }

                // プログレスダイアログを非表示
                if (progressDialog != null && progressDialog.isShowing()) {
                    // The isShowing check skips a dialog the user has already dismissed with the
                    // back key.
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // JSON形式の文字列を解析してListに変換する
    public List<Map<String, Object>> parseJSON(String json) {
        // 結果を格納するListを生成する。(これが戻り値になります)
        List<Map<String, Object>> result = new ArrayList<>();
        // Expects an object with a "list" array. Each element must have JBID, JBNAME, PREFECTURE,
        // ADDRESS, JBPICTURE and UPDATEDDATE, which are stored under camel-case keys; getString
        // also turns numbers into strings. Invalid JSON, or an element missing a key, throws
        // JSONException. Parsing then stops and the rows read so far are returned, so the result
        // is never null but may be empty or short.
        try {
            // JSON形式の文字列からJSONオブジェクトを生成する。(ルートの要素のみ)
            JSONObject rootJSON = new JSONObject(json);
            // JSONオブジェクトから配列を生成するするための準備
            // 配列を取り出したいJSONオブジェクトのキーを指定する
            String key = "list";
            // 配列を取り出す
            JSONArray jsonArray = rootJSON.getJSONArray(key);
            // 取り出した配列をループさせる
            for (int i = 0; i < jsonArray.length(); i++) {
                // 取り出した配列を格納するMapを生成する。
                Map<String, Object> map = new HashMap<>();
                // 配列から各要素をJSONオブジェクトとして取り出す
                // そこから対応するキーに紐づく値を取得する。
                map.put("jbId", jsonArray.getJSONObject(i).getString("JBID"));
                map.put("jbName", jsonArray.getJSONObject(i).getString("JBNAME"));
                map.put("prefecture", jsonArray.getJSONObject(i).getString("PREFECTURE"));
                map.put("address", jsonArray.getJSONObject(i).getString("ADDRESS"));
                map.put("jbPicture", jsonArray.getJSONObject(i).getString("JBPICTURE"));
                map.put("updatedDate", jsonArray.getJSONObject(i).getString("UPDATEDDATE"));
                // Listに格納する。
                result.add(map);
            }
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * Callback type for passing a Uri to the host.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Runs on the worker thread from run(). It downloads the banner definition page and reads 36
     * divs by id: three slots, three candidates per slot and four fields per candidate. Every
     * candidate with a non-empty image becomes a map in its slot's list, and then one candidate
     * per slot is picked at random. Any failure is printed and leaves the lists as they were at
     * that point.
     */
    void getButtonLink() {
        try {
            final HttpURLConnection connect = (HttpURLConnection) new URL("https://www.app-maker.example/android/goshuin/bannerLink.html").openConnection();
            // ヘッダにクライアント情報を追加
            connect.setRequestProperty("ClientName", "myojiAndroid");
            // GETでAPIをたたく場合
            InputStream in = connect.getInputStream();
            InputStreamReader inReader = new InputStreamReader(in);
            String targetString = "";

            int readSize = 0;
            char[] buf = new char[1024];
            StringBuilder sb = new StringBuilder();
            while ((readSize = inReader.read(buf)) >= 0) {
                sb.append(buf, 0, readSize);
            }
            targetString = sb.toString();

            org.jsoup.nodes.Document doc = Jsoup.parse(targetString);
            Elements elements = doc.select("div");
            // Every field starts empty, so a div that is absent counts as not set.
            String bannerNewArrival1_1image = "";
            String bannerNewArrival1_1analytics = "";
            String bannerNewArrival1_1url = "";
            String bannerNewArrival1_1jbId = "";
            String bannerNewArrival1_2image = "";
            String bannerNewArrival1_2analytics = "";
            String bannerNewArrival1_2url = "";
            String bannerNewArrival1_2jbId = "";
            String bannerNewArrival1_3image = "";
            String bannerNewArrival1_3analytics = "";
            String bannerNewArrival1_3url = "";
            String bannerNewArrival1_3jbId = "";
            String bannerNewArrival2_1image = "";
            String bannerNewArrival2_1analytics = "";
            String bannerNewArrival2_1url = "";
            String bannerNewArrival2_1jbId = "";
            String bannerNewArrival2_2image = "";
            String bannerNewArrival2_2analytics = "";
            String bannerNewArrival2_2url = "";
            String bannerNewArrival2_2jbId = "";
            String bannerNewArrival2_3image = "";
            String bannerNewArrival2_3analytics = "";
            String bannerNewArrival2_3url = "";
            String bannerNewArrival2_3jbId = "";
            String bannerNewArrival3_1image = "";
            String bannerNewArrival3_1analytics = "";
            String bannerNewArrival3_1url = "";
            String bannerNewArrival3_1jbId = "";
            String bannerNewArrival3_2image = "";
            String bannerNewArrival3_2analytics = "";
            String bannerNewArrival3_2url = "";
            String bannerNewArrival3_2jbId = "";
            String bannerNewArrival3_3image = "";
            String bannerNewArrival3_3analytics = "";
            String bannerNewArrival3_3url = "";
            String bannerNewArrival3_3jbId = "";
            if (elements.size() != 0) {
                Iterator iterator = elements.iterator();
                // Ids are matched exactly. A repeated id keeps the last div's text, and divs with
                // other ids are ignored.
                while (iterator.hasNext()) {
                    Element element = (Element) iterator.next();
                    if (element.id().equals("bannerNewArrival1_1image")) {
                        bannerNewArrival1_1image = element.text();
                    } else if (element.id().equals("bannerNewArrival1_1analytics")) {
                        bannerNewArrival1_1analytics = element.text();
                    } else if (element.id().equals("bannerNewArrival1_1url")) {
                        bannerNewArrival1_1url = element.text();
                    } else if (element.id().equals("bannerNewArrival1_1jbId")) {
                        bannerNewArrival1_1jbId = element.text();
                    } else if (element.id().equals("bannerNewArrival1_2image")) {
                        bannerNewArrival1_2image = element.text();
                    } else if (element.id().equals("bannerNewArrival1_2analytics")) {
                        bannerNewArrival1_2analytics = element.text();
                    } else if (element.id().equals("bannerNewArrival1_2url")) {
                        bannerNewArrival1_2url = element.text();
                    } else if (element.id().equals("bannerNewArrival1_2jbId")) {
                        bannerNewArrival1_2jbId = element.text();
                    } else if (element.id().equals("bannerNewArrival1_3image")) {
                        bannerNewArrival1_3image = element.text();
                    } else if (element.id().equals("bannerNewArrival1_3analytics")) {
                        bannerNewArrival1_3analytics = element.text();
                    } else if (element.id().equals("bannerNewArrival1_3url")) {
                        bannerNewArrival1_3url = element.text();
                    } else if (element.id().equals("bannerNewArrival1_3jbId")) {
                        bannerNewArrival1_3jbId = element.text();
                    } else if (element.id().equals("bannerNewArrival2_1image")) {
                        bannerNewArrival2_1image = element.text();
                    } else if (element.id().equals("bannerNewArrival2_1analytics")) {
                        bannerNewArrival2_1analytics = element.text();
                    } else if (element.id().equals("bannerNewArrival2_1url")) {
                        bannerNewArrival2_1url = element.text();
                    } else if (element.id().equals("bannerNewArrival2_1jbId")) {
                        bannerNewArrival2_1jbId = element.text();
                    } else if (element.id().equals("bannerNewArrival2_2image")) {
                        bannerNewArrival2_2image = element.text();
                    } else if (element.id().equals("bannerNewArrival2_2analytics")) {
                        bannerNewArrival2_2analytics = element.text();
                    } else if (element.id().equals("bannerNewArrival2_2url")) {
                        bannerNewArrival2_2url = element.text();
                    } else if (element.id().equals("bannerNewArrival2_2jbId")) {
                        bannerNewArrival2_2jbId = element.text();
                    } else if (element.id().equals("bannerNewArrival2_3image")) {
                        bannerNewArrival2_3image = element.text();
                    } else if (element.id().equals("bannerNewArrival2_3analytics")) {
                        bannerNewArrival2_3analytics = element.text();
                    } else if (element.id().equals("bannerNewArrival2_3url")) {
                        bannerNewArrival2_3url = element.text();
                    } else if (element.id().equals("bannerNewArrival2_3jbId")) {
                        bannerNewArrival2_3jbId = element.text();
                    } else if (element.id().equals("bannerNewArrival3_1image")) {
                        bannerNewArrival3_1image = element.text();
                    } else if (element.id().equals("bannerNewArrival3_1analytics")) {
                        bannerNewArrival3_1analytics = element.text();
                    } else if (element.id().equals("bannerNewArrival3_1url")) {
                        bannerNewArrival3_1url = element.text();
                    } else if (element.id().equals("bannerNewArrival3_1jbId")) {
                        bannerNewArrival3_1jbId = element.text();
                    } else if (element.id().equals("bannerNewArrival3_2image")) {
                        bannerNewArrival3_2image = element.text();
                    } else if (element.id().equals("bannerNewArrival3_2analytics")) {
                        bannerNewArrival3_2analytics = element.text();
                    } else if (element.id().equals("bannerNewArrival3_2url")) {
                        bannerNewArrival3_2url = element.text();
                    } else if (element.id().equals("bannerNewArrival3_2jbId")) {
                        bannerNewArrival3_2jbId = element.text();
                    } else if (element.id().equals("bannerNewArrival3_3image")) {
                        bannerNewArrival3_3image = element.text();
                    } else if (element.id().equals("bannerNewArrival3_3analytics")) {
                        bannerNewArrival3_3analytics = element.text();
                    } else if (element.id().equals("bannerNewArrival3_3url")) {
                        bannerNewArrival3_3url = element.text();
                    } else if (element.id().equals("bannerNewArrival3_3jbId")) {
                        bannerNewArrival3_3jbId = element.text();
                    }
                }
            }

            // A candidate is listed only if it has an image. url, analytics and jbId may stay
            // empty, and the click handler then does only what the set fields allow.
            if (bannerNewArrival1_1image != null && bannerNewArrival1_1image.length() != 0) {
                Map<String, String> bannerObj = new HashMap<String, String>();
                bannerObj.put("image", bannerNewArrival1_1image);
                bannerObj.put("url", bannerNewArrival1_1url);
                bannerObj.put("analytics", bannerNewArrival1_1analytics);
                bannerObj.put("jbId", bannerNewArrival1_1jbId);
                banner1List.add(bannerObj);
            }
            if (bannerNewArrival1_2image != null && bannerNewArrival1_2image.length() != 0) {
                Map<String, String> bannerObj2 = new HashMap<String, String>();
                bannerObj2.put("image", bannerNewArrival1_2image);
                bannerObj2.put("url", bannerNewArrival1_2url);
                bannerObj2.put("analytics", bannerNewArrival1_2analytics);
                bannerObj2.put("jbId", bannerNewArrival1_2jbId);
                banner1List.add(bannerObj2);
            }
            if (bannerNewArrival1_3image != null && bannerNewArrival1_3image.length() != 0) {
                Map<String, String> bannerObj3 = new HashMap<String, String>();
                bannerObj3.put("image", bannerNewArrival1_3image);
                bannerObj3.put("url", bannerNewArrival1_3url);
                bannerObj3.put("analytics", bannerNewArrival1_3analytics);
                bannerObj3.put("jbId", bannerNewArrival1_3jbId);
                banner1List.add(bannerObj3);
            }
            if (!banner1List.isEmpty()) {
                // Math.random() lies in [0, 1), so multiplying by the size and truncating gives 0
                // to size-1 with equal chance. With 3 candidates, 0.7 becomes 2.1 and then index
                // 2. The lists are fields and are not cleared here, so a later call appends to
                // what earlier calls added before it draws again.
                rand = (int) (Math.random() * banner1List.size());
            }

            // Slot 2 candidates, built the same way as slot 1 and drawn into rand2.
            if (bannerNewArrival2_1image != null && bannerNewArrival2_1image.length() != 0) {
                Map<String, String> bannerObj4 = new HashMap<String, String>();
                bannerObj4.put("image", bannerNewArrival2_1image);
                bannerObj4.put("url", bannerNewArrival2_1url);
                bannerObj4.put("analytics", bannerNewArrival2_1analytics);
                bannerObj4.put("jbId", bannerNewArrival2_1jbId);
                banner2List.add(bannerObj4);
            }
            if (bannerNewArrival2_2image != null && bannerNewArrival2_2image.length() != 0) {
                Map<String, String> bannerObj5 = new HashMap<String, String>();
                bannerObj5.put("image", bannerNewArrival2_2image);
                bannerObj5.put("url", bannerNewArrival2_2url);
                bannerObj5.put("analytics", bannerNewArrival2_2analytics);
                bannerObj5.put("jbId", bannerNewArrival2_2jbId);
                banner2List.add(bannerObj5);
            }
            if (bannerNewArrival2_3image != null && bannerNewArrival2_3image.length() != 0) {
                Map<String, String> bannerObj6 = new HashMap<String, String>();
                bannerObj6.put("image", bannerNewArrival2_3image);
                bannerObj6.put("url", bannerNewArrival2_3url);
                bannerObj6.put("analytics", bannerNewArrival2_3analytics);
                bannerObj6.put("jbId", bannerNewArrival2_3jbId);
                banner2List.add(bannerObj6);
            }
            if (!banner2List.isEmpty()) {
                rand2 = (int) (Math.random() * banner2List.size());
            }

            // Slot 3 candidates, built the same way and drawn into rand3.
            if (bannerNewArrival3_1image != null && bannerNewArrival3_1image.length() != 0) {
                Map<String, String> bannerObj7 = new HashMap<String, String>();
                bannerObj7.put("image", bannerNewArrival3_1image);
                bannerObj7.put("url", bannerNewArrival3_1url);
                bannerObj7.put("analytics", bannerNewArrival3_1analytics);
                bannerObj7.put("jbId", bannerNewArrival3_1jbId);
                banner3List.add(bannerObj7);
            }
            if (bannerNewArrival3_2image != null && bannerNewArrival3_2image.length() != 0) {
                Map<String, String> bannerObj8 = new HashMap<String, String>();
                bannerObj8.put("image", bannerNewArrival3_2image);
                bannerObj8.put("url", bannerNewArrival3_2url);
                bannerObj8.put("analytics", bannerNewArrival3_2analytics);
                bannerObj8.put("jbId", bannerNewArrival3_2jbId);
                banner3List.add(bannerObj8);
            }
            if (bannerNewArrival3_3image != null && bannerNewArrival3_3image.length() != 0) {
                Map<String, String> bannerObj9 = new HashMap<String, String>();
                bannerObj9.put("image", bannerNewArrival3_3image);
                bannerObj9.put("url", bannerNewArrival3_3url);
                bannerObj9.put("analytics", bannerNewArrival3_3analytics);
                bannerObj9.put("jbId", bannerNewArrival3_3jbId);
                banner3List.add(bannerObj9);
            }
            if (!banner3List.isEmpty()) {
                rand3 = (int) (Math.random() * banner3List.size());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 非同期で画像を取得しImageButtonにセットする
     *
     * @param url 　画像のURL
     * @param bgButton 画像をセットするボタン
     */
    public void getImageAsyncBanner(final String url, final ImageButton bgButton) {

        // 画像のダウンロードは別スレッドで行う
        AsyncTask<String, Integer, Bitmap> task = new AsyncTask<String, Integer, Bitmap>() {

            String result;

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Bitmap doInBackground(String... params) {
                // Decodes the image straight from the URL stream, which is taken from the captured
                // url rather than params. A failed download or undecodable data yields null.
                try {
                    URL urlObj = new URL(url);
                    return BitmapFactory.decodeStream(urlObj.openStream());
                } catch (Exception e) {
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // Runs on the main thread; it sets the bitmap and makes the button visible. A null
                // bitmap leaves the button without an image.
                try {
                    // 画像を設定
                    bgButton.setImageBitmap(bitmap);
                    bgButton.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // AsyncTaskの実行
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // マーキーVIEWを押された時の操作
    View.OnClickListener messageTextViewListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Does nothing when url3 is empty. Otherwise it logs a tap event and opens the link in
            // a viewing app. NEW_TASK with MULTIPLE_TASK starts that app in a separate task each
            // time instead of bringing an existing one forward.
            if (url3 != null && url3.length() != 0) {
                // GAを送る
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Message");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Scroll");
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse((url3)));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);
            }

        }

    };

    /**
     * ネイティブ広告のデータをレイアウトに流し込む
     *
     * @param nativeAd
     * @param adView
     */
    private void displayNativeAd(NativeAd nativeAd, NativeAdView adView) {

        // Looks up the views of native_ad_list and fills the headline, body and button text from
        // the ad. Each view is registered with the NativeAdView so that the ads SDK treats it as
        // the matching asset.
        MediaView mediaView = (MediaView) adView.findViewById(R.id.mediaView);
        adView.setMediaView(mediaView);

        // Set views to the NativeAdView
        TextView headlineView = (TextView) adView.findViewById(R.id.headlineTextView);
        headlineView.setText(nativeAd.getHeadline());
        adView.setHeadlineView(headlineView);

        TextView bodyView = (TextView) adView.findViewById(R.id.bodyTextView);
        bodyView.setText(nativeAd.getBody());
        adView.setBodyView(bodyView);

        Button actionView = (Button) adView.findViewById(R.id.button);
        actionView.setText(nativeAd.getCallToAction());
        adView.setCallToActionView(actionView);

        // setNativeAd comes last, after every asset view has been registered, so the ad is tied to
        // the complete set of views.
        adView.setNativeAd(nativeAd);
    }
}
