/*
 * Shows a bundled HTML page about omamori in a WebView and turns taps on its links into fragment
 * switches. Link URLs are matched by file name. One containing myojiOmamori.html opens
 * HowToUseMyojiOmamoriFragment. One containing kamonOmamori.html opens HowToUseOmamoriFragment,
 * passing on the kamonId argument when it is non-empty. Each switch replaces the R.id.fragment
 * container and is added to the back stack, and the activity's appsWebView is hidden while this
 * screen is resumed.
 */
package net.valmetro.goshuin;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

public class OmamoriTopFragment extends Fragment {
    private static final String ARG_PARAM1 = "kamonId";

    private OnFragmentInteractionListener mListener;

    /**
     * Empty until onCreate; Bundle.getString yields null when the arguments hold no kamonId, which
     * is why later checks test for null as well as empty.
     */
    String kamonId = "";

    public OmamoriTopFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            kamonId = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        if(kamonId != null){
            // Saved under the same key the arguments use; a null id is not written.
            outState.putString("kamonId", kamonId);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // menuをonCreateOptionsMenu()でセットする、という設定
        setHasOptionsMenu(true);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.howtouse_omamori, container, false);

        WebView homeWebView = (WebView) view.findViewById(R.id.howToUseWebView);
        // The page is read from the app's assets folder, and JavaScript is enabled for it on the
        // next lines.
        homeWebView.loadUrl("file:///android_asset/html/omamoriTop.html");
        WebSettings webSettings = homeWebView.getSettings();
        webSettings.setJavaScriptEnabled(true); //JavaScriptの利用許可

        homeWebView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true from every branch, including a null URL, stops the WebView from
                // navigating itself. The page therefore stays on the top document, and links act
                // only through the branches below.
                if (url == null) {
                    return true;
                } else if (url.contains("photoOmamori.html")) {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                } else if (url.contains("myojiOmamori.html")) {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    HowToUseMyojiOmamoriFragment myojiOmamoriTopFragment = new HowToUseMyojiOmamoriFragment();
                    ft.replace(R.id.fragment, myojiOmamoriTopFragment, myojiOmamoriTopFragment.getClass().getSimpleName());
                    ft.addToBackStack(null);
                    // Back returns to this page because the transaction is on the back stack.
                    ft.commit();
                } else if (url.contains("kamonOmamori.html")) {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();

                    Bundle bundle = new Bundle();
                    // 家紋IDがセットされている場合のみ引き渡す
                    if (kamonId != null && kamonId.length() != 0) {
                        bundle.putString("kamonId", kamonId);
                    }
                    HowToUseOmamoriFragment howToUseOmamoriFragment = new HowToUseOmamoriFragment();
                    howToUseOmamoriFragment.setArguments(bundle);
                    ft.replace(R.id.fragment, howToUseOmamoriFragment, howToUseOmamoriFragment.getClass().getSimpleName());
                    ft.addToBackStack(null);
                    ft.commit();
                }
                return true;
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        getActivity().getActionBar().setBackgroundDrawable(getResources()
                .getDrawable(R.drawable.actionbar_tile));
        // google analytics
        try {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            // Reports the class simple name as both screen name and screen class; errors are only
            // printed.
            firebaseAnalytics.setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the activity's appsWebView while this screen is shown; if the activity has no such
        // view, the resulting exception is caught and printed.
        try {
            ((WebView) getActivity().findViewById(R.id.appsWebView)).setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            WebView userWebView = (WebView) getActivity().findViewById(R.id.appsWebView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Sets the fixed title for this screen; a failure, such as a missing action bar, is
            // only printed.
            getActivity().getActionBar().setTitle("御守について");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 親Activityに実装させるメソッド
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
