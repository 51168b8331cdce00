/*
 * Runs a background login with the username and password saved in PreferenceHelper, showing a
 * progress dialog only when the context is an Activity. The credentials, plus Tools.appendParams
 * extras, are posted to the silent login URL. On status 200 the response's data object goes to
 * LoginUtil; a null response, any other status or a parse error opens PlatformMainActivity and
 * broadcasts both failure statuses.
 */
package com.cytalor.platform.comm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.avazu.lib.async.PoolAsyncTask;
import com.cytalor.platform.PlatformMainActivity;
import com.cytalor.platform.http.HttpTools;

import java.util.HashMap;

import org.json.JSONObject;

public class SilenceLoginTask extends PoolAsyncTask<Void, Void, JSONObject> {

	private Context context;
	private ProgressDialog pd;

	public SilenceLoginTask(Context context) {
		super();
		this.context = context;
	}

	private void onSilenceLoginFail() {
		Tools.intentActivity(context, PlatformMainActivity.class);
		Tools.sendStatusBroadcast(context, Constants.SILENCE_LOGIN_FAILED);
		Tools.sendStatusBroadcast(context, Constants.LOGIN_FAILED);
	}

	private void onSilenceLoginSuccess(JSONObject data) {
		LoginUtil.getInstance().clientLogin(context, data);
	}

	/**
	 * A ProgressDialog needs an Activity context, so a non-Activity context skips it and leaves pd
	 * null, which dismissLoading checks.
	 */
	private void showLoading() {
		try {
			if (context instanceof Activity) {
				pd = new ProgressDialog(context);
				pd.setCanceledOnTouchOutside(false);
				pd.setMessage(LanguageUtil.getString(context, LanguageUtil.STRING_ID.tb_pull_loading));
				pd.show();
			}
		} catch (Exception e) {
		}
	}

	private void dismissLoading() {
		try {
			if (null != pd) {
				pd.dismiss();
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onPreExecute() {
		showLoading();
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		HashMap<String, String> data = new HashMap<>();
		data.put("username", PreferenceHelper.getUsername(context));
		data.put("password", PreferenceHelper.getPassword(context));
		HashMap<String, String> params_append = Tools.appendParams(data, context);
		return HttpTools.httpPost(context, UrlManager.getSilencLogin(), params_append);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		dismissLoading();
		if (null == result) {
			onSilenceLoginFail();
		} else {
			try {
				// getInt throws if "status" is missing, and that exception falls into the catch as
				// a failure.
				if (200 == result.getInt("status")) {
					onSilenceLoginSuccess(result.getJSONObject("data"));
				} else {
					onSilenceLoginFail();
				}
			} catch (Exception e) {
				onSilenceLoginFail();
			}
		}
	}

}
