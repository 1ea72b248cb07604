package jp.zalroto.kawamura.imemsheet.global;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The application: it holds the one analytics Tracker that every screen shares.
 */
public class MyApplication extends Application {
    private static final String TRACKING_ID = "YOUR_ANALYTICS_TRACKING_ID";

    private Tracker tracker;

    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
        }
        return tracker;
    }
}
