/*
 * Shows the app's help and Q&A page in a WebView, optionally scrolled to an anchor taken from the
 * "name" argument. Links tapped inside the page never load in the WebView: registration pages open
 * in-app registration fragments, other http links open in an external browser, and anything else
 * is dropped. A contact button asks for confirmation in a dialog and then opens the contact page
 * in the browser.
 */
package net.valmetro.goshuin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

public class HowToUseFragment extends TemplateFragment {
    private OnFragmentInteractionListener mListener;

    /**
     * Argument key for the anchor name; the same key is used when saving state.
     */
    private static final String ARG_PARAM1 = "name";
    /**
     * Either empty or the argument prefixed with "#", so it can be appended directly to the page
     * address; an argument "faq" becomes "#faq".
     */
    String name = "";

    public HowToUseFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            if (getArguments().containsKey(ARG_PARAM1)) {
                // The "#" is added here, so the value already carries it when appended to the URL
                // and when saved.
                name = "#" + getArguments().getString(ARG_PARAM1);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the already prefixed value under the argument key.
        if(name!=null) outState.putString(ARG_PARAM1, name);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.howtouse, container, false);

        WebView webView = view.findViewById(R.id.howToUseWebView);
        // JavaScript is enabled for the help page, and caching is off so every visit fetches the
        // current content.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        String url = "https://www.appmaker.example/howToUseAndroid/goshuin/howToUse.html" + name;
        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // A null URL is consumed without any action.
                if (url == null) return true;
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                Bundle bundle = new Bundle();
                // Registration links are matched by file name anywhere in the URL, and each opens
                // its fragment with an isPremium flag: true for the premium page, false for the
                // plain one.
                if(url.contains("userRegistPremium.htm")) {
                    bundle.putBoolean("isPremium", true);
                    JoinPremiumFragment fragment = new JoinPremiumFragment();
                    fragment.setArguments(bundle);
                    fragmentTransaction.replace(R.id.fragment, fragment,"JoinPremiumFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                } else if(url.contains("userRegist.htm")){
                    bundle.putBoolean("isPremium", false);
                    UserRegistFragment fragment = new UserRegistFragment();
                    fragment.setArguments(bundle);
                    fragmentTransaction.replace(R.id.fragment, fragment,"UserRegistFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                } else if(url.contains("http")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(intent);
                }
                // Always returning true keeps every link out of the WebView itself, so a URL
                // matching no branch is silently ignored.
                return true;
            }
        });

        Button inquiryButton = (Button) view.findViewById(R.id.inquiryButton);
        // The listener field is already initialised when onCreateView runs, so it is not null
        // here.
        inquiryButton.setOnClickListener(inquiryListener);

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
        // The action bar is restyled on each start, since other screens may have set their own
        // background.
        getActivity().getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_tile));
        try {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            mFirebaseAnalytics.setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName() );
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try{
            getActivity().getActionBar().setTitle("使い方・Q&A");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* お問い合わせ */
    View.OnClickListener inquiryListener = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Confirms first because the contact page leaves the app for a browser.
            builder.setTitle("お問い合わせ")
                    .setMessage("お問い合わせページに移動します。\nよろしいですか？\n(ブラウザが開きます)")
                    .setPositiveButton("OK", new OkListener())
                    .setNegativeButton("キャンセル", null)
                    .show();
        }
    };
    /**
     * Handles the dialog's OK button and opens the contact page in an external browser as its own
     * new task.
     */
    public class OkListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the positive button is handled; the cancel button has a null listener and just
            // dismisses the dialog.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.appmaker.example/contact_app.html"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(intent);
                    break;
            }
        }
    }

    /**
     * Declared for a host activity; this class only clears its listener field in onDetach.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
