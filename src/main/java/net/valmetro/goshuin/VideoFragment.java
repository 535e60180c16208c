/*
 * Plays one uploaded video from the app's server in a VideoView, shows its date and memo, and
 * offers a report button that opens the server's report page in a browser. The arguments given at
 * creation hold the video id, the jbId and jbName, a map of the video's data and whether the video
 * is the user's own, and onCreate reads them before onCreateView uses them. Unless the application
 * marks the user as super premium or the video is the user's own, onCreate starts loading an
 * interstitial ad. showInterstitial displays that ad only after loading has finished, and
 * dismissing it clears the reference. onStart sets the action bar background and logs the screen
 * to Firebase Analytics.
 */
package net.valmetro.goshuin;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VideoFragment extends Fragment {

    // ダイアログを表示
    private ProgressDialog progressDialog;

    /**
     * These Bundle keys are used both for reading arguments in onCreate and for writing state in
     * onSaveInstanceState.
     */
    private static final String ARG_PARAM1 = "videoId";
    private static final String ARG_PARAM2 = "jbId";
    private static final String ARG_PARAM3 = "jbName";
    private static final String ARG_PARAM4 = "video";
    private static final String ARG_PARAM5 = "isOwn";

    private int videoId = 0;
    private int jbId = 0;
    private String jbName;
    /**
     * onCreateView reads the "video", "videoDate" and "comment" entries of this map with toString,
     * so each must be present and non-null whenever the map is non-empty.
     */
    private HashMap video;
    private boolean isOwn = false;

    private OnFragmentInteractionListener mListener;

    private int maxSecound = 60;
    Uri mVideoUri;
    String str;
    String delFlg = "0";

    public VideoFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            if (getArguments().containsKey(ARG_PARAM1)) {
                videoId = getArguments().getInt(ARG_PARAM1);
            }

            // These two keys are read without a containsKey check, so a missing jbId gives 0 and a
            // missing jbName gives null.
            jbId = getArguments().getInt(ARG_PARAM2);
            jbName = getArguments().getString(ARG_PARAM3);
            if (getArguments().containsKey(ARG_PARAM4)) {
                video = (HashMap) getArguments().get(ARG_PARAM4);
            }

            if (getArguments().containsKey(ARG_PARAM5)) {
                isOwn = getArguments().getBoolean(ARG_PARAM5);
            }

        }

        // スーパープレミアムの場合や自分の動画の場合はインタースティシャル広告を読み込まない
        GoshuinApplication goshuinApplication = (GoshuinApplication) getActivity().getApplication();
        // isSuperPremium is dereferenced here, so it must be non-null. Loading starts before the
        // view exists, which gives the ad time to be ready before showInterstitial is called.
        if (!goshuinApplication.isSuperPremium.equals("1") && !isOwn) {
            loadInterstitial();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Current values are stored under the same keys the arguments use.
        outState.putInt(ARG_PARAM1, videoId);
        outState.putInt(ARG_PARAM2, jbId);
        outState.putString(ARG_PARAM3, jbName);
        outState.putSerializable(ARG_PARAM4, video);
        outState.putBoolean(ARG_PARAM5, isOwn);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Asks the host to route options menu callbacks to this fragment.
        setHasOptionsMenu(true);

        View v = inflater.inflate(R.layout.video, container, false);

        VideoView videoView = v.findViewById(R.id.videoView);
        videoView.setMediaController(new MediaController(getActivity()));

        // When the map is null or empty, the player gets no URI and the date and memo views keep
        // the text from the layout.
        if (video != null && !video.isEmpty()) {
            // The URL is the https resource, then the server URL resource, then "/uploadVideo/",
            // then the stored file name. A file name of "a.mp4" therefore ends the URL with
            // "/uploadVideo/a.mp4".
            mVideoUri = Uri.parse(getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/uploadVideo/" + video.get("video").toString());
            videoView.setVideoURI(mVideoUri);

            // 動画の日付
            TextView videoDateTextView = v.findViewById(R.id.videoDateTextView);
            videoDateTextView.setText(video.get("videoDate").toString());

            // メモ
            TextView memoTextView = v.findViewById(R.id.memoTextView);
            memoTextView.setText(video.get("comment").toString());
        }

        // 通報
        Button reportButton = (Button) v.findViewById(R.id.reportButton);
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The base URL ends in "?" so the encoded query can be appended to it directly.
                String reportRequestStr = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/videoReport.htm?";

                try {
                    List<NameValuePair> valuePairs = new ArrayList<NameValuePair>();

                    // Login email and hashed password come from the app's private preferences, and
                    // a missing entry is sent as an empty string.
                    SharedPreferences prefs = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

                    //ログイン情報を設定
                    valuePairs.add(new BasicNameValuePair("email", prefs.getString(getText(R.string.email).toString(), "")));
                    valuePairs.add(new BasicNameValuePair("hashedPassword", prefs.getString(getText(R.string.hashedPassword).toString(), "")));

                    valuePairs.add(new BasicNameValuePair("jbId", Integer.toString(jbId)));// 情報を設定
                    valuePairs.add(new BasicNameValuePair("videoId", Integer.toString(videoId)));// 情報を設定

                    // アプリから呼び出した場合
                    valuePairs.add(new BasicNameValuePair("app", "御朱印帳Android")); // 区別のための情報を設定

                    // URLEncodedUtils.format percent-encodes each pair in UTF-8 and joins them
                    // with "&". For example, jbId 3 and videoId 12 add "jbId=3&videoId=12" to the
                    // query.
                    reportRequestStr = reportRequestStr + URLEncodedUtils.format(valuePairs, "UTF-8");
                    Uri reportRequestUri = Uri.parse(reportRequestStr);
                    Intent intent = new Intent(Intent.ACTION_VIEW, reportRequestUri);
                    // The URL goes to whichever activity handles ACTION_VIEW. Any exception in
                    // this block, including having no such activity, is only printed.
                    startActivity(intent);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        // For the user's own video, both the button and its label are hidden.
        if (isOwn) {
            // 自分で登録した動画の場合は通報ボタンを非表示
            reportButton.setVisibility(View.GONE);
            View reportTextView = v.findViewById(R.id.reportTextView);
            reportTextView.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener reference is dropped on detach so the fragment no longer points at the
        // host.
        mListener = null;
    }

    // ActionBar Set
    @Override
    public void onStart() {
        super.onStart();

        getActivity().getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_tile));

        /**
         * アナリティクス
         */
        try {
            // The isAdded check ensures getActivity returns an attached activity before analytics
            // is called.
            if(isAdded()) {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                mFirebaseAnalytics.setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        /*ActionBarの表示*/
        try {
            // The title is set inside a try, so an action bar failure only prints a stack trace.
            getActivity().getActionBar().setTitle("動画");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private InterstitialAd interstitial;

    /**
     * Loading is asynchronous. The interstitial field stays null until onAdLoaded runs.
     */
    public void loadInterstitial() {
        AdRequest.Builder builder = new AdRequest.Builder();
        // Set to null on dismissal so a shown ad is not shown again. A new ad needs another
        // loadInterstitial call.
        FullScreenContentCallback fullScreenContentCallback =
                new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // 表示済みの広告は破棄する
                        interstitial = null;
                    }
                };

        InterstitialAd.load(getActivity(), "ca-app-pub-0000000000000000/0000000000",
                builder.build(), new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        interstitial = interstitialAd;
                        // The callback is attached here so that dismissing this particular ad
                        // clears the field.
                        interstitial.setFullScreenContentCallback(fullScreenContentCallback);
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    }
                });
    }

    /**
     * Does nothing when no ad has loaded or the last one has been dismissed.
     */
    public void showInterstitial() {
        // 広告表示
        if (interstitial != null) {
            interstitial.show(getActivity());
        }
    }

    /**
     * Callback contract through which a host can receive a Uri from this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    static boolean isVisible;
}
