/*
 * Screen shown when an add-on is needed. The user can buy the unlimited-file item through
 * InAppPurchaseManager or watch a reward video from the ad SDK. The reward button stays disabled
 * until the SDK reports an ad is prepared. Each fully played video increments the count in
 * GlobalObjects and refreshes the message. Lifecycle events are forwarded to the SDK, the billing
 * binding made in onCreate is released in onDestroy, and purchase results return through
 * onActivityResult under BUY_CODE.
 */
package jp.zalroto.kawamura.imemsheet.global;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.zalroto.kawamura.imemsheet.R;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieReward;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieRewardListener;
import jp.tjkapp.adfurikunsdk.moviereward.MovieRewardData;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardActivity extends AppCompatActivity {

    private AdfurikunMovieReward mReward;
    private static final String ADFURIKUN_ID = "YOUR_ADFURIKUN_APP_ID";

    InAppPurchaseManager appPurchaseManager;
    TextView message;

    Button rewardButton;

    //
    //　広告のコールバック
    //
    private final static int BUY_CODE = 100;

    /**
     * Only onPrepareSuccess enables the button and only onFinishedPlaying grants a reward;
     * interrupted or closed playback only logs.
     */
    private AdfurikunMovieRewardListener mListener = new AdfurikunMovieRewardListener() {
        @Override
        public void onPrepareSuccess() {
            rewardButton.setEnabled(true);
            rewardButton.setText(getString(R.string.watchReward));
            Log.d("RewardHelper", "動画リワード広告の準備が完了しました。");
        }

        @Override
        public void onStartPlaying(MovieRewardData data) {
            Log.d("RewardHelper", "動画リワード広告の再生を開始しました。(" + data.adnetworkKey + ":" + data.adnetworkName + ")");
        }

        @Override
        public void onFinishedPlaying(MovieRewardData data) {
            Log.d("RewardHelper", "■■■■動画リワード広告の再生が完了しました(" + data.adnetworkKey + ":" + data.adnetworkName + ")");
            // Credit is given only for a completed play, not when playback fails or the ad is
            // closed.
            GlobalObjects.increaseReward();
            updateMessage();
        }

        @Override
        public void onFailedPlaying(MovieRewardData data) {
            Log.d("RewardHelper", "動画リワード広告の再生が中断しました。(" + data.adnetworkKey + ":" + data.adnetworkName + ")");
        }

        @Override
        public void onAdClose(MovieRewardData data) {
            Log.d("RewardHelper", "動画リワード広告を閉じました。(" + data.adnetworkKey + ":" + data.adnetworkName + ")");
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding here is asynchronous, so a buy tap right after launch can hit the not-connected
        // toast. The price load on connect changes no labels, because this host is not a
        // GlobalPreferenceActivity.
        appPurchaseManager = new InAppPurchaseManager(this);
        setContentView(R.layout.reward_view);

        setTitle(getString(R.string.needAddon)); // Activity title を設定
        // 動画リワードの準備
        mReward = new AdfurikunMovieReward(ADFURIKUN_ID, this);
        mReward.setAdfurikunMovieRewardListener(mListener);
        //
        // Buy addon
        //
        final Button b1 = (Button) findViewById(R.id.buyAddon);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // BUY_CODE is the request code that onActivityResult matches.
                appPurchaseManager.buyAction(InAppPurchaseManager.ITEMID_UNLIMIT_FILE_NUMBER, BUY_CODE);
            }
        });

        rewardButton = (Button) findViewById(R.id.reward);
        // Stays disabled until the SDK reports readiness through onPrepareSuccess.
        rewardButton.setEnabled(false);
        rewardButton.setText(getString(R.string.waitReward));
        rewardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMovieReward();
            }
        });
        message = (TextView)findViewById(R.id.message);
        updateMessage();
    }

    /**
     * For example, a count of 2 is formatted into the rewardMessage resource's placeholder and
     * shown on white. At zero or below, both the text and the background are cleared.
     */
    private void updateMessage(){
        int count = GlobalObjects.getRewardCount();
        if(count > 0) {
            String m = getString(R.string.rewardMessage);
            m = String.format(m, count);
            message.setText(m);
            message.setBackgroundColor(Color.WHITE);
        } else{
            message.setText("");
            message.setBackground(null);
        }
    }
    // Lifecycle
    @Override
    protected void onStart() {
        // The SDK is notified after the framework callback on start and resume, and before it on
        // pause, stop and destroy.
        super.onStart();
        if (mReward != null) {
            mReward.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mReward != null) {
            mReward.onResume();
        }

    }

    @Override
    protected void onPause() {
        if (mReward != null) {
            mReward.onPause();
        }

        super.onPause();
    }

    @Override
    protected void onStop() {
        if (mReward != null) {
            mReward.onStop();
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (mReward != null) {
            mReward.onDestroy();
        }
        super.onDestroy();
        // Releases the billing service binding made by InAppPurchaseManager's constructor.
        appPurchaseManager.unbindService();
    }

    /**
     * Playback starts only when the SDK reports a prepared ad; otherwise the tap only logs.
     */
    private void showMovieReward() {
        // 動画リワード準備完了チェック
        if (mReward.isPrepared()) {
            mReward.play();
        } else {
            Log.d("RewardHelper", "動画リワード広告の準備中です。");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only BUY_CODE results with RESULT_OK are handled. A missing RESPONSE_CODE extra defaults
        // to 0 and is treated as success.
        if (requestCode == BUY_CODE) {
            if (resultCode == RESULT_OK) {
                int response = data.getIntExtra("RESPONSE_CODE", 0);
                if (response == 0) {
                    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                    try {
                        JSONObject jsonObject = new JSONObject(purchaseData);
                        String productId = jsonObject.getString("productId");
                        // Only the unlimited-file item is granted here; other product IDs are
                        // accepted without any action.
                        if (productId.equals(InAppPurchaseManager.ITEMID_UNLIMIT_FILE_NUMBER)) {
                            Log.d("hoge", "buy");
                            GlobalObjects.setUnlimit(true);
                            GlobalObjects.infoMessage(getString(R.string.purchaseSuccess1), this);
                        }
                    } catch(JSONException e) {
                        // Purchase JSON that is malformed or lacks productId lands here and shows
                        // the purchase-failed message.
                        GlobalObjects.errorMessage(getString(R.string.purchaseFailed), this);
                        Log.d("GlobalPreference", "購入失敗");
                        e.printStackTrace();
                    } catch (Exception e){
                        // Any other exception during parsing or granting shows the same message.
                        GlobalObjects.errorMessage(getString(R.string.purchaseFailed), this);
                        Log.d("GlobalPreference", "購入失敗");
                        e.printStackTrace();
                    }
                }
            }
        }
    }

}
