/*
 * Shows a bundled HTML page of visiting basics in a WebView, sending links that contain "http" to
 * an external viewer and loading every other link inside the same WebView. It stores a "name"
 * argument, saves it again on state save, sets the action bar title and reports the screen to
 * Firebase Analytics when started.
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

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * 参拝基礎知識ページ
 *
 */
public class BasicKnowledgeFragment extends TemplateFragment {
    String name = "";

    public BasicKnowledgeFragment() {
        // Required empty public constructor
    }

    private static final String ARG_PARAM1 = "name";
    private OnFragmentInteractionListener mListener;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // アクティビティから渡された値を取得
        if (getArguments() != null) {
            // Read only from the arguments; onCreate never looks at savedInstanceState.
            name = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(name != null) {
            // Saved under the same key as the argument, so it is put into the state bundle only
            // when not null.
            outState.putString(ARG_PARAM1, name);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // メニュー有効化
        setHasOptionsMenu(true);

        View v = inflater.inflate(R.layout.basic_knowledge, container, false);
        WebView wb = (WebView)v.findViewById(R.id.basicKnowledgeWebView);

        // WebViewクライアント設定
        wb.loadUrl("file:///android_asset/html/basicKnowledge.html");
        wb.setWebViewClient(new WebViewClient(){// WebViewにWebViewClientを指定
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,String url){// URLが変更されると呼ばれる
                Bundle bundle;
                // Returning true for a null URL means the WebView does no navigation.
                if(url == null){
                    return true;
                }else{
                    getFragmentManager().beginTransaction();
                    bundle = new Bundle();
                    // A match anywhere in the URL counts, so both http and https links leave the
                    // app, while local asset links stay in the WebView.
                    if( url.contains("http") ){
                        Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                        // Opens the external viewer in its own task, apart from this app's back
                        // stack.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        startActivity(intent);
                    }else{
                        view.loadUrl(url);
                    }
                    // Returning true tells the WebView the app has handled the link itself.
                    return true;
                }
            }
        });

        return v;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    //フラグメントの表示
    @Override
    public void onStart(){
// Fragment が表示状態となったタイミングで呼ばれる。
        super.onStart();

        //ActionbarのBackgroundをリセット
        getActivity().getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_tile));

        try {
            // A failure in the analytics call is only logged, so the rest of onStart still runs.
            FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    //ActionBarのタイトルを設定する
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //get activity()から getActionBar()を直接叩く.
        try {
            // Wrapped because getActionBar may return null, and any exception here is only logged.
            getActivity().getActionBar().setTitle("参拝豆知識");
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    //ActivityからFragmentへの値渡しのためのメソッド
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

}
