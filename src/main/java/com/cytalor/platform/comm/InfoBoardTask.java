/*
 * Everything runs in one pass. doInBackground builds the signed parameters, checks the two saved
 * "not today" settings and either returns null or posts to the info-board URL. onPostExecute then
 * checks the reply's status and the fields under data. The only shared state is the context
 * captured at construction: the background step reads it for preferences and the request, and the
 * main-thread steps use it to broadcast or start the activity.
 */
package com.cytalor.platform.comm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.avazu.lib.async.PoolAsyncTask;
import com.cytalor.platform.CytalorInfoBoardActivity;
import com.cytalor.platform.http.HttpTools;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the info board off the main thread. A usable reply opens CytalorInfoBoardActivity; every
 * other outcome sends the failure broadcast.
 */
public class InfoBoardTask extends PoolAsyncTask<Void, Void, JSONObject> {
	/**
	 * Used on the worker thread in doInBackground and on the main thread in onPostExecute and its
	 * helpers.
	 */
	private Context mContext;

	public InfoBoardTask(Context ctx) {
		mContext = ctx;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected JSONObject doInBackground(Void... args) {
		HashMap<String, String> params = new HashMap<String, String>();
		// md5 is the MD5 of the device ID joined to a fixed suffix by "|". Tools.appendParams then
		// adds the common request parameters to the map.
		String md5 = Tools.getMD5Str(Tools.getDeviceID(mContext)
				+ "|INFO_BOARD_SALT_PLACEHOLDER");
		params.put("md5", md5);
		HashMap<String, String> finalHm = Tools
				.appendParams(params, mContext);
		long lastTimestamp = PreferenceHelper.getLastShowInfoBoardTime(mContext);
		boolean isNotShowToday = PreferenceHelper.getIsNotShowBoardToday(mContext);
		Log.d("AndroidTest", "begin getboard ----");
		// 用户选择了今天不再展示，并且距离上次展示不到一天，就不进行请求了
		if (isNotShowToday) {
			// The request is skipped only when the opt-out flag is set. 24*60*60*1000 is
			// 86,400,000 ms; if the board was last shown 8 hours ago the gap is 28,800,000 ms, so
			// null is returned and onPostExecute broadcasts failure.
			if (System.currentTimeMillis() - lastTimestamp < 24 * 60 * 60 * 1000) {
				Log.d("AndroidTest", "return null while begin ");
				return null;
			}
		}
		Log.d("AndroidTest", "realy get data ---- ");
		// Whatever httpPost returns goes to onPostExecute; a null reply also ends in the failure
		// broadcast.
		return HttpTools.httpPost(mContext, UrlManager.getInfoBoardMsg(), finalHm);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		if (result == null) {
			onShowInfoBoardFailed();
			return;
		}
		Log.d("AndroidTest", "getback the result data ----- " + result.toString());
		// getInt and getJSONObject throw on a missing or wrongly typed key, and the catch turns
		// that into the same failure broadcast as a non-200 status.
		try {
			// 进行展示
			if (result.getInt("status") == 200) {
				onGetInfoBoardMsgSuccess(result.getJSONObject("data"));
			} else {
				// 展示失败，广播告诉平台
				onShowInfoBoardFailed();
			}
		} catch (Exception e) {
			onShowInfoBoardFailed();
		}
	}

	/**
	 * 得到结果
	 * 
	 * @param result
	 */
	private void onGetInfoBoardMsgSuccess(JSONObject result) {
		try {
			// isNull is true both for a missing key and for a JSON null, so all three fields must
			// carry values.
			if ((!result.isNull("close_url")) 
					&& (!result.isNull("content"))
					&& (!result.isNull("msg")) 
					&& (mContext != null)) {
				JSONArray jsonArray = result.getJSONArray("content");
				ArrayList<HashMap<String, String>> htmlList = new ArrayList<HashMap<String, String>>();
				if (jsonArray != null) {
					// Each element must be an object with "url" and "html". One bad element throws
					// and falls to the catch, so no partial board is shown. An empty array still
					// starts the activity with an empty list.
					for (int i = 0; i < jsonArray.length(); i++) {
						HashMap<String, String> htmlMap = new HashMap<String, String>();
						JSONObject object = jsonArray.getJSONObject(i);
						htmlMap.put("url", object.getString("url"));
						htmlMap.put("html", object.getString("html"));
						htmlList.add(htmlMap);
					}
					showInfoBoard(mContext, result.getString("close_url"), 
							result.getString("msg"), htmlList);
				} else {
					// 展示失败，广播告诉平台
					onShowInfoBoardFailed();
				}
				
			} else {
				// 展示失败，广播告诉平台
				onShowInfoBoardFailed();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			onShowInfoBoardFailed();
		}
	}
	
	/**
	 * 展示失败，服务器返回信息不正确，或者数据为空，或者时间不对等
	 */
	private void onShowInfoBoardFailed() {
		Tools.sendStatusBroadcast(mContext, Constants.SHOW_INFO_BOARD_FAILED);
	}

    /**
     * The list is passed through the Serializable putExtra overload. CytalorInfoBoardActivity must
     * read the same three extra keys.
     */
    private void showInfoBoard(Context ctx, String close_url, String msg, ArrayList<HashMap<String, String>> htmlList) {
    	LogHelp.i("showInfoBoard", String.valueOf(htmlList.size()));
    	Intent intent = new Intent(ctx, CytalorInfoBoardActivity.class);
		intent.putExtra("htmlList", htmlList);
		intent.putExtra("closeButtonUrl", close_url);
		intent.putExtra("msgString", msg);
		ctx.startActivity(intent);
    }
}
