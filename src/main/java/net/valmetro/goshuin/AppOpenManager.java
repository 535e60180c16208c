/*
 * Counts the app's started activities through lifecycle callbacks and acts only when the count
 * rises from zero, when the app comes to the foreground. At that moment it either shows the ad
 * held from an earlier load on the starting activity or begins a load whose result waits for the
 * next foreground. isLoadingAd keeps a second load from starting while one is still running.
 */
package net.valmetro.goshuin;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

/**
 * アプリ起動時広告: when the app comes to the foreground, shows the app-open ad loaded earlier, or
 * starts loading one. Pro members (isSuperPremium "1") get none.
 */
public class AppOpenManager implements Application.ActivityLifecycleCallbacks {
    /**
     * Supplies both the context for loading and the isSuperPremium flag read on each foreground
     * start.
     */
    private final GoshuinApplication application;
    private AppOpenAd appOpenAd;
    private boolean isLoadingAd = false;
    /** Activities of the app between onStart and onStop; 0 means the app is in the background. */
    private int startedActivities = 0;

    public AppOpenManager(GoshuinApplication application) {
        this.application = application;
        // Registering here means constructing the manager is enough for it to start counting.
        application.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The increment happens even on the early return, keeping the count balanced with
        // onActivityStopped. Moving from activity A to B starts B (1→2) before A stops, so only a
        // real return from the background (0→1) gets past this line.
        if (startedActivities++ != 0 || !application.isSuperPremium.equals("0")) {
            return;
        }
        if (appOpenAd != null) {
            // An ad is shown once.
            AppOpenAd ad = appOpenAd;
            appOpenAd = null;
            ad.show(activity);
        } else if (!isLoadingAd) {
            isLoadingAd = true;
            // A load begun here is not shown now; onAdLoaded only stores the ad for the next
            // foreground start.
            AppOpenAd.load(application, "ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build(),
                    new AppOpenAd.AppOpenAdLoadCallback() {
                        @Override
                        public void onAdLoaded(AppOpenAd ad) {
                            appOpenAd = ad;
                            // The flag is cleared in both callbacks, so a failed load still allows
                            // a later foreground to try again.
                            isLoadingAd = false;
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            isLoadingAd = false;
                        }
                    });
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
