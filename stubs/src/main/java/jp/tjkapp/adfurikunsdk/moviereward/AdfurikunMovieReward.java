// Stand-in for the Adfurikun SDK class AdfurikunMovieReward. The SDK is not served by any
// registry, so this keeps only the members this app calls. It never has a movie ad: isPrepared()
// is always false, play() does nothing and the listener is never called, so no reward is earned.
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;

public class AdfurikunMovieReward {

    public AdfurikunMovieReward(String appId, Activity activity) {
    }

    public void setAdfurikunMovieRewardListener(AdfurikunMovieRewardListener listener) {
        // Never called back: no ad is ever prepared or played.
    }

    public boolean isPrepared() {
        return false;
    }

    public void play() {
        // There is no ad to play.
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }
}
