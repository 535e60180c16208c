/*
 * Shows the paid-plan page from the app's server in a WebView and turns taps on its links into
 * native actions: legal-text dialogs, moves to the registration or login fragment, external
 * browser launches, or Google Play purchase flows through BillingManager. Purchase results come
 * back through UpdateListener, which acknowledges each purchase and posts recent ones, with the
 * stored email and hashed password, to the server on a background thread. A server answer counted
 * as success marks the host TemplateActivity as premium. The BillingManager is created in onCreate
 * and destroyed in onDestroy. The terms and privacy tasks share the progressDialog field.
 */
package net.valmetro.goshuin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import net.myoji_yurai.util.billing.BillingManager;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Holds the BillingManager for the whole fragment lifetime, so purchase links tapped at any time
 * after onCreate can start a flow.
 */
public class SuperPremiumFragment extends Fragment {

    /**
     * Product IDs passed to BillingManager; a WebView link whose URL contains the same number
     * followed by ".htm" starts the matching purchase in shouldOverrideUrlLoading.
     */
    static final String SKU_PREMIUM_MONTH = "25201";
    static final String SKU_PREMIUM_YEAR = "25202";
    static final String SKU_PREMIUM_3YEAR = "25203";
    static final String SKU_PREMIUM_AD_MONTH = "25204";
    static final String SKU_PREMIUM_AD_YEAR = "25205";
    static final String SKU_PREMIUM_AD_3YEAR = "25206";
    static final String SKU_PREMIUM_AD_UPGRADE = "25207";

    private UpdateListener mUpdateListener;

    private BillingManager mBillingManager;
    /**
     * Set to true only by UpdateListener.onBillingClientSetupFinished once the billing connection
     * is ready.
     */
    boolean isBillingManagerActive = false;
    static final int RC_REQUEST = 10001; // arbitrary request code for purchase

    private OnFragmentInteractionListener mListener;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();

        // create the new BillingManager:
        mUpdateListener = new UpdateListener();
        // Built in onCreate, before any view exists, because the link handler in onCreateView
        // calls it directly; every purchase result from it goes to mUpdateListener.
        mBillingManager = new BillingManager(getActivity(), mUpdateListener);
        // we need an Activity reference and a callback (in the form of the BillingUpdateListener)
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Setting onOptionsItemSelected
        setHasOptionsMenu(true);

        // The layout must contain userRegistWebView, which is looked up just below.
        View v = inflater.inflate(R.layout.join_premium, container, false);

        SharedPreferences prefs =
                getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

        WebView userRegistWebView = (WebView)v.findViewById(R.id.userRegistWebView);
        userRegistWebView.getSettings().setJavaScriptEnabled(true);
        userRegistWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // Missing preference keys give empty strings, so a user who never logged in still gets the
        // page, with empty email and hashedPassword parameters.
        final String email = prefs.getString(getText(R.string.email).toString(),"");
        final String hashedPassword = prefs.getString(getText(R.string.hashedPassword).toString(),"");

        // The URL is the scheme resource, then the server host resource, then the fixed path, with
        // both stored values added to the query as they are.
        userRegistWebView.loadUrl(getText(R.string.https).toString() + getText(R.string.serverUrl) + "/mapp/superPremiumGoshuinAndroid.htm?" + "email=" + email + "&hashedPassword=" + hashedPassword);

