// Stand-in for the Google Mobile Ads (AdMob) SDK class AdRequest. The SDK is not served by any
// registry, so this keeps only the members this app calls. A request carries nothing and is never
// sent anywhere.
package com.google.android.gms.ads;

public final class AdRequest {

    AdRequest() {
    }

    public static final class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
