/*
 * Runs one store purchase and reports its outcome. Each constructor starts the purchase through
 * BillingUtils.pay with this object as listener, and billingResult receives the outcome. A success
 * is posted to the server with the order id before the BILLING_SUCCESS broadcast; a failure is
 * reported with GetPayTypeTask and broadcast as BILLING_FAIL. On either path the optional
 * OnPayFinishHandler is called last.
 */
package com.cytalor.platform.billing;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;

import com.cytalor.android.trivialdrivesample.util.IabResult;
import com.cytalor.android.trivialdrivesample.util.Purchase;
import com.cytalor.billing.BillingListener;
import com.cytalor.billing.BillingUtils;
import com.cytalor.platform.bean.BillingResult;
import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.http.GetPayTypeTask;
import com.cytalor.platform.http.PostPaymentTask;

public class GoogleWalletPay implements BillingListener {
    private Context context;
    private OnPayFinishHandler handler;
    private String productId;
    private String orderId;
    private Dialog dialog;

    /**
     * Leaves handler null. Since the purchase starts here, setOnPaySuccessHandler only takes
     * effect if it is called before billingResult runs.
     */
    public GoogleWalletPay(Context context, BillingUtils billingUtils, String productId, String orderId) {
        this.context = context;
        this.productId = productId;
        this.orderId = orderId;
        billingUtils.pay(productId, this);
    }

    public GoogleWalletPay(Context context, BillingUtils billingUtils, String productId,
                           String orderId, OnPayFinishHandler handler) {
        this.context = context;
        this.productId = productId;
        this.orderId = orderId;
        this.handler = handler;
        billingUtils.pay(productId, this);
    }


    /**
     * Replaces any handler given to the constructor.
     */
    public void setOnPaySuccessHandler(OnPayFinishHandler handler) {
        this.handler = handler;
    }

    @Override
    public void billingResult(Purchase info, IabResult result) {
        // Only product_id is set, so the broadcast result carries an empty description and
        // currency and the price "0".
        final BillingResult ret = new BillingResult();
        ret.product_id = productId;
        Log.d("AndroidTest", "googleWalletPay get result");
        if (result.isSuccess()) {
            Log.d("AndroidTest", "googleWalletPay success");
            // On success, the purchase is posted to the server behind a loading dialog. The
            // broadcast with code BILLING_SUCCESS and the handler fire only after that post returns.
            dialog = Tools.LoadingDialog(context);
            new PostPaymentTask(context, new PostPaymentTask.OnPostListener() {

                @Override
                public void onPostResult(Purchase info, IabResult result) {
                    LogHelp.i("billingResult", result.toString());
                    Tools.sendBillingBroadcast(context, Constants.PAY_TYPE_GOOGLE, info, result, Constants.BILLING_SUCCESS, ret);
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    Log.d("AndroidTest", "before handler ----");
                    if (handler != null) {
                        Log.d("AndroidTest", "handler is not null ----");
                        handler.onPayFinish();
                    }
                }
            }, info, orderId).execute();
        } else {
            // On failure, the order id, the store order id ("" without a purchase) and the result
            // text are reported. Broadcast BILLING_FAIL and the handler then fire without waiting for
            // that report.
            Log.d("AndroidTest", "googleWalletPay failed");
            LogHelp.i("billingResult", result.toString());
            new GetPayTypeTask(context, orderId, info == null ? "" : info.getOrderId(), result == null ? "" : result.toString()).execute();
            Tools.sendBillingBroadcast(context, Constants.PAY_TYPE_GOOGLE, info, result, Constants.BILLING_FAIL, ret);
            if (handler != null) {
                handler.onPayFinish();
            }
        }
    }

    /**
     * Called once per billingResult: after the server post returns on success, and right away on
     * failure, despite the setter's name.
     */
    public interface OnPayFinishHandler {
        public void onPayFinish();
    }

}