        // 進捗状況をProgressBarとタイトルバーに表示させるWebChromeClient
        userRegistWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // 　100%になったらProgressBarを非表示
                if (getActivity() == null) {
                    return;
                }
                // Activity progress runs from 0 to 10000, so WebView's 0 to 100 is scaled by 100;
                // for example 45 becomes 4500.
                getActivity().setProgress(newProgress * 100);
                if (newProgress == 100) {
                    getActivity().setProgressBarVisibility(false);
                }
            }
        });

        WebViewClient wvc=new WebViewClient(){
            /**
             *
             * 　ページ読み込み開始のタイミングでアニメーション開始
             * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
             */
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Same detached-fragment guard as in onProgressChanged.
                if (getActivity() == null) {
                    return;
                }
                getActivity().setProgressBarIndeterminateVisibility(true); //reload progress animation
            }

            /**
             * 　ページ読み込み終了のタイミングでアニメーションを停止
             * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
             */
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (getActivity() == null) {
                    return;
                }
                getActivity().setProgressBarIndeterminateVisibility(false); //reload progress animation
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {

                // Checks are substring tests made in order and the first match wins; returning
                // true stops the WebView from loading that URL itself. For example, a URL
                // containing both "userRegist.htm" and "google.com" goes to the registration
                // fragment.
                if(url.contains("terms.htm")) {

                    // Downloads the terms on a background task and shows them in a dialog.
                    showTermsDialog();
                    return true;

                }else if(url.contains("privacy.htm")){

                    showPrivacyDialog();
                    return true;

                }else if(url.contains("about.htm")){

                    // 特定商取引に関する法律の表示
                    String tokushohoText = "■販売業者\n" +
                            "株式会社サンプル商事\n" +
                            "\n" +
                            "■運営統括責任者\n" +
                            "山田　太郎\n" +
                            "\n" +
                            "■所在地\n" +
                            "東京都サンプル区見本町1-1-1\n" +
                            "\n" +
                            "■メールアドレス\n" +
                            "support＠sample-shop.example\n" +
                            "\n" +
                            "■営業時間\n" +
                            "平日10:00～17:00(土日祝休み)\n" +
                            "\n" +
                            "■取扱内容\n" +
                            "Pro会員サービス\n" +
                            "\n" +
                            "■販売価格\n" +
                            "各サービス・商品ごとに、注文確定前に確認していただけるように注文画面の中で明示しております。 詳しい料金は注文画面でご確認ください。\n" +
                            "\n" +
                            "■商品代金以外の必要な料金\n" +
                            "インターネット利用のための費用\n" +
                            "\n" +
                            "■商品引渡し方法\n" +
                            "契約締結後、インターネット通信により随時提供\n" +
                            "\n" +
                            "■お支払い方法\n" +
                            "Google Play決済\n" +
                            "\n" +
                            "■返品・不良品、クーリング・オフについて\n" +
                            "クーリング・オフが適用されるサービスではありません。サービスの性質上、サービス提供開始後のお客様都合によるキャンセルはお受けしておりません。\n";

                    // The null listener on the neutral button means OK only closes the dialog.
                    new AlertDialog.Builder(getActivity())
                            .setTitle("特定商取引法に関する表示")
                            .setMessage(tokushohoText)
                            .setNeutralButton("OK", null)
                            .show();

                    return true;

                }else if(url.contains("https://www.paypal.com/cgi-bin/webscr?cmd=_subscr-find&alias=YOUR_PAYPAL_ALIAS")){

                    // Hands this external subscription page to whatever app handles ACTION_VIEW
                    // instead of showing it inside the WebView.
                    Uri uri = Uri.parse(url) ;
                    Intent pay = new Intent(Intent.ACTION_VIEW, uri) ;
                    startActivity(pay);
                    return true;


                }else if(url.contains("25201.htm")){
                    // Month and year plans start as SUBS subscriptions; the 3-year and upgrade
                    // products below use INAPP one-time purchases.
                    mBillingManager.initiatePurchaseFlow(SKU_PREMIUM_MONTH, BillingClient.SkuType.SUBS);
                    return true;

                }else if(url.contains("25202.htm")){
                    mBillingManager.initiatePurchaseFlow(SKU_PREMIUM_YEAR, BillingClient.SkuType.SUBS);
                    return true;

                }else if(url.contains("25203.htm")){
                    // One-time product, unlike the month and year subscriptions.
                    mBillingManager.initiatePurchaseFlow(SKU_PREMIUM_3YEAR, BillingClient.SkuType.INAPP);
                    return true;

                }else if(url.contains("25204.htm")){
                    mBillingManager.initiatePurchaseFlow(SKU_PREMIUM_AD_MONTH, BillingClient.SkuType.SUBS);
                    return true;

                }else if(url.contains("25205.htm")){
                    mBillingManager.initiatePurchaseFlow(SKU_PREMIUM_AD_YEAR, BillingClient.SkuType.SUBS);
                    return true;

                }else if(url.contains("25206.htm")){
                    // Together with SKU_PREMIUM_AD_UPGRADE, this is one of the two products whose
                    // confirmation later shows the plan-change notice.
                    mBillingManager.initiatePurchaseFlow(SKU_PREMIUM_AD_3YEAR, BillingClient.SkuType.INAPP);
                    return true;

                }else if(url.contains("25207.htm")){
                    mBillingManager.initiatePurchaseFlow(SKU_PREMIUM_AD_UPGRADE, BillingClient.SkuType.INAPP);
                    return true;

                }else if(url.contains("userRegist.htm")){

                    // Replaces the fragment in R.id.container and adds the change to the back
                    // stack, so Back returns to this plan page.
                    FragmentManager manager = getFragmentManager();
                    FragmentTransaction transaction = manager.beginTransaction();
                    transaction.replace(R.id.container,new UserRegistFragment(), "UserRegistFragment");
                    transaction.addToBackStack(null);
                    transaction.commit();

                    return true;

                }else if(url.contains("login.htm")){

                    FragmentManager manager = getFragmentManager();
                    FragmentTransaction transaction = manager.beginTransaction();
                    // The showLogin flag is the only argument given to PreferenceFragment here.
                    Bundle args = new Bundle();
                    args.putBoolean("showLogin", true);

                    PreferenceFragment pf = new PreferenceFragment();
                    pf.setArguments(args);
                    transaction.replace(R.id.container,pf, "PreferenceFragment");
                    transaction.addToBackStack(null);
                    transaction.commit();

                    return true;

                }else if(url.contains("google.com")){

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // NEW_TASK together with MULTIPLE_TASK opens the link in a separate task from
                    // this app's screens.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(intent);

                    return true;
                } else {

                    // Any link not matched above stays inside this WebView.
                    webView.loadUrl(url);
                    return false;
                }

            }
        };
        userRegistWebView.setWebViewClient(wvc);

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();


        // Uses the platform action bar from getActionBar(), not a support-library bar.
        getActivity().getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_tile));

        try {
            // Errors from analytics are caught and printed, so they never stop the screen from
            // starting.
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            // スクリーン名を設定
            firebaseAnalytics.setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // set Fragmentタイトル
        try {
            // Uses the same platform action bar as onStart; a failure here is only printed.
            getActivity().getActionBar().setTitle("Pro会員登録");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onDestroy() {
        // Releases the billing connection; the null check covers a destroy before onCreate
        // finished building the manager.
        if (mBillingManager != null) {
            mBillingManager.destroy();
        }
        super.onDestroy();
    }

    // 登録完了ダイアログのOKでトップ画面を開く
    public class CompletedListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                // Only the neutral (OK) button leads anywhere; it starts TopActivity.
                case AlertDialog.BUTTON_NEUTRAL:
                    Intent intent = new Intent(getActivity(), TopActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    }

    /**
     * Receives every BillingManager callback; its methods use the fragment's getActivity() and
     * resources, so they rely on the fragment still being attached.
     */
    private class UpdateListener implements BillingManager.BillingUpdatesListener {
        @Override
        public void onBillingClientSetupFinished() {
            // Only marks readiness; purchase flows are started without checking this flag.
            isBillingManagerActive = true;
        }

        /**
         * Handler to billing updates
         */
        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {

            // Each purchase is acknowledged first, whatever its age, and only the time check below
            // decides whether it is also reported to the server.
            for (final Purchase purchase : purchases) {

                // Acknowledging before the age check means even old purchases replayed by the
                // client get acknowledged.
                mBillingManager.acknowledgePurchase(purchase.getPurchaseToken());


                // 受け取ったonPurchasesUpdatedのデータが24時間以内の場合しか、処理対象としない
                if(purchase.getPurchaseTime() > (System.currentTimeMillis() - 24 * 60 * 60 * 1000)) {


                    // Reached only when the purchase time is later than now minus 86,400,000 ms
                    // (24 × 60 × 60 × 1000, which fits in an int); a purchase made 25 hours ago is
                    // acknowledged but not sent.
                    SharedPreferences prefs =
                            getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                    final String email = prefs.getString(getText(R.string.email).toString(), "");
                    final String hashedPassword = prefs.getString(getText(R.string.hashedPassword).toString(), "");

                    final String orderId = purchase.getOrderId();
                    // Only the first product ID of the purchase is reported and compared later.
                    final String productId = purchase.getSkus().get(0);
                    final long purchaseTime = purchase.getPurchaseTime();
                    final String signedData = purchase.getOriginalJson();
                    final String signature = purchase.getSignature();

                    // Runs on the thread-pool executor so the network call stays off the UI
                    // thread; it works only with the final values captured above.
                    new AsyncTask<Void, Void, Void>() {

                        // Stays empty when the request fails or throws, which makes onPostExecute
                        // do nothing.
                        private String result ="";

                        @Override
                        protected void onPreExecute() {

                        }

                        @Override
                        protected Void doInBackground(Void... voids) {

                            try {

                                final String url = getText(R.string.https).toString() + getText(R.string.serverUrl) + "/mapp/purchaseGoshuinGooglePlay.htm";

                                // Form fields carry the purchase data plus email and
                                // hashedPassword, read again from preferences here; if the
                                // fragment is detached, getActivity() is null and the exception is
                                // caught, leaving result empty.
                                RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                                        .addFormDataPart("orderId",orderId)
                                        .addFormDataPart("productId",productId)
                                        .addFormDataPart("purchaseTime", Long.toString(purchaseTime))
                                        .addFormDataPart("signedData",signedData)
                                        .addFormDataPart("signature",signature)
                                        .addFormDataPart("email", getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE).getString(getText(R.string.email).toString(), ""))
                                        .addFormDataPart("hashedPassword", getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE).getString(getText(R.string.hashedPassword).toString(), ""))
                                        .build();

                                OkHttpClient client = new OkHttpClient();

                                // Every request sends the fixed ClientName header.
                                Request request = new Request.Builder()
                                        .header("ClientName", "myojiAndroid")
                                        .url(url)
                                        .post(requestBody)
                                        .build();

                                Call call = client.newCall(request);

                                //同期処理
                                Response response = call.execute();
                                // Any non-2xx status becomes an IOException, which is caught
                                // below, so result stays empty.
                                if (!response.isSuccessful()) {
                                    throw new IOException("Unexpected code " + response);
                                }
                                result = response.body().string();

                            } catch (Exception e) {

                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void s) {

                            // Success means any non-empty body other than exactly
                            // {"result":"fail"}; for example {"result":"ok"} or plain text both
                            // count.
                            if(result!=null && result.length() != 0 && !result.equals("{\"result\":\"fail\"}")){

                                // The host must be a TemplateActivity or this cast throws;
                                // isPremium is a String flag set to "1".
                                TemplateActivity a = (TemplateActivity)getActivity();
                                if (a != null) {
                                    a.isPremium = "1";
                                }

                                // プラン変更の場合は、既存の定期購読の解除をお客さま自身にお願いする
                                if(productId.equals("25206") || productId.equals("25207")) {

                                    // Shown only for product IDs "25206" and "25207", the values
                                    // of SKU_PREMIUM_AD_3YEAR and SKU_PREMIUM_AD_UPGRADE; other
                                    // successful purchases update isPremium without a dialog. Its
                                    // OK button opens TopActivity through CompletedListener.
                                    CompletedListener cp = new CompletedListener();
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle("登録完了")
                                            .setMessage("ご購入ありがとうございました。アプリを再起動いただくと有効になります。\n\n" +
                                                    "※プラン変更される場合、すでにプレミアム会員に加入済みの方は、お客さまご自身で既存の定期購読の解除手続きを別途行なって頂く必要がございます。解除手続きされていない場合、次回のご請求が発生いたしますのでご注意ください。")
                                            .setNeutralButton("OK", cp)
                                            .show();
                                }

                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


                }
            }

        }

        /**
         * Consumption results get no handling here.
         */
        @Override
        public void onConsumeFinished(String token, int responseCode) {

        }
    }

    /**
     * Each dialog task assigns it in onPreExecute and dismisses it in onPostExecute.
     */
    private ProgressDialog progressDialog;

    // ユーザーが利用規約ボタンをクリックした時の動作を設定
    private void showTermsDialog(){

        // onPreExecute shows a spinner on the UI thread, doInBackground downloads the text, and
        // onPostExecute replaces the spinner with the text or an error dialog.
        new AsyncTask<String, Integer, String>() {

            @Override
            protected void onPreExecute() {

                try {

                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setTitle("読み込み中。");
                    progressDialog.setMessage("しばらくお待ち下さい…");
                    progressDialog.setIndeterminate(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.show();

                } catch (Exception e){
                    e.printStackTrace();
                }

            }

            @Override
            protected String doInBackground(String... strings) {

                String str = null;
                StringBuilder sb = new StringBuilder();
                try {
                    URL url = new URL("https://www.sample-shop.example/android/goshuin/terms.txt");
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();

                    // Only HTTP 200 reads the body; any other status leaves str null, which shows
                    // the "could not load" dialog.
                    if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream in = con.getInputStream();
                        InputStreamReader inReader = new InputStreamReader(in);
                        char[] buf = new char[1024];
                        int read;
                        // read returns -1 only at end of stream, so the loop appends chunks of up
                        // to 1024 chars; 2500 chars arrive as 1024, 1024 and 452.
                        while (0 <= (read = inReader.read(buf))) {
                            sb.append(buf, 0, read);
                        }
                        str = sb.toString();

                        // Replaces each "&appName" placeholder in the downloaded text with the
                        // app's name.
                        str = str.replace("&appName", "御朱印帳");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                return str;
            }

            @Override
            protected void onPostExecute(String result) {

                try {
                    // Dismissed before either result dialog so the spinner never stays on screen.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    if (result != null) {

                        // setCanceledOnTouchOutside(false) keeps a tap outside the dialog from
                        // closing it.
                        new AlertDialog.Builder(getActivity())
                                .setTitle("利用規約")
                                .setMessage(result)
                                .setNeutralButton("OK", null)
                                .show()
                                .setCanceledOnTouchOutside(false);

                    } else {
                        // Shown for a non-200 status or any exception during download, since both
                        // leave result null.
                        new AlertDialog.Builder(getActivity())
                                .setTitle("お知らせ")
                                .setMessage("読み込みできませんでした。再度お試しください。")
                                .setNeutralButton("OK", null)
                                .show()
                                .setCanceledOnTouchOutside(false);
                    }

                }catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // ユーザーが個人情報保護の方針ボタンをクリックした時の動作を設定
    private void showPrivacyDialog(){

        // Same spinner, download and dialog flow as showTermsDialog, except that no placeholder is
        // replaced.
        new AsyncTask<String, Integer, String>() {

            @Override
            protected void onPreExecute() {

                try {

                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setTitle("読み込み中。");
                    progressDialog.setMessage("しばらくお待ち下さい…");
                    progressDialog.setIndeterminate(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.show();

                } catch (Exception e){
                    e.printStackTrace();
                }

            }

            @Override
            protected String doInBackground(String... strings) {

                String str = null;
                StringBuilder sb = new StringBuilder();
                try {
                    URL url = new URL("https://www.sample-shop.example/privacy.txt");
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();

                    // As with the terms, only HTTP 200 produces text; otherwise the error dialog
                    // appears.
                    if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream in = con.getInputStream();
                        InputStreamReader inReader = new InputStreamReader(in);
                        char[] buf = new char[1024];
                        int read;
                        while (0 <= (read = inReader.read(buf))) {
                            sb.append(buf, 0, read);
                        }
                        str = sb.toString();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                return str;
            }

            @Override
            protected void onPostExecute(String result) {

                try {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    // A null result means the download failed, so the "could not load" notice is
                    // shown instead.
                    if (result != null) {

                        new AlertDialog.Builder(getActivity())
                                .setTitle("個人情報保護に関する方針")
                                .setMessage(result)
                                .setNeutralButton("OK", null)
                                .show()
                                .setCanceledOnTouchOutside(false);

                    } else {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("お知らせ")
                                .setMessage("読み込みできませんでした。再度お試しください。")
                                .setNeutralButton("OK", null)
                                .show()
                                .setCanceledOnTouchOutside(false);
                    }

                }catch (Exception e){
                    e.printStackTrace();
                }

            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
