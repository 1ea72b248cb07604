// Stand-in for the Adfurikun SDK interface AdfurikunMovieRewardListener. The SDK is not served by
// any registry, so this keeps only the callbacks this app implements. The stand-in
// AdfurikunMovieReward never calls any of them.
package jp.tjkapp.adfurikunsdk.moviereward;

public interface AdfurikunMovieRewardListener {

    void onPrepareSuccess();

    void onStartPlaying(MovieRewardData data);

    void onFinishedPlaying(MovieRewardData data);

    void onFailedPlaying(MovieRewardData data);

    void onAdClose(MovieRewardData data);
}
