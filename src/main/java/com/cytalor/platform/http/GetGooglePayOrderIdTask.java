/*
 * Asks the payment server for an order id for a pay id and return URL. doInBackground posts pay_id
 * and back_url plus the common parameters from Tools.appendParams. onPostExecute checks the JSON
 * reply and reports to the optional callback. No reply, a status other than 200, an empty orderId
 * or any exception while reading data all report failure with an empty id. The data's price is
 * stored in the shared static Constants.gStrPrice before orderId is checked.
 */
package com.cytalor.platform.http;

import android.content.Context;
import android.text.TextUtils;

import com.avazu.lib.async.PoolAsyncTask;
import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;

import java.util.HashMap;

import org.json.JSONObject;

public class GetGooglePayOrderIdTask extends PoolAsyncTask<Void, Void, JSONObject> {
	private Context context;
	private String payId;
	private String backUrl;

	private OnGooglePayOrderIdGet callback;

	public GetGooglePayOrderIdTask(String payId, String backUrl, Context context, OnGooglePayOrderIdGet callback) {
		this.payId = payId;
		this.backUrl = backUrl;
		this.context = context;
		this.callback = callback;
	}

	@Override
	protected JSONObject doInBackground(Void... args) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("pay_id", payId);
		params.put("back_url", backUrl);
		// The map returned by appendParams replaces the local one, so the request carries both the
		// two fields above and the common parameters.
		params = Tools.appendParams(params, context);
		return HttpTools.httpPost(context, UrlManager.getGooglePayOrderId(), params);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		if (result == null) { // 请求没回来
			LogHelp.i("result null");
			onGetOrderId(false, "");
			return;
		}
		int statusCode = result.optInt("status");
		if (statusCode != 200) {// 生成错误
			LogHelp.i("statusCode not 200");
			onGetOrderId(false, "");
			return;
		}

		try {
			// optJSONObject gives null when "data" is absent; the next line then throws
			// NullPointerException, which the catch below turns into a failure report.
			JSONObject data = result.optJSONObject("data");
			Constants.gStrPrice = data.optString("price");
			LogHelp.i("AndroidTest", "---get Price in USD is "+Constants.gStrPrice);
			// optString returns "" for a missing key, so a missing orderId and an empty one both
			// fail the check below.
			String orderId = data.optString("orderId");
			if(!TextUtils.isEmpty(orderId))
			{
				onGetOrderId(true, orderId);
			}
			else 
			{
				LogHelp.i("orderId empty");
				onGetOrderId(false, "");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			LogHelp.i("got exception");
			onGetOrderId(false, "");
		}

	}

	/**
	 * Receives the outcome; orderId is "" whenever success is false.
	 */
	public interface OnGooglePayOrderIdGet {
		public void onGetOrderId(boolean success, String orderId);
	}

	/**
	 * With no callback set, the result is dropped.
	 */
	private void onGetOrderId(boolean success, String orderId) {
		if (callback != null) {
			callback.onGetOrderId(success, orderId);
		}
	}
}
