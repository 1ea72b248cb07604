// Stand-in for the Google Analytics SDK class GoogleAnalytics. The SDK is not served by any
// registry, so this keeps only the members this app calls. It records and sends nothing.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** Creates a tracker for a tracking id such as "UA-XXXX-Y". */
    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }

    public void reportActivityStart(Activity activity) {
        // Nothing is reported.
    }

    public void reportActivityStop(Activity activity) {
        // Nothing is reported.
    }
}
