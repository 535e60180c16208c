/*
 * Shows a bundled HTML help page in a WebView and sends every link tapped inside it to an outside
 * app through an ACTION_VIEW intent, instead of navigating within the page. onCreateView builds
 * the page and its link handling. onActivityCreated sets the action bar title. onStart sets the
 * action bar background and reports the screen to Firebase Analytics under the class's simple
 * name.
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
 * 名字御守の説明ページ。ページ内のリンクは外部（ストア）で開く
 */
public class HowToUseMyojiOmamoriFragment extends Fragment {

    public HowToUseMyojiOmamoriFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.howtouse_myoji_omamori, container, false);

        WebView webView = (WebView) view.findViewById(R.id.howToUseWebView);
        // The page is loaded from the app's assets folder.
        webView.loadUrl("file:///android_asset/html/howToUseMyojiOmamori.html");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // NEW_TASK together with MULTIPLE_TASK opens the target in a task of its own,
                    // apart from this app's back stack.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(intent);
                }
                // Returning true for every URL keeps the WebView from ever leaving the help page;
                // a null URL is simply ignored.
                return true;
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        getActivity().getActionBar().setBackgroundDrawable(getResources()
                .getDrawable(R.drawable.actionbar_tile));

        // google analytics
        try {
            // A failure to log analytics is printed and ignored so the screen still shows.
            FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // The catch turns any failure here, such as a missing action bar, into a printed stack
            // trace.
            getActivity().getActionBar().setTitle("名字御守");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
