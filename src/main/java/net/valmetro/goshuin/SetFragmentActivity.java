/*
 * Hosts a single fragment whose class name arrives in the "fragment" intent extra, inside the
 * tabbed top_activity layout. onCreate builds the fragment by reflection unless the saved state is
 * non-empty. If the extra is missing or creation fails, it opens TopActivity and returns early.
 * Otherwise it loads a bundled app-list page into a WebView that opens links externally, and shows
 * a banner ad unless the user is super premium. onResume commits the pending fragment with the
 * string extras as its arguments. onPause clears the field, so the fragment is committed once per
 * creation; onBackPressed closes the activity from the first screen.
 */
package net.valmetro.goshuin;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.HashMap;

import net.myoji_yurai.util.string.StringUtil;

/**
 * FragmentActivityのテンプレート
 */
public class SetFragmentActivity extends TemplateActivity {
    /**
     * String pairs from the "extra" intent extra, copied into the fragment's arguments in
     * onResume.
     */
    HashMap<String, String> extraMap;

    /**
     * Set in onCreate, committed in the next onResume and cleared in onPause, so a later resume
     * does not add it again.
     */
    Fragment fragment;

    /** Called when the activity is first created.  */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.top_activity);

        //タブセットアップ
        setup(R.id.realtabcontent, onTabChangedListener);

        //タブ作成
        createTabs();

        // 空でない savedInstanceState がある場合はフラグメントを生成しない
        if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
        } else {
            //フラグメント指定があるか
            if (getIntent().getExtras() == null || getIntent().getExtras().getString("fragment") == null) {
                // The fallback opens TopActivity and returns before the WebView and ad setup; this
                // activity itself is not finished here.
                Intent intent = new Intent(this, TopActivity.class);
                startActivity(intent);

                return;
            } else {
                //クラス情報からフラグメントインスタンス取得
                try {
                    // Needs a fully qualified name such as
                    // "net.valmetro.goshuin.RankingTopFragment". newInstance needs a public no-arg
                    // constructor, and a class that is not a Fragment fails the cast; each failure
                    // is caught below.
                    Class c = Class.forName(getIntent().getExtras().getString("fragment"));
                    if (c != null) {
                        fragment = (Fragment) c.newInstance();
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    Intent intent = new Intent(this, TopActivity.class);
                    startActivity(intent);

                    return;
                }

                if (getIntent().getExtras() != null && getIntent().getExtras().get("extra") != null) {
                    // The extra must be a serialized HashMap of strings; the cast is unchecked, so
                    // wrong value types only fail later when read.
                    extraMap = (HashMap<String, String>) getIntent().getExtras().get("extra");
                }

            }
        }

        WebView webView = (WebView)findViewById(R.id.appsWebView);
        // Loads a page bundled in the app's assets rather than from the network.
        webView.loadUrl("file:///android_asset/html/app/apps.html");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A null URL is consumed so the WebView does nothing.
                if (url == null) {
                    return true;
                }

                // Checks run in order and the first match logs one label through buttonLinkClick;
                // a URL matching none of them is still opened below.
                if (url.contains("myojiAndroid")) {
                    buttonLinkClick("TopMyojiAndroidIcon");
                } else if (url.contains("myojiPassed")) {
                    buttonLinkClick("TopMyojiPassedIcon");
                } else if (url.contains("myojiOmikuji")) {
                    buttonLinkClick("TopMyojiOmikujiIcon");
                } else if (url.contains("namaeOmikuji")) {
                    buttonLinkClick("TopNamaeOmikujiIcon");
                } else if (url.contains("myojiSeat")) {
                    buttonLinkClick("TopMyojiSeatIcon");
                } else if (url.contains("myojiChemistry")) {
                    buttonLinkClick("TopMyojiChemistryIcon");
                } else if (url.contains("myojiGoodLuck")) {
                    buttonLinkClick("TopMyojiGoodLuckIcon");
                } else if (url.contains("myojiFamilyTree")) {
                    buttonLinkClick("TopMyojiFamilyTreeIcon");
                }  else if (url.contains("petKeizu")) {
                    buttonLinkClick("TopPetKeizuIcon");
                }  else if (url.contains("namaeAndroid")) {
                    buttonLinkClick("TopNamaeAndroidIcon");
                }  else if (url.contains("namaeBabyNotebook")) {
                    buttonLinkClick("TopNamaeBabyNotebookIcon");
                } else if (url.contains("namaeGoodsPrice")) {
                    buttonLinkClick("TopNamaeGoodsPriceIcon");
                } else if (url.contains("namaeVaccination")) {
                    buttonLinkClick("TopNamaeVaccinationIcon");
                } else if (url.contains("namaeLabor")) {
                    buttonLinkClick("TopNamaeLaborIcon");
                } else if (url.contains("myojiYayoi")) {
                    buttonLinkClick("TopMyojiYayoiIcon");
                } else if (url.contains("namaeFamilyTree")) {
                    buttonLinkClick("TopNamaeFamilyTreeIcon");
                } else if (url.contains("kanjiName")) {
                    buttonLinkClick("TopKanjiNameIcon");
                }

                // Every non-null link opens outside the WebView in a new task, and returning true
                // stops the WebView from navigating itself.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);

                return true;
            }
        });

        //広告表示
        adView = (AdView)findViewById(R.id.adView);
        // A value of "0" means ads are shown; any other value hides the ad view.
        if (((GoshuinApplication) getApplication()).isSuperPremium.equals("0")) {
            if (adView != null) {
                AdRequest adRequest = new AdRequest.Builder().build();

                // The AdView from the layout is swapped for one built in code so that its unit id
                // and size can be set before loading. The new view keeps the same id but is
                // appended at the end of the parent's children.
                ViewGroup parent = (ViewGroup) adView.getParent();
                parent.removeView(adView);

                adView = new AdView(this);
                adView.setId(R.id.adView);
                adView.setAdUnitId("YOUR_AD_UNIT_ID");
                AdSize size = getAdSize();
                adView.setAdSize(size);

                parent.addView(adView);
                adView.loadAd(adRequest);
            }
        } else {
            if (adView != null) {
                findViewById(R.id.adView).setVisibility(View.GONE);
            }
        }

    }

    private AdView adView;
    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }

        super.onPause();
        // Clearing the reference here keeps onResume from committing the same fragment twice.
        fragment = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (adView != null) {
            adView.resume();
        }

        if (fragment != null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());

            // Each extra becomes a string argument, and setArguments runs before commit, while the
            // fragment is not yet added.
            if (extraMap != null && extraMap.size() > 0) {
                Bundle bundle = new Bundle();
                for (String key : extraMap.keySet()) {
                    bundle.putString(key, extraMap.get(key));

                    if (key.equals("tabIndex")) {
                        String str = extraMap.get(key);
                        StringUtil.isNumber(str);
                    }
                }

                fragment.setArguments(bundle);
            }
            // Each commit adds a back stack entry, which the back-key check below counts.
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }

    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }

        super.onDestroy();
    }

    /**
     * バックキーを押した際にスタックではなく終了するようにする
     */
    @Override
    public void onBackPressed() {
        try {
            // If the fragment reference is null (after a pause, or restored state), the back
            // stack depth decides whether the first screen is showing.
            if (fragment == null ? getSupportFragmentManager().getBackStackEntryCount() <= 1 : fragment.isVisible()) {
                // From the first screen, back closes the activity instead of popping the only
                // entry and leaving the container empty.
                finish();
                return;
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {
            // Any exception is logged and the back press is otherwise dropped.
            e.printStackTrace();
        }
    }

}
