// Stand-in for the Adfurikun SDK banner view AdfurikunLayout. The SDK is not served by any
// registry, so this keeps only the members this app calls. It never shows an ad: it is an empty
// placeholder with a plain background that keeps the banner's place in the layout.
package jp.tjkapp.adfurikunsdk;

import android.content.Context;
import android.widget.FrameLayout;

public class AdfurikunLayout extends FrameLayout {

    private static final int PLACEHOLDER_COLOR = 0xFFDDDDDD;
    private static final int MIN_WIDTH_DP = 320;

    public AdfurikunLayout(Context context) {
        super(context);
        setBackgroundColor(PLACEHOLDER_COLOR);
        // The app gives the height and wraps the width, so give the empty view a banner width.
        float density = context.getResources().getDisplayMetrics().density;
        setMinimumWidth(Math.round(MIN_WIDTH_DP * density));
    }

    public void setAdfurikunAppKey(String appKey) {
        // No ads are ever fetched, so the key is not needed.
    }

    public void startRotateAd() {
        // There is no ad to rotate.
    }

    public void nextAd() {
        // There is no next ad.
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
