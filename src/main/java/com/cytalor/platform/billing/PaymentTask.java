/*
 * Sends a Samsung purchase to the payment server for verification and returns the server's JSON
 * reply. doInBackground builds one form map from the purchase bean, the order id, the logged-in
 * user's uid and token, device details and the current game server and role. It then passes that
 * map to httpPost, which url-encodes it as UTF-8, sets a User-Agent from preferences and parses
 * the body of a 200 reply. Any other status, an unparsable body or any exception yields null.
 * onPostExecute only calls through to the base class, so this class does nothing with the result.
 */
package com.cytalor.platform.billing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.avazu.lib.async.PoolAsyncTask;
import com.cytalor.platform.CytalorGameSDK;
import com.cytalor.platform.bean.SansungBean;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class PaymentTask extends PoolAsyncTask<Void, Void, JSONObject> {
    /**
     * Kept for the whole task, because doInBackground reads the uid, token, app id, device id and
     * server data through it.
     */
    private Context context;
    private String orderId;

    /**
     * Must be non-null before execute, since doInBackground reads PurchaseId and VerifyUrl from it
     * without a check.
     */
    SansungBean bean;

    public PaymentTask(Context context, String order_id, SansungBean bean) {
        super();
        this.context = context;
        this.orderId = order_id;
        this.bean = bean;
    }

    @Override
    protected void onPostExecute(JSONObject result) {

        super.onPostExecute(result);
    }

    /**
     * Scans a flat JSON-like string and returns the trimmed text after the first colon of the last
     * comma-separated piece that contains "status". For example, "{\"status\": 200, \"msg\":
     * \"ok\"}" gives the piece "{\"status\": 200", which splits into "{\"status\"" and " 200", so
     * the result is "200". It returns null when no piece matches. A matching piece with no colon
     * throws ArrayIndexOutOfBoundsException.
     */
    public String startJson(String val) {
        String status = null;
        String[] arr = val.split(",");
        for (int i = 0; i < arr.length; i++) {
            String tmp = arr[i].trim();
            // This is a substring test, so a key such as "order_status" also matches, and a later
            // match overwrites an earlier one.
            if (tmp.contains("status")) {
                String[] arr1 = tmp.split(":");
                status = arr1[1].trim();
            }
        }
        return status;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        HashMap<String, String> map = new HashMap<String, String>();

        map.put("purchaseID", bean.PurchaseId);//商品id
        map.put("order_id", orderId);//订单号
        map.put("VerifyUrl", bean.VerifyUrl);
        map.put("paytype", "samsung");//支付方式

        // pay_uid and uid come from the same getUid call, so they always carry the same value.
        map.put("pay_uid", LoginUtil.getInstance().getUid(context));
        map.put("back_url", CytalorGameSDK.getInstance().getGameServer(context));
        map.put("uid", LoginUtil.getInstance().getUid(context));
        map.put("token", LoginUtil.getInstance().getToken(context));

        map.put("app_id", Tools.getAppId(context));
        map.put("type", String.valueOf(PreferenceHelper
                .getLoginType(context)));
        map.put("device_id", Tools.getDeviceID(context));
        // The imei field is always sent as an empty string. The device is identified by device_id
        // instead.
        map.put("imei", "");
        map.put("language", Tools.getLanguage());

        map.put("os_version", Tools.getOsVersion());
        map.put("manufacturer", Tools.getManufacturer());
        map.put("sdkVersion", CytalorGameSDK.SDK_VERSION);
        map.put("server", CytalorGameSDK.getInstance().getGameServerId(context));
        map.put("role", CytalorGameSDK.getInstance().getRoleId(context));

        LogHelp.i("PaymentTask", bean.PurchaseId);
        Log.i("===", "===========234123123=sadfsdafsdafsadfasdfasd===========");

        // Runs on the worker thread and returns null whenever httpPost fails, so any caller of
        // get() must handle a null result.
        return httpPost(context, UrlManager.getHttpPayment(), map);
    }

    /**
     * Posts each map entry as a form field and returns the body as a JSONObject, or null on any
     * failure. Fields go out in HashMap iteration order, not in the order they were put.
     */
    public JSONObject httpPost(Context context, String url,
                               HashMap<String, String> mapParams) {
        Log.i("===", "Post url" + url);
        List<NameValuePair> mNameValuePairs = new ArrayList<>();

        Set<Entry<String, String>> set = mapParams.entrySet();
        Iterator<Entry<String, String>> iterator = set.iterator();
        while (iterator.hasNext()) {
            Entry<String, String> mapEntry = iterator.next();
            mNameValuePairs.add(new BasicNameValuePair(mapEntry.getKey(),
                    mapEntry.getValue()));
        }
        JSONObject objResult = null;
        HttpPost httpPost = new HttpPost(url);
        try {
            LogHelp.i("User-Agent",
                    PreferenceHelper.getUserAgent(context));
            httpPost.setHeader("User-Agent",
                    PreferenceHelper.getUserAgent(context));
            HttpEntity mHttpEntity;
            mHttpEntity = new UrlEncodedFormEntity(mNameValuePairs,
                    HTTP.UTF_8);
            httpPost.setEntity(mHttpEntity);
            Log.i("===", "3333333333----");
            // A new DefaultHttpClient is built for every call, so no connection or cookie state
            // carries over between requests.
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse httpResponse = httpClient.execute(httpPost);
            Log.i("===", "-------------------------------");
            /**
             * 拿到返回的HttpResponse的StatusLine
             */
            int statusCode = httpResponse.getStatusLine().getStatusCode();


            // Only exactly 200 is parsed. Any other code, including other 2xx codes, is logged and
            // returns null.
            if (statusCode == 200) {
                String result = EntityUtils.toString(httpResponse.getEntity());
                LogHelp.i("result", result);
                try {
                    // A JSONException here leaves objResult null, so a non-JSON 200 body looks the
                    // same as a network failure to the caller.
                    objResult = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                LogHelp.i("httpPost-StatusCode", String.valueOf(statusCode));
            }
        } catch (Exception e) {
            // Encoding, connection and read errors all end here, and the method returns null.
            Log.i("===", "2222222222222222222222222222222" + e.getMessage());
            e.printStackTrace();
        }
        return objResult;
    }
}
