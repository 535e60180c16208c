// Stand-in for Google Mobile Ads' AdListener: told that the ad failed to load.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {
    }
}
