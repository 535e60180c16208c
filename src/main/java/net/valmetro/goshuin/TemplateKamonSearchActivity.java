package net.valmetro.goshuin;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.AdSize;

/**
 * 検索画面Activityのテンプレート
 * A plain Activity (its action bar comes from the theme) that gives its subclasses the banner size.
 */
public class TemplateKamonSearchActivity extends Activity {

    /**
     * Adaptive banner as wide as the screen, in dp.
     */
    AdSize getAdSize() {
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        // Pixels divided by density give dp, e.g. 1440px / 4.0 = 360dp.
        int adWidth = (int) (outMetrics.widthPixels / outMetrics.density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }
}
