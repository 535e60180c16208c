/*
 * Shows a splash layout for one second, then opens TopActivity and finishes so that back does not
 * return to the splash screen. During that time it starts the Mobile Ads SDK without waiting for
 * it to finish. It also registers test device ids for later ad requests.
 */
package net.valmetro.goshuin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Arrays;
import java.util.List;

/**
 * スプラッシュ画面
 */
public class SplashActivity extends Activity{

    /* スプラッシュの表示時間(ミリ秒) */
    private static final int SPLASH_DISPLAY_LENGTH = 1000;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //画面のタイトルは表示しない
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The platform requires requestWindowFeature before content is set, so the call order here
        // must stay.
        setContentView(R.layout.splash);

        // The listener is empty, so startup does not wait for ad initialization to complete.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // Registered before any ad request so that those devices receive test ads.
        List<String> testDeviceIds = Arrays.asList("YOUR_TEST_DEVICE_ID_1", "YOUR_TEST_DEVICE_ID_2");
        RequestConfiguration configuration =
                new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);

        // The handler binds to the main thread's looper, so run() executes there after 1000 ms.
        new Handler().postDelayed(new splashHandler(), SPLASH_DISPLAY_LENGTH);
    }

    /**
     * スプラッシュ画面用ハンドラー
     *
     */
    class splashHandler implements Runnable {
        public void run() {
            Intent mainIntent = new Intent(getApplication(), TopActivity.class);
            SplashActivity.this.startActivity(mainIntent);

            // Finishing removes the splash screen from the back stack.
            SplashActivity.this.finish();
        }
    }
}
