/*
 * Logs in as a guest in the background. It sends the MD5 of the device id joined to the key, plus
 * the shared parameters, with uid and token forced to empty strings, to the login URL. On status
 * 200, onPostExecute passes the "data" object to LoginUtil.clientLogin. Any other outcome shows a
 * toast and broadcasts LOGIN_FAILED. Unlike AutoLoginTask, it does not check the first-time-login
 * flag.
 */
package com.cytalor.platform.comm;

import android.content.Context;

import com.avazu.lib.async.PoolAsyncTask;
import com.cytalor.platform.http.HttpTools;

import java.util.HashMap;

import org.json.JSONObject;

public class GuestLoginTask extends PoolAsyncTask<Void, Void, JSONObject> {
	private Context context;

	public GuestLoginTask(Context context) {
		super();
		this.context = context;
	}

	private void onGuestLoginSuccess(JSONObject object) {
		LoginUtil.getInstance().clientLogin(context, object);
	}

	/**
	 * The failure message is shown as a toast before the LOGIN_FAILED broadcast goes out.
	 */
	private void onGuestLoginFailed(String msg) {
		Tools.toastStr(context, msg);
		Tools.sendStatusBroadcast(context, Constants.LOGIN_FAILED);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected JSONObject doInBackground(Void... params) {

		HashMap<String, String> map = new HashMap<String, String>();

		String md5_orign = Tools.getDeviceID(context) + '|'
				+ Constants.MD5_KEY;

		map.put("md5", Tools.getMD5Str(md5_orign));

		map = Tools.appendParams(map, context);

		// These puts come after appendParams, so any uid or token it added is replaced by an empty
		// string.
		map.put("uid", "");
		map.put("token", "");
		return HttpTools.httpPost(context, UrlManager.getHttpLogin(), map);
	}

	@Override
	protected void onPostExecute(JSONObject result) {

		if (result == null) {
			onGuestLoginFailed(LanguageUtil.getString(context,
					LanguageUtil.STRING_ID.tb_login_fail));
			return;
		}

		try {
			int status = result.getInt("status");
			if (status == 200) {
				onGuestLoginSuccess(result.getJSONObject("data"));
			} else if (status == 500
					|| status == 505) {
				// Only 500 and 505 show the server's own "messages" text. Other statuses show the
				// localized generic login-failure string.
				onGuestLoginFailed(result.getString("messages"));
			} else {
				onGuestLoginFailed(LanguageUtil.getString(context,
						LanguageUtil.STRING_ID.tb_login_fail));
			}
		} catch (Exception e) {
			// This catch also covers a reply that has no "status" key, or whose 200 reply has no
			// "data" object.
			onGuestLoginFailed(LanguageUtil.getString(context,
					LanguageUtil.STRING_ID.tb_login_fail));
		}
	}

}
