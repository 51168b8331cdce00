/*
 * Sends event and consumption data to the server: each static method starts an HttpTask whose
 * onBackground builds a parameter map and posts it with HttpTools.httpPost to a UrlManager
 * endpoint, and whose onResult receives the JSONObject reply. Nothing is returned to the caller;
 * replies are only logged or ignored.
 */
package com.cytalor.platform;

import android.content.Context;
import android.util.Log;

import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;
import com.cytalor.platform.http.HttpTask;
import com.cytalor.platform.http.HttpTools;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Holds only package-private static methods, so it is used through the class without creating an
 * instance.
 */
abstract class CytalorSDKHelper {

	/**
	 * Label prefixed to the uploadEvent log lines.
	 */
	private static final String AN_EVENT_METHOD_NAME = "eventUpload";


	/**上传事件
	 *
	 * @param context
	 * @param eventCode 事件码
	 * @param eventVal
	 * @param serverId 游戏Server标识
	 * @param clientExt 上传当前操作的额外/备用开发者信息
	 */
	static void uploadEvent(final Context context, final String eventCode, final String eventVal, final String serverId, final String clientExt) {
		// eventCode, eventVal, serverId and clientExt are put into the map unchanged, including
		// null values.
		new HttpTask(context, new HttpTask.OnTaskListener() {

			@Override
			public JSONObject onBackground() {
				HashMap<String, String> map = new HashMap<String, String>();
				// The uid comes from the LoginUtil singleton and the device and app fields from
				// Tools, read when the request is built rather than when uploadEvent is called.
				map.put("uid", LoginUtil.getInstance().getUid(context));
				map.put("event_uid", Tools.getEventUid(context));
				map.put("event_code", eventCode);
				map.put("event_val", eventVal);
				map.put("app_id", Tools.getAppId(context));
				map.put("server_id", serverId);
				map.put("device_id", Tools.getDeviceID(context));
				map.put("app_ver", Tools.getAppVersion(context));
				map.put("os_type", "android");
				map.put("model", Tools.getModel());
				map.put("os_ver", Tools.getOsVersion());
				map.put("client_ext", clientExt);
				return HttpTools.httpPost(context, UrlManager.getEventUpload(), map);
			}

			@Override
			public void onResult(JSONObject object) {
				if(object != null) {
					LogHelp.i(object.toString());
				}
				// Only a JSON "status" of 200 counts as success. A null response throws at optInt,
				// and is logged as a failure.
				try {
					int status = object.optInt("status");
					String message = object.optString("message");
					if(status == 200) {
						LogHelp.i( AN_EVENT_METHOD_NAME + ": " + eventCode + " success");
					} else {
						LogHelp.i( AN_EVENT_METHOD_NAME + ": " + eventCode + " faile: " + message);
					}
				} catch (Exception e) {
					LogHelp.i( AN_EVENT_METHOD_NAME + ": " + eventCode + " faile: no response");
				}
			}
		}).execute();
	}

	/**
	 * Posts the fields Tools.appendParams puts into a fresh map; the reply is ignored.
	 */
	static void playInit(final Context context, final String serverId, final String roleId) {
		new HttpTask(context, new HttpTask.OnTaskListener() {

			@Override
			public JSONObject onBackground() {
				HashMap<String, String> params = new HashMap<String, String>();
				params = Tools.appendParams(params, context);
				return HttpTools.httpPost(context, UrlManager.getPlayInit(), params);
			}

			@Override
			public void onResult(JSONObject object) {
			}
		}).execute();

	}

	/**
	 * 上传消费相关事件
	 * @param context
	 */
	static void uploadConsumeEvent(final Context context, final HashMap<String, String> eventValue) {
		new HttpTask(context, new HttpTask.OnTaskListener() {

			@Override
			public JSONObject onBackground() {
				// The caller's map itself receives the fixed fields, overwriting any of its own
				// entries with the same keys, and is then posted to the consume host with the
				// login token added.
				HashMap<String, String> map = eventValue;
				map.put("uid", LoginUtil.getInstance().getUid(context));
				map.put("event_uid", Tools.getEventUid(context));
				map.put("app_id", Tools.getAppId(context));
				map.put("device_id", Tools.getDeviceID(context));
				map.put("app_ver", Tools.getAppVersion(context));
				map.put("os_type", "android");
				map.put("model", Tools.getModel());
				map.put("os_ver", Tools.getOsVersion());
				map.put("token", LoginUtil.getInstance().getToken(context));
				return HttpTools.httpPost(context, UrlManager.getConsumHost(), map);
			}

			@Override
			public void onResult(JSONObject object) {
				if(object != null) {
					LogHelp.i(object.toString());
				}
				try {
					// A null response is logged as null.
					Log.d("AndroidTest","return json is " + object);
				} catch (Exception e) {
				}
			}
		}).execute();
	}

}
