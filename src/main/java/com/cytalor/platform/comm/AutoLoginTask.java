/*
 * Logs in automatically in the background, but only while the first-time-login flag is still set.
 * It sends the MD5 of the device id joined to the key, plus the shared parameters from
 * Tools.appendParams, to the auto-login URL. On status 200, onPostExecute hands the "data" object
 * to LoginUtil.clientLogin and clears the flag. Every other outcome broadcasts AUTO_LOGIN_FAILED.
 */
package com.cytalor.platform.comm;

import android.content.Context;
import android.util.Log;

import com.avazu.lib.async.PoolAsyncTask;
import com.cytalor.platform.http.HttpTools;

import java.util.HashMap;

import org.json.JSONObject;

public class AutoLoginTask extends PoolAsyncTask<Void, Void, JSONObject> {
	private Context context;

	public AutoLoginTask(Context context) {
		super();
		this.context = context;
	}

	private void onAutoLoginSuccess(JSONObject object) {

		LoginUtil.getInstance().clientLogin(context, object);
	}

	/**
	 * Only the AUTO_LOGIN_FAILED broadcast is sent, so the message is neither shown nor passed on.
	 */
	private void onAutoLoginFailed(String msg) {
		Tools.sendStatusBroadcast(context, Constants.AUTO_LOGIN_FAILED);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		if (!PreferenceHelper.getIsFirstTimeLogin(context)) {
			// Returning null sends onPostExecute down its null path, so skipping after the first
			// login still broadcasts AUTO_LOGIN_FAILED.
			return null;
		}

		HashMap<String, String> map = new HashMap<String, String>();

		// The char '|' is appended as a character, so the signed text is the device id, a pipe,
		// then MD5_KEY.
		String md5_orign = Tools.getDeviceID(context) + '|'
				+ Constants.MD5_KEY;

		map.put("md5", Tools.getMD5Str(md5_orign));

		map = Tools.appendParams(map, context);

		Log.d("abba", UrlManager.getHttpAutoLogin());

		return HttpTools.httpPost(context, UrlManager.getHttpAutoLogin(), map);
	}

	@Override
	protected void onPostExecute(JSONObject result) {

		if (result == null) {
			onAutoLoginFailed(LanguageUtil
					.getString(context, LanguageUtil.STRING_ID.tb_login_fail));
			return;
		}

		try {
			int status = result.getInt("status");
			LogHelp.i("AutoLoginTask onPostExecute result", result);
			if (status == 200) {
				onAutoLoginSuccess(result.getJSONObject("data"));
				// The flag is cleared only after clientLogin returns normally. If "data" is
				// missing, the catch reports failure and the next run tries again.
				PreferenceHelper.setIsFirstTimeLogin(context, false);
			} else if (status == 500
					|| status == 505) {

				onAutoLoginFailed(result.getString("messages"));
			} else {
				onAutoLoginFailed(LanguageUtil.getString(context,
						LanguageUtil.STRING_ID.tb_login_fail));
			}
		} catch (Exception e) {
			// This catch also covers a reply that has no "status" key, or a 500 or 505 reply that
			// has no "messages" key.
			onAutoLoginFailed(LanguageUtil.getString(context,
					LanguageUtil.STRING_ID.tb_login_fail));
		}
	}

}
