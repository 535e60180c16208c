/*
 * Sets up process-wide state when the app starts and fills it in from background network requests.
 * onCreate starts getUserData only if an email is stored, initializes Mobile Ads, creates the
 * AppOpenManager and starts getSettings. getUserData fetches the account's premium flag and user
 * id with the stored credentials, and getSettings fetches remote display flags. Results land in
 * public fields that other code reads; until each request finishes, those fields keep their
 * declared defaults.
 */
package net.valmetro.goshuin;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GoshuinApplication extends MultiDexApplication {

    static final String SKU_PREMIUM_AD_MONTH = "25204";
    static final String SKU_PREMIUM_AD_YEAR = "25205";
    static final String SKU_PREMIUM_AD_3YEAR = "25206";
    /**
     * Static, so the instance created in onCreate is kept for the whole process.
     */
    private static AppOpenManager appOpenManager;

    //SPパラメータ や 画面遷移でのパラメータに使う文字列たち
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";

    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Stays "0" until getUserData stores the server's isSuperPremium string.
     */
    public String isSuperPremium = "0";
    /**
     * Stays 0 until getUserData parses the server's userId.
     */
    public int loginUserId = 0;
    public boolean showAppsWebView = false;

    public boolean showCollapsibleBanner = false;
    /**
     * Default cap, used unless the settings JSON supplies maxCollapsibleBanner.
     */
    public int maxCollapsibleBanner = 10000;
    public int collapsibleBannerCount = 0;

    /**
     * Set only when the server answers with the literal "fail".
     */
    public boolean showLoginFailDialog = false;


    @Override
    public void onCreate() {
        super.onCreate();

        SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
        String rec_email = pref.getString(getText(R.string.email).toString(), "");

        // Only the email is checked here; an empty stored hashed password is still sent as an
        // empty value.
        if (rec_email.length() != 0) {
            this.getUserData();
        }

        // The completion callback is empty, so nothing waits on ad initialization.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        appOpenManager = new AppOpenManager(this);

        //バナー広告のon/off
        getSettings();
    }

    /**
     * Runs the request on AsyncTask's thread pool instead of its default serial executor, so it
     * does not queue behind other tasks. A JSON body sets isSuperPremium and loginUserId, "fail"
     * sets showLoginFailDialog, and an empty body changes nothing.
     */
    public void getUserData () {
        try {
            AsyncTask<Void, Void, Void> getDataTask = new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        SharedPreferences pref = GoshuinApplication.this.getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
                        String urlStr = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/mapp/isAdPremiumJSON.htm?";
                        List<NameValuePair> params = new ArrayList<NameValuePair>();
                        params.add(new BasicNameValuePair("email", pref.getString(getText(R.string.email).toString(),"")));
                        params.add(new BasicNameValuePair("hashedPassword", pref.getString(getText(R.string.hashedPassword).toString(),"")));
                        params.add(new BasicNameValuePair("jbKind", "0"));

                        String query = URLEncodedUtils.format(params, "UTF-8");
                        urlStr = urlStr + query;
                        String response = null;

                        // URLオブジェクトの生成
                        URL url = new URL(urlStr);

                        // URLへの接続と接続設定
                        final HttpURLConnection con = (HttpURLConnection) url.openConnection();
                        con.setRequestProperty("ClientName", "myojiAndroid");

                        // レスポンスを受け取る
                        final InputStream is = con.getInputStream();
                        final InputStreamReader isr = new InputStreamReader(is);
                        final StringBuilder sb = new StringBuilder();
                        final char[] b = new char[1024];
                        int line;
                        while (0 <= (line = isr.read(b))) {
                            sb.append(b, 0, line);
                        }
                        response = sb.toString();

                        if (response != null && response.length() != 0 && !response.equals("fail")) {
                            JSONObject json = new JSONObject(response);
                            isSuperPremium = json.getString("isSuperPremium");
                            // userId arrives as a string; if it is not a number, the exception is
                            // caught below after isSuperPremium has already been stored.
                            loginUserId = Integer.parseInt(json.getString("userId"));
                        } else if (response != null && response.length() != 0 && response.equals("fail")) {
                            //認証失敗
                            showLoginFailDialog = true;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPreExecute() {
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                }
            };
            //Asyncを並列実行する
            getDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Fetches a fixed settings JSON on a plain thread, without the ClientName header. Each key is
     * optional, and a missing key keeps its field's default. A value of the wrong type throws,
     * which skips every key after it in the order shown.
     */
    private void getSettings() {
        try {

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String response = null;
                        //システム設定取得api
                        String urlStr   = GoshuinApplication.this.getText(R.string.https).toString() + "www.settings-host.example/android/goshuin/settings.json";
                        // URLオブジェクトの生成
                        URL url = new URL(urlStr);
                        // URLへの接続と接続設定
                        final HttpURLConnection con = (HttpURLConnection) url.openConnection();

                        final InputStream is = con.getInputStream();
                        final InputStreamReader isr = new InputStreamReader(is);
                        final StringBuilder sb = new StringBuilder();
                        final char[] b = new char[1024];
                        int line;
                        while (0 <= (line = isr.read(b))) {
                            sb.append(b, 0, line);
                        }
                        response = sb.toString();

                        if (response != null) {
                            JSONObject json = new JSONObject(response);
                            // The keys are read in the order showAppsWebView,
                            // showCollapsibleBanner, maxCollapsibleBanner.
                            if (json.has("showAppsWebView")) {
                                showAppsWebView = json.getBoolean("showAppsWebView");
                            }
                            if (json.has("showCollapsibleBanner")) {
                                showCollapsibleBanner = json.getBoolean("showCollapsibleBanner");
                            }
                            if (json.has("maxCollapsibleBanner")) {
                                maxCollapsibleBanner = json.getInt("maxCollapsibleBanner");
                            }
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            thread.start();  //スレッド開始

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
