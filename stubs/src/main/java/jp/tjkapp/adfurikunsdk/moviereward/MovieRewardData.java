// Stand-in for the Adfurikun SDK class MovieRewardData. The SDK is not served by any registry, so
// this keeps only the members this app reads. No instance is ever handed out, as no ad is played.
package jp.tjkapp.adfurikunsdk.moviereward;

public class MovieRewardData {

    public String adnetworkKey;
    public String adnetworkName;
}
