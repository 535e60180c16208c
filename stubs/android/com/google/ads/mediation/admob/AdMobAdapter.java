// Stand-in for the AdMob mediation adapter class, used only as a key for extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
