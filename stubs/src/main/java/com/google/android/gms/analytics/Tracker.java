// Stand-in for the Google Analytics SDK class Tracker. The SDK is not served by any registry, so
// this keeps only the members this app calls. It sends nothing anywhere.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    Tracker() {
    }

    public void setScreenName(String screenName) {
        // Nothing is tracked.
    }

    public void send(Map<String, String> params) {
        // Nothing is sent.
    }
}
