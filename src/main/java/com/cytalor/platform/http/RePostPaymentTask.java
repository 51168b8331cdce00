/*
 * Resends one saved payment record that PostPaymentTask wrote to a file. The constructor splits
 * the record into its fields, and doInBackground posts the same parameter names as the first
 * attempt. onPostExecute dismisses the dialog when one is set. Status 200 or 201 deletes the file
 * and reports success, with 1 or 0 as the second argument. Anything else reports (false, 0) and
 * keeps the file.
 */
package com.cytalor.platform.http;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;

import com.avazu.lib.async.PoolAsyncTask;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class RePostPaymentTask extends PoolAsyncTask<Void, Void, JSONObject> {
	private final String separator = "*=*";
	private Context context;
	private String appid;
	private String uid;
	private String token;
	private String paymentInfo;
	private String skudetails;
	private String signture;
	private String backUrl;
	private String orderId;
	private File file;
	private Dialog dialog;

	public interface OnPostListener {
		public void onPostResult(boolean isPost, int result);
	}

	private OnPostListener onPostListener;

	public RePostPaymentTask(Context context, OnPostListener onPostListener, String str, File file) {
		this.context = context;
		this.onPostListener = onPostListener;
		// saved payment records are joined with "#=#"
		String[] strs = str.split("#=#");
		appid = strs[0];
		uid = strs[1];
		token = strs[2];
		paymentInfo = strs[3];
		// Holds the literal written at save time; it is read and logged but not posted.
		skudetails = strs[4];
		signture = strs[5];
		if (strs.length >= 7) {
			backUrl = strs[6];
		}
		if (strs.length >= 8) {
			orderId = strs[7];
		}
		this.file = file;
		LogHelp.i("appid", appid);
		LogHelp.i("uid", uid);
		LogHelp.i("paymentInfo", paymentInfo);
		LogHelp.i("skudetails", skudetails);
		LogHelp.i("signture", signture);
		LogHelp.i("backUrl", backUrl);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected JSONObject doInBackground(Void... args) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("pay_uid", uid);
		params.put("PurchaseInfo", paymentInfo);
		params.put("signture", signture);
		params.put("back_url", backUrl);
		params.put("order_id", orderId);
		params = Tools.appendParams(params, context);
		return HttpTools.httpPost(context, UrlManager.getHttpPostPayment(), params);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		if (dialog != null) {
			dialog.dismiss();
		}
		if (result != null) {
			try {
				// Both 200 and 201 count as posted, so the file is deleted and will not be sent
				// again; the second argument tells them apart, 1 for 200 and 0 for 201.
				if (result.getInt("status") == 200) {
					if (file != null) {
						file.delete();
					}
					onPostListener.onPostResult(true, 1);
				} else if (result.getInt("status") == 201) {
					if (file != null) {
						file.delete();
					}
					onPostListener.onPostResult(true, 0);
				} else {
					// Other statuses, unreadable replies and a missing reply keep the file on disk
					// for a later attempt.
					onPostListener.onPostResult(false, 0);
				}
			} catch (JSONException e) {
				onPostListener.onPostResult(false, 0);
				e.printStackTrace();
			}
		} else {
			onPostListener.onPostResult(false, 0);
		}
		super.onPostExecute(result);
	}
}
