// Stand-in for the Google Mobile Ads (AdMob) SDK class AdSize. The SDK is not served by any
// registry, so this keeps only the members this app calls: the three banner sizes it picks from.
package com.google.android.gms.ads;

public final class AdSize {

    /** 320x50 dp. */
    public static final AdSize BANNER = new AdSize(320, 50);
    /** 320x100 dp. */
    public static final AdSize LARGE_BANNER = new AdSize(320, 100);
    /** 728x90 dp. */
    public static final AdSize LEADERBOARD = new AdSize(728, 90);

    final int widthDp;
    final int heightDp;

    private AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }
}
