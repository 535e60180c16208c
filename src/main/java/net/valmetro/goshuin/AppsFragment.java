/*
 * Shows a list page bundled in the app's assets in a WebView and keeps navigation out of it: every
 * link tap is logged as a Firebase SELECT_CONTENT event and then handed to an external app with
 * ACTION_VIEW. onStart styles the action bar and records the screen view. onActivityCreated sets
 * the title, and failures in either of these are only printed.
 */
package net.valmetro.goshuin;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * アプリ紹介ページ（SetFragmentActivityのアプリ一覧と同じページ）
 */
public class AppsFragment extends Fragment {

    public AppsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching; the fragment manager adds the view to the
        // container.
        View view = inflater.inflate(R.layout.apps, container, false);

        WebView webView = (WebView) view.findViewById(R.id.webView);
        // Loaded from the APK's assets, so the page shows without any network access.
        webView.loadUrl("file:///android_asset/html/app/apps.html");
        // リンクはすべて外部で開く
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url == null) {
                    // A null URL is swallowed: returning true cancels the load and nothing is
                    // opened.
                    return true;
                }
                //Firebase EventLogging
                Bundle bundle = new Bundle();
                // The tapped URL goes in as the item id, with fixed name "Tap" and category
                // "Apps", so taps can be grouped per link.
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, url);
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Apps");
                FirebaseAnalytics.getInstance(getActivity()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // NEW_TASK together with MULTIPLE_TASK opens the link in a separate task instead
                // of on top of this screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);
                // true tells the WebView the load was handled, so the page is never replaced
                // inside the app.
                return true;
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Set on every start, so the tile background returns after another screen has changed the
        // shared action bar.
        getActivity().getActionBar().setBackgroundDrawable(getResources()
                .getDrawable(R.drawable.actionbar_tile));

        // google analytics
        try {
            // The class's simple name is used both as the screen name and as the screen class.
            FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // A missing action bar or activity throws; the catch keeps that from ending the
            // fragment's setup.
            getActivity().getActionBar().setTitle("おすすめアプリ");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
