// Stand-in for the Google Mobile Ads (AdMob) SDK view AdView. The SDK is not served by any
// registry, so this keeps only the members this app calls. It never shows an ad: it is an empty
// placeholder with a plain background that takes the size of its AdSize, so the ad's place still
// shows in the layout.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private static final int PLACEHOLDER_COLOR = 0xFFDDDDDD;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(PLACEHOLDER_COLOR);
    }

    public void setAdUnitId(String adUnitId) {
        // No ads are ever fetched, so the unit id is not needed.
    }

    public void setAdSize(AdSize adSize) {
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth(Math.round(adSize.widthDp * density));
        setMinimumHeight(Math.round(adSize.heightDp * density));
        requestLayout();
    }

    public void loadAd(AdRequest request) {
        // There is never an ad to load; the view stays an empty placeholder.
    }
}
