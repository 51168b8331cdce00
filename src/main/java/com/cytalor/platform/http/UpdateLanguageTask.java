package com.cytalor.platform.http;

import android.content.Context;

import com.avazu.lib.async.PoolAsyncTask;
import com.cytalor.platform.comm.LanguageUtil;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Fetches the UI strings in the device language and stores them on status 200.
 */
public class UpdateLanguageTask extends PoolAsyncTask<Void, Void, JSONObject> {
	private Context context;

	public UpdateLanguageTask(Context context) {
		this.context = context;
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		HashMap<String, String> map = Tools.appendParams(new HashMap<String, String>(), context);
		return HttpTools.httpPost(context, UrlManager.getLanguage(), map);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		if (result != null && result.optInt("status") == 200 && result.optJSONObject("data") != null) {
			LanguageUtil.setLanguageJson(context, result.optJSONObject("data"));
		} else {
			LogHelp.i("UpdateLanguageTask", "language not updated");
		}
	}
}
