// Stand-in for the Google Play billing helper. There is no store here, so every purchase flow is
// answered unpaid on the main thread. The purchase listener is kept, as with a store whose result
// comes back later: only a caller's own handleActivityResult with purchase data (RESULT_OK,
// RESPONSE_CODE 0, INAPP_PURCHASE_DATA, INAPP_DATA_SIGNATURE) reports a paid purchase.
package com.cytalor.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class IabHelper {
    public static final int RESPONSE_UNPAID = 1;
    public static final int RESPONSE_BAD_DATA = 2;

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    private int requestCode = -1;
    private OnIabPurchaseFinishedListener listener;

    public void launchPurchaseFlow(Activity activity, String sku, final int requestCode,
                                   OnIabPurchaseFinishedListener listener) {
        this.requestCode = requestCode;
        this.listener = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handleActivityResult(requestCode, Activity.RESULT_CANCELED, null);
            }
        });
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode || listener == null) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK || data == null || data.getIntExtra("RESPONSE_CODE", 0) != 0) {
            listener.onIabPurchaseFinished(new IabResult(RESPONSE_UNPAID, "Purchase not paid"), null);
            return true;
        }
        try {
            Purchase purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"),
                    data.getStringExtra("INAPP_DATA_SIGNATURE"));
            listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
        } catch (Exception e) {
            listener.onIabPurchaseFinished(new IabResult(RESPONSE_BAD_DATA, "Bad purchase data"), null);
        }
        return true;
    }
}
