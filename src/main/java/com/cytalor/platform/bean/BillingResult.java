/*
 * Carries one purchased product's id, description, price and currency, built from a server JSON
 * object by fromJson or passed between Android components as a Parcelable. The price is kept as a
 * string and defaults to "0", and the other fields default to empty strings.
 */
package com.cytalor.platform.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONObject;

public class BillingResult implements Parcelable {
    public String product_id = "";
    public String product_desc = "";
    public String price = "0";
    public String currency = "";

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the four strings in a fixed order. createFromParcel must read them back in that same
     * order, or values land in the wrong fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.product_id);
        dest.writeString(this.product_desc);
        dest.writeString(this.price);
        dest.writeString(this.currency);
    }

    public static final Creator<BillingResult> CREATOR = new Creator<BillingResult>() {

        @Override
        public BillingResult[] newArray(int size) {
            return new BillingResult[size];
        }

        @Override
        public BillingResult createFromParcel(Parcel source) {
            BillingResult result = new BillingResult();
            result.product_id = source.readString();
            result.product_desc = source.readString();
            result.price = source.readString();
            result.currency = source.readString();
            return result;
        }
    };

    /**
     * Maps the server keys pay_id, desc, amount and price_currency_code onto product_id,
     * product_desc, price and currency. A missing key leaves that field at its default, so an
     * object holding only amount gives product_id "" and that price.
     */
    public static BillingResult fromJson(JSONObject json) {
        Log.d("AndroidTest", "fromJson ----" + json.toString());
        BillingResult result = new BillingResult();
        try {
            if (json.has("pay_id")) {
                result.product_id = json.optString("pay_id");
            }
            if (json.has("desc")) {
                result.product_desc = json.optString("desc");
            }
            if (json.has("amount")) {
                result.price = json.optString("amount");
            }
            if (json.has("price_currency_code")) {
                result.currency = json.optString("price_currency_code");
            }
        } catch (Exception e) {

        }

        return result;
    }

}
