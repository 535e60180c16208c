// Stand-in for Google Mobile Ads' LoadAdError: the failure every ad load here reports.
package com.google.android.gms.ads;

public class LoadAdError {
}
