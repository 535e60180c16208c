/*
 * Shows the family-crest charm help page from assets in a WebView. A tap on a link whose URL
 * contains "kamonOmamoriSelect" switches to KamonOmamoriSelectFragment. A kamonId from this
 * fragment's arguments is read in onCreate and forwarded only when non-empty, always with a
 * showMessage flag set to true. Every other link is swallowed. The lifecycle hooks set the action
 * bar title and background and the analytics screen name, as in HowToUseMyojiOmamoriFragment.
 */
package net.valmetro.goshuin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * 家紋御守の説明ページ。ページ内のリンクから家紋御守の作成画面へ進む
 */
public class HowToUseOmamoriFragment extends Fragment {
    /**
     * The same key is used to read this fragment's arguments and to write the bundle passed on, so
     * the id keeps its key both ways.
     */
    private static final String ARG_PARAM1 = "kamonId";

    /**
     * Stays empty when no arguments or no kamonId were given; the empty string marks that no crest
     * was chosen.
     */
    String kamonId = "";

    public HowToUseOmamoriFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The default "" keeps kamonId non-null even when the key is missing, so the length()
            // check in the link handler never meets null.
            kamonId = getArguments().getString(ARG_PARAM1, "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.howtouse_kamon_omamori, container, false);

        WebView webView = (WebView) view.findViewById(R.id.howToUseWebView);
        webView.loadUrl("file:///android_asset/html/howToUseOmamori.html");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only this marker in the URL triggers navigation; any other link does nothing,
                // because true is returned below either way.
                if (url != null && url.contains("kamonOmamoriSelect")) {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    Bundle bundle = new Bundle();
                    // 家紋IDがセットされている場合のみ引き渡す
                    if (kamonId.length() != 0) {
                        bundle.putString(ARG_PARAM1, kamonId);
                    }
                    bundle.putBoolean("showMessage", true);
                    KamonOmamoriSelectFragment fragment = new KamonOmamoriSelectFragment();
                    fragment.setArguments(bundle);
                    // Replacing the content of R.id.fragment and adding the change to the back
                    // stack lets Back return to this help page.
                    ft.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
                    ft.addToBackStack(null);
                    ft.commit();
                }
                // Returning true stops the WebView from loading any tapped URL itself.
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
            FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            getActivity().getActionBar().setTitle("家紋御守");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
