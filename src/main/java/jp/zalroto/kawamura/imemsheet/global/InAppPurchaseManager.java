/*
 * Wraps the Play in-app billing service (API version 3) for three one-time items. The constructor
 * binds to the service, and once it connects, prices are fetched into a GlobalPreferenceActivity
 * host. buyAction starts the purchase flow unless GlobalObjects already marks the item owned.
 * restore re-reads owned items on a background thread, sets the GlobalObjects flags, and posts a
 * result message through a Handler. billingService is null until binding completes and again after
 * a disconnect, and the owning Activity must call unbindService when it is done.
 */
package jp.zalroto.kawamura.imemsheet.global;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import jp.zalroto.kawamura.imemsheet.R;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchaseManager {
    //追加アイテムID
    public final static String ITEMID_UNLIMIT_FILE_NUMBER = "unlimit_file_number";
    /**
     * These strings are sent as SKUs and are compared exactly against the productId values that
     * the service returns, so each must match the store's product ID character for character.
     */
    public final static String ITEMID_REMOVE_AD = "remove_ad";
    public final static String ITEMID_UNLIMIT_PDF_NUMBER = "unlimit_pdf_number";

    Activity activity;
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; buyAction and
     * restore test it before use, loadPrice does not.
     */
    IInAppBillingService billingService;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The field is assigned before loadPrice so that the price query has a live interface
            // to call.
            billingService = IInAppBillingService.Stub.asInterface(service);
            loadPrice();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }
    };

    public InAppPurchaseManager(Activity activity){
        this.activity = activity;

        // The explicit package aims the bind intent at the Play Store app. Binding is
        // asynchronous, so billingService is still null when the constructor returns.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        activity.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Acts only when the host is a GlobalPreferenceActivity. If GlobalObjects records the item as
     * owned, the localized "purchased" text is shown instead of the given price.
     */
    private void updateRemoveAd(String price){
        if(activity instanceof GlobalPreferenceActivity){
            GlobalPreferenceActivity prefernce = (GlobalPreferenceActivity)activity;
            if(GlobalObjects.isRemoveAD()){
                String purchased = activity.getString(R.string.purchased);
                prefernce.setRemoveAd(purchased);
            } else {
                prefernce.setRemoveAd(price);
            }
        }
    }
    /**
     * Same pattern as updateRemoveAd, for the unlimited-file item.
     */
    private void updateUnlimitFile(String price){
        if(activity instanceof GlobalPreferenceActivity){
            GlobalPreferenceActivity prefernce = (GlobalPreferenceActivity)activity;
            if(GlobalObjects.isUnlimited()){
                String purchased = activity.getString(R.string.purchased);
                prefernce.setUnlimitFile(purchased);
            } else {
                prefernce.setUnlimitFile(price);
            }
        }
    }
    /**
     * Same pattern again, for the unlimited-PDF item.
     */
    private void updateUnlimitPdf(String price){
        if(activity instanceof GlobalPreferenceActivity){
            GlobalPreferenceActivity prefernce = (GlobalPreferenceActivity)activity;
            if(GlobalObjects.isUnlimitPDF()){
                String purchased = activity.getString(R.string.purchased);
                prefernce.setUnlimitPDF(purchased);
            } else {
                prefernce.setUnlimitPDF(price);
            }
        }
    }
    /**
     * Queries all three product IDs in one getSkuDetails call and routes each returned price to
     * its label updater by productId. A non-zero RESPONSE_CODE leaves every label unchanged, and
     * remote or JSON errors are only printed. Requires billingService to be set, which holds when
     * onServiceConnected calls it.
     */
    public void loadPrice(){
        try {
            ArrayList<String> skuList = new ArrayList<>();
            skuList.add(ITEMID_UNLIMIT_FILE_NUMBER);
            skuList.add(ITEMID_REMOVE_AD);
            skuList.add(ITEMID_UNLIMIT_PDF_NUMBER);
            Bundle querySkus = new Bundle();
            // ITEM_ID_LIST is the bundle key from which the billing service reads the SKUs to look
            // up.
            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

            Bundle bundle = billingService.getSkuDetails(3, activity.getPackageName(), "inapp", querySkus);

            int response = bundle.getInt("RESPONSE_CODE");
            GlobalPreferenceActivity activity;
            if(this.activity instanceof GlobalPreferenceActivity) {
                activity= (GlobalPreferenceActivity)this.activity;
            }
            if (response == 0) {
                ArrayList<String> responseList
                        = bundle.getStringArrayList("DETAILS_LIST");
                // Each entry is one JSON string. For example,
                // {"productId":"remove_ad","price":"$0.99"} calls updateRemoveAd("$0.99"), and IDs
                // outside the three constants match no branch.
                for (String thisResponse : responseList) {
                    JSONObject object = new JSONObject(thisResponse);
                    Log.d("", object.toString());
                    String itemId = object.getString("productId");
                    String price = object.getString("price");
                    Log.d("GlobalPreference", itemId + "," + price);

                    if(itemId.equals(ITEMID_REMOVE_AD)){
                        updateRemoveAd(price);
                    }
                    if(itemId.equals(ITEMID_UNLIMIT_FILE_NUMBER)){
                        updateUnlimitFile(price);
                    }
                    if(itemId.equals(ITEMID_UNLIMIT_PDF_NUMBER)){
                        updateUnlimitPdf(price);
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns early with no message when GlobalObjects already marks the requested item owned. On
     * response 0 the purchase screen is launched and its result arrives in the host's
     * onActivityResult under returnCode. Response 1 shows the user-cancel message, 7 falls back to
     * restore, and other codes show nothing. Any exception is reported as a purchase failure with
     * its message appended.
     */
    public void buyAction(String addon, int returnCode) {
        if (addon.equals(ITEMID_REMOVE_AD) && GlobalObjects
                .isRemoveAD()) {
            return;
        }
        if (addon.equals(ITEMID_UNLIMIT_FILE_NUMBER) && GlobalObjects
                .isUnlimited()) {
            return;
        }
        if (addon.equals(ITEMID_UNLIMIT_PDF_NUMBER) && GlobalObjects
                .isUnlimitPDF()) {
            return;
        }
        if (billingService != null) {
            try {
                // The final argument is the developer payload string that the service carries
                // along with the purchase.
                Bundle buyIntentBundle = billingService.getBuyIntent(3, activity.getPackageName(), addon, "inapp", "aaabbbccc");
                int response = buyIntentBundle.getInt("RESPONSE_CODE");
                if (response == 0) {
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

                    // An empty fill-in Intent and zero flags launch the pending intent unchanged,
                    // and returnCode becomes the requestCode seen in onActivityResult.
                    activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                            returnCode, new Intent(), 0, 0, 0);

                } else if(response == 1){
                    String m = activity.getResources().getString(R.string.usercancel);
                    GlobalObjects.infoMessage(m, activity);
                } else if(response == 7) {
                    restore();
                }
            } catch (RemoteException e) {
                String s = activity.getResources().getString(R.string.purchaseFailed);
                GlobalObjects.errorMessage(s + ":" + e.getMessage(), activity);
                e.printStackTrace();
            } catch (IntentSender.SendIntentException e) {
                String s = activity.getResources().getString(R.string.purchaseFailed);
                GlobalObjects.errorMessage(s + ":" + e.getMessage(), activity);
                e.printStackTrace();
            } catch(Exception e){
                String s = activity.getResources().getString(R.string.purchaseFailed);
                GlobalObjects.errorMessage(s + ":" + e.getMessage(), activity);
                e.printStackTrace();
            }
        } else {
            // Reached when the service is not yet bound or has disconnected.
            Toast.makeText(activity, R.string.cannotConnectGooglePlay, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Calls getPurchases off the caller's thread and reports back through handler, which restore
     * assigns before start. The posted runnables therefore show their dialogs on the thread that
     * called restore.
     */
    private class RestoreThread extends Thread {
        public Handler handler;

        @Override
        public void run() {
            try {
                Bundle bundle = billingService.getPurchases(3, activity.getPackageName(), "inapp", "aaabbb");
                int response = bundle.getInt("RESPONSE_CODE");
                if (response == 0) {
                    // The two lists are parallel: index i of the data list holds the JSON purchase
                    // record for the item ID at index i.
                    List<String> itemIdList = bundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    List<String> dataList = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                    for (int i=0; i < itemIdList.size(); i++) {
                        final String itemId = itemIdList.get(i);
                        String data = dataList.get(i);
                        // The parsed JSON only feeds logging; a malformed record is printed, and
                        // the item is still granted below.
                        try {
                            JSONObject object = new JSONObject(data);
                            if (object.has("orderId")) {
                                String order = object.getString("orderId");
                                Log.v("License", "itemId=" + itemId + ",orderId=" + order);
                            }
                            else{
                                Log.v("License", "itemId=" + itemId);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The flag is set before the label update, whose owned check chooses
                        // between the "purchased" text and the empty price passed here.
                        if(itemId.equals(ITEMID_REMOVE_AD)){
                            GlobalObjects.setRemoveAd(true);
                            updateRemoveAd("");
                        }
                        if(itemId.equals(ITEMID_UNLIMIT_FILE_NUMBER)){
                            GlobalObjects.setUnlimit(true);
                            updateUnlimitFile(activity.getString(R.string.purchased));
                        }
                        if(itemId.equals(ITEMID_UNLIMIT_PDF_NUMBER)){
                            GlobalObjects.setUnlimitPDF(true);
                            updateUnlimitPdf("");
                        }
                    }
                    // Reached whenever the service answers 0, so the success message appears even
                    // when the account owns none of the three items.
                    handler.post(new Runnable(){
                        @Override
                        public void run() {
                            String m = activity.getResources().getString(R.string.restoreDone);
                            GlobalObjects.infoMessage(m, activity);
                        }
                    });
                } else {
                    handler.post(new Runnable(){
                        @Override
                        public void run() {
                            String m = activity.getResources().getString(R.string.restoreFailed);
                            GlobalObjects.errorMessage(m, activity);
                        }
                    });
                }
            } catch (RemoteException e) {
                handler.post(new Runnable(){
                    @Override
                    public void run() {
                        String m = activity.getResources().getString(R.string.restoreFailed);
                        GlobalObjects.errorMessage(m, activity);
                    }
                });
                e.printStackTrace();
            }
        }

    }

    /**
     * The Handler is created on the caller's thread, so that thread needs a Looper; RestoreThread
     * posts its messages back to it.
     */
    public void restore(){
        if(billingService != null) {
            Handler h = new Handler();
            RestoreThread t = new RestoreThread();
            t.handler = h;
            t.start();
        } else {
            String m = activity.getResources().getString(R.string.cannotConnectGooglePlay);
            GlobalObjects.errorMessage(m,activity);
        }
    }

    /**
     * Releases the binding made in the constructor; RewardActivity calls it from onDestroy.
     */
    public void unbindService(){
        activity.unbindService(serviceConnection);
    }

}
