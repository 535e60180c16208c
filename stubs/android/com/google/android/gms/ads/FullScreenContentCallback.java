// Stand-in for Google Mobile Ads' FullScreenContentCallback (never called: no interstitial loads).
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }
}
