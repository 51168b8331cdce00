/*
 * Hands a background job to a listener: doInBackground returns whatever onBackground builds, and
 * onPostExecute passes that object, possibly null, to onResult. The Context argument is not
 * stored. A listener must be set before execute runs, or a NullPointerException results.
 */
package com.cytalor.platform.http;

import android.content.Context;

import com.avazu.lib.async.PoolAsyncTask;

import org.json.JSONObject;

public class HttpTask extends PoolAsyncTask<Void, Void, JSONObject> {
	private OnTaskListener onTaskListener;

	public HttpTask(Context context, OnTaskListener onTaskListener) {
		this.onTaskListener = onTaskListener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		return onTaskListener.onBackground();
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		onTaskListener.onResult(result);
		super.onPostExecute(result);
	}

	public OnTaskListener getOnTaskListener() {
		return onTaskListener;
	}

	public void setOnTaskListener(OnTaskListener onTaskListener) {
		this.onTaskListener = onTaskListener;
	}

	public interface OnTaskListener {
		public JSONObject onBackground();

		public void onResult(JSONObject result);
	}

}
