// Stand-in for Google Play billing's purchase: the purchase JSON and its signature, with the
// price, currency and description the platform server adds after the payment is posted.
package com.cytalor.android.trivialdrivesample.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

public class Purchase implements Serializable {
    private final String originalJson;
    private final String signature;
    private final String orderId;
    private String mPrice;
    private String mPrice_currency_code;
    private String mDesc;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.orderId = new JSONObject(originalJson).optString("orderId");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getmPrice() {
        return mPrice;
    }

    public void setmPrice(String price) {
        mPrice = price;
    }

    public void setmPrice_currency_code(String currencyCode) {
        mPrice_currency_code = currencyCode;
    }

    public void setmDesc(String desc) {
        mDesc = desc;
    }
}
