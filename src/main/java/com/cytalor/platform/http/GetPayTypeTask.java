/*
 * Reports an order's transaction id and an error message to the server with a GET request, then
 * stores the pay type the server returns. The query is built from the pay-type URL with the common
 * parameters from Tools.Paramet. On status 200 the value data.use_3rd goes to the LoginUtil
 * singleton. Any other outcome leaves the stored pay type unchanged, and exceptions are only
 * printed.
 */
package com.cytalor.platform.http;

import android.annotation.SuppressLint;
import android.content.Context;

import com.avazu.lib.async.PoolAsyncTask;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;

import java.net.URLEncoder;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class GetPayTypeTask extends PoolAsyncTask<Void, Void, JSONObject> {
	private Context context;
	private String mOrderId;
	private String mTransactionId;
	private String mMsg;

	public GetPayTypeTask(Context context, String orderId, String transactionId, String msg) {
		this.context = context;
		mOrderId = orderId;
		mTransactionId = transactionId;
		mMsg = msg;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		String urlString = Tools.Paramet(UrlManager.getPayType(), context) + "&order_id=" + mOrderId + "&transaction_id="
		        + mTransactionId + "&err_msg=" + URLEncoder.encode(mMsg);
		return HttpTools.httpGet(context, urlString);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		try {
			if (result != null) {
				if (result.getInt("status") == 200) {
					JSONObject jsonObject = result.getJSONObject("data");
					{
						// isNull is true for a missing key or JSON null, so either case keeps the
						// previously stored pay type.
						if (!jsonObject.isNull("use_3rd")) {
							LoginUtil.getInstance().setPayType(jsonObject.getString("use_3rd"));
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPostExecute(result);
	}
}
