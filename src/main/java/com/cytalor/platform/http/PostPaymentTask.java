/*
 * Posts a completed store purchase to the payment server and keeps a local record when the post
 * does not succeed. doInBackground sends the user id, purchase JSON, signature, order id and game
 * server URL plus the common parameters. Status 200 copies the server's price, currency and
 * description into the Purchase and reports code 0. Another status reports that status and the
 * server message. No reply or a JSON error reports 119. Every failure path also writes the
 * purchase to a private file and then calls CheckBillingHandler.checkFileDir.
 */
package com.cytalor.platform.http;

import android.annotation.SuppressLint;
import android.content.Context;

import com.avazu.lib.async.PoolAsyncTask;
import com.cytalor.android.trivialdrivesample.util.IabResult;
import com.cytalor.android.trivialdrivesample.util.Purchase;
import com.cytalor.platform.CytalorGameSDK;
import com.cytalor.platform.billing.CheckBillingHandler;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class PostPaymentTask extends PoolAsyncTask<Void, Void, JSONObject> {
	/**
	 * Joins the fields of a saved record; RePostPaymentTask splits records on this same "#=#"
	 * literal.
	 */
	private final String separator = "#=#";
	private Context context;
	private Purchase purchase;
	private String orderId;

	public interface OnPostListener {
		public void onPostResult(Purchase purchase, IabResult result);
	}

	private OnPostListener onPostListener;

	public PostPaymentTask(Context context, OnPostListener onPostListener, Purchase purchase, String orderId) {
		this.context = context;
		this.onPostListener = onPostListener;
		this.purchase = purchase;
		this.orderId = orderId;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected JSONObject doInBackground(Void... args) {
		LogHelp.i("PostPaymentTsk 's doInbackground");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("pay_uid", LoginUtil.getInstance().getUid(context));
		params.put("PurchaseInfo", purchase.getOriginalJson());
		params.put("signture", purchase.getSignature());
		params.put("order_id", orderId);
		params.put("back_url", CytalorGameSDK.getInstance().getGameServer(context));
		// The log lines below read keys from the returned map; any key it lacks logs as null.
		params = Tools.appendParams(params, context);
		LogHelp.i("pay_uid", params.get("pay_uid"));
		LogHelp.i("PurchaseInfo", params.get("PurchaseInfo"));
		LogHelp.i("signture", params.get("signture"));
		LogHelp.i("back_url", params.get("back_url"));
		LogHelp.i("uid", params.get("uid"));
		LogHelp.i("app_id", params.get("app_id"));
		LogHelp.i("type", params.get("type"));
		LogHelp.i("device_id", params.get("device_id"));
		LogHelp.i("imei", params.get("imei"));
		LogHelp.i("msisdn", params.get("msisdn"));
		LogHelp.i("language", params.get("language"));
		LogHelp.i("os_version", params.get("os_version"));
		LogHelp.i("manufacturer", params.get("manufacturer"));
		LogHelp.i("sdkVersion", params.get("sdkVersion"));
		return HttpTools.httpPost(context, UrlManager.getHttpPostPayment(), params);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		LogHelp.i("PostPaymentTsk onPostExecute result", result);
		if (result != null) {
			try {
				if (result.getInt("status") == 200) {

					if (!result.isNull("data")) {
						// data is read as a string and parsed again, which works whether the
						// server sends a nested object or a string holding JSON.
						JSONObject jsonObject = new JSONObject(result.getString("data"));
						// Missing or null fields get defaults: price "0", currency "USD",
						// description "".
						purchase.setmPrice(jsonObject.isNull("price") ? "0" : jsonObject.getString("price"));
						purchase.setmPrice_currency_code(jsonObject.isNull("price_currency_code") ? "USD" : jsonObject
						        .getString("price_currency_code"));
						purchase.setmDesc(jsonObject.isNull("desc") ? "" : jsonObject.getString("desc"));
					}

					// A result code of 0 with an empty message means success; the paths below use
					// the server's status or 119.
					onPostListener.onPostResult(purchase, new IabResult(0, ""));
				} else {
					// If "messages" is absent, getString throws before the listener is called, so
					// the catch reports 119 instead and the listener still runs only once.
					onPostListener.onPostResult(null, new IabResult(result.getInt("status"), result.getString("messages")));
					// Saving comes first, so the new record is already on disk when checkFileDir
					// is called.
					saveFileToPrivate();
					CheckBillingHandler.getInstance(context).checkFileDir();
				}
			} catch (JSONException e) {
				onPostListener.onPostResult(null, new IabResult(119, ""));
				saveFileToPrivate();
				CheckBillingHandler.getInstance(context).checkFileDir();
				e.printStackTrace();
			}
		} else {
			onPostListener.onPostResult(null, new IabResult(119, ""));
			saveFileToPrivate();
			CheckBillingHandler.getInstance(context).checkFileDir();
		}
		super.onPostExecute(result);
	}

	private void saveFileToPrivate() {
		// a.如果tbg_payment不存在则在 data/data/package/目录下创建
		// b. 保存 chmod 777
		// c.写入app_id#=#uid#=#token#=#PurchaseInfo#=#getSkuDetails#=#signture#=#back_url#=#order_id

		String dirpath = context.getFilesDir().getParent() + File.separator + "tbg_payment";

		File f0 = new File(dirpath);
		f0.mkdirs();

		String commond = "chmod" + dirpath + " 777 &busybox chmod" + " " + dirpath + " 777";

		// Any failure to run the command is ignored and saving goes on.
		try {
			Runtime.getRuntime().exec(commond);
		} catch (Exception e0) {
		}

		// 创建文件写入信息
		String fileName = "tbg_payment_" + System.currentTimeMillis();
		File f = new File(dirpath + File.separator + fileName);
		RandomAccessFile ra = null;
		try {
			// Mode "rwd" writes file content through to the device on every write.
			ra = new RandomAccessFile(f, "rwd");
			// Writes eight fields at indexes 0 to 7: app id, uid, token, purchase JSON, the
			// literal "getSkuDetails", signature, game server URL and order id, matching the order
			// RePostPaymentTask reads back.
			String info = Tools.getAppId(context) + separator + LoginUtil.getInstance().getUid(context) + separator
			        + LoginUtil.getInstance().getToken(context) + separator + purchase.getOriginalJson() + separator
			        + "getSkuDetails" + separator + purchase.getSignature() + separator
			        + CytalorGameSDK.getInstance().getGameServer(context) + separator + orderId;
			// getBytes uses the platform default charset.
			ra.write(info.getBytes());

			ra.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
