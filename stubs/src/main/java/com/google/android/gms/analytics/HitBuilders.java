// Stand-in for the Google Analytics SDK class HitBuilders. The SDK is not served by any registry,
// so this keeps only the members this app calls. The hits it builds are empty maps.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class ScreenViewBuilder {

        public ScreenViewBuilder() {
        }

        public Map<String, String> build() {
            return new HashMap<String, String>();
        }
    }
}
