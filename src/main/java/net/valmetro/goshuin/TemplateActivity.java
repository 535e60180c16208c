package net.valmetro.goshuin;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdSize;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * FragmentActivityのテンプレート
 * Hosts the screens in R.id.fragment: tabs to the top-level screens, the banner size, link logging
 * and the premium flag. Fragments start activities through getActivity(), so their results are
 * handed on to the fragment shown.
 */
public class TemplateActivity extends FragmentActivity {
    /**
     * "0" = not premium. Set to "1" after a purchase (JoinPremiumFragment, SuperPremiumFragment),
     * and for Pro members.
     */
    public String isPremium = "0";

    /**
     * The position in this array is the tab id ("0" to "3") that onTabChanged maps to a screen.
     */
    private static final String[] TAB_NAMES = {"トップ", "閲覧履歴", "新着", "ランキング"};

    private ViewGroup tabContainer;
    private TabHost.OnTabChangeListener tabChangeListener;

    /**
     * Opens the screen of the chosen tab; the tab id is its index in TAB_NAMES.
     */
    TabHost.OnTabChangeListener onTabChangedListener = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String tabId) {
            Fragment fragment;
            if (tabId.equals("1")) {
                fragment = new HistoryFragment();
            } else if (tabId.equals("2")) {
                fragment = new NewArrivalFragment();
            } else if (tabId.equals("3")) {
                fragment = new RankingTopFragment();
            } else {
                // "0" and any id not matched above open the top screen.
                fragment = new TopFragment();
            }
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
            // Every tab tap pushes a back stack entry, so back walks through the earlier tabs.
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    };

    /**
     * タブセットアップ: the tabs go into the container; the listener opens the chosen screen.
     */
    void setup(int containerId, TabHost.OnTabChangeListener listener) {
        // Must run before createTabs(), which adds buttons to this container and calls this
        // listener.
        tabContainer = (ViewGroup) findViewById(containerId);
        tabChangeListener = listener;
    }

    /**
     * タブ作成: one button per top-level screen, side by side.
     */
    void createTabs() {
        for (int i = 0; i < TAB_NAMES.length; i++) {
            final String tabId = Integer.toString(i);
            Button button = new Button(this);
            button.setText(TAB_NAMES[i]);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tabChangeListener.onTabChanged(tabId);
                }
            });
            // Width 0 with weight 1 gives every tab an equal share, e.g. a quarter each for four
            // tabs.
            tabContainer.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
    }

    /**
     * Adaptive banner as wide as the screen, in dp.
     */
    AdSize getAdSize() {
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        // Pixels divided by density give dp, e.g. 1080px / 2.625 = 411dp.
        int adWidth = (int) (outMetrics.widthPixels / outMetrics.density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Logs the tap on a link of the apps page.
     */
    void buttonLinkClick(String id) {
        //Firebase EventLogging
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "apps");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pro members (isSuperPremium "1", fetched at start or at login) are premium too.
        GoshuinApplication application = (GoshuinApplication) getApplication();
        // This only raises the flag; logout is what sets it back to "0".
        if (application.isSuperPremium.equals("1")) {
            isPremium = "1";
        }
        // The stored email and password were refused at start (getUserData): told once.
        if (application.showLoginFailDialog) {
            // Cleared before the dialog is shown, so it appears only once.
            application.showLoginFailDialog = false;
            new AlertDialog.Builder(this).setTitle("ログイン")
                    .setMessage("ログインできませんでした。メールアドレスとパスワードをご確認ください。")
                    .setNeutralButton("OK", null)
                    .show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the fragment currently shown in R.id.fragment receives the result.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
