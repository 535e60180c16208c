package net.valmetro.goshuin;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * トップ画面: TopFragment in R.id.fragment, with the tabs and the apps page. The banner in
 * R.id.adView is loaded (or hidden for Pro members) by TopFragment's onResume and onPause.
 */
public class TopActivity extends TemplateActivity {
    /**
     * Part of an app link's URL and the id its tap is logged under; the first match wins.
     */
    private static final String[][] APP_LINKS = {
            {"myojiAndroid", "TopMyojiAndroidIcon"}, {"myojiPassed", "TopMyojiPassedIcon"},
            {"myojiOmikuji", "TopMyojiOmikujiIcon"}, {"namaeOmikuji", "TopNamaeOmikujiIcon"},
            {"myojiSeat", "TopMyojiSeatIcon"}, {"myojiChemistry", "TopMyojiChemistryIcon"},
            {"myojiGoodLuck", "TopMyojiGoodLuckIcon"}, {"myojiFamilyTree", "TopMyojiFamilyTreeIcon"},
            {"petKeizu", "TopPetKeizuIcon"}, {"namaeAndroid", "TopNamaeAndroidIcon"},
            {"namaeBabyNotebook", "TopNamaeBabyNotebookIcon"}, {"namaeGoodsPrice", "TopNamaeGoodsPriceIcon"},
            {"namaeVaccination", "TopNamaeVaccinationIcon"}, {"namaeLabor", "TopNamaeLaborIcon"},
            {"myojiYayoi", "TopMyojiYayoiIcon"}, {"namaeFamilyTree", "TopNamaeFamilyTreeIcon"},
            {"kanjiName", "TopKanjiNameIcon"}};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.top_activity);

        //タブセットアップ
        setup(R.id.realtabcontent, onTabChangedListener);

        //タブ作成
        createTabs();

        // A restored activity gets its fragments back from the saved state.
        if (savedInstanceState == null) {
            TopFragment fragment = new TopFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment, fragment, fragment.getClass().getSimpleName())
                    .commit();
        }

        WebView webView = (WebView) findViewById(R.id.appsWebView);
        webView.loadUrl("file:///android_asset/html/app/apps.html");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A null URL is consumed and nothing is opened.
                if (url == null) {
                    return true;
                }
                for (String[] link : APP_LINKS) {
                    if (url.contains(link[0])) {
                        buttonLinkClick(link[1]);
                        break;
                    }
                }

                // Every link is opened outside the app, matched or not. Returning true keeps the
                // apps page in the WebView.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // NEW_TASK with MULTIPLE_TASK opens the target as its own task, apart from this
                // app's screens.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);

                return true;
            }
        });
    }
}
