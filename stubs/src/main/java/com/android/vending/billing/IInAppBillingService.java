// Stand-in for the Play in-app billing (v3) AIDL interface IInAppBillingService. It is not served
// by any registry, so this keeps only the methods this app calls. The local service that
// Stub.asInterface hands out answers "unpaid": nothing is ever owned, no product details are
// known, and a purchase cannot start (response 3, billing unavailable, with no PendingIntent).
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    abstract static class Stub extends Binder implements IInAppBillingService {

        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** Like AIDL: null for a null binder, otherwise a service that answers "unpaid". */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            return new Unpaid();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** The local service: nothing is owned and nothing can be bought. */
        private static final class Unpaid extends Stub {

            private static final int RESULT_OK = 0;
            private static final int RESULT_BILLING_UNAVAILABLE = 3;

            Unpaid() {
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type,
                    Bundle skusBundle) {
                Bundle bundle = new Bundle();
                bundle.putInt("RESPONSE_CODE", RESULT_OK);
                bundle.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
                return bundle;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku,
                    String type, String developerPayload) {
                Bundle bundle = new Bundle();
                bundle.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
                return bundle;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type,
                    String continuationToken) {
                Bundle bundle = new Bundle();
                bundle.putInt("RESPONSE_CODE", RESULT_OK);
                bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
                bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
                return bundle;
            }
        }
    }
}
