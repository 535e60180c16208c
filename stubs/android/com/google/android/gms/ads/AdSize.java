// Stand-in for Google Mobile Ads' AdSize: a banner size (no ad is ever shown in it).
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }
}
