/*
 * Blocking HTTP helpers that return a parsed JSONObject or null. Each call sends the User-Agent
 * from PreferenceHelper and uses a new DefaultHttpClient. An object is returned only when the
 * status is 200 and the body parses as a JSON object. Any other status, a parse error or a network
 * exception is logged or printed and gives null. The shown tasks call these from doInBackground
 * because they wait on the network.
 */
package com.cytalor.platform.http;

import android.content.Context;

import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.PreferenceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpTools {

	/**
	 * GET请求
	 * 
	 * @param context
	 * @param url
	 * @return
	 */
	public static JSONObject httpGet(Context context, String url) {

		// 实例化HttpGet对象
		HttpGet httpGet = new HttpGet(url);
		LogHelp.i("get url", url);
		// 获取UA信息
		LogHelp.i("User-Agent", PreferenceHelper.getUserAgent(context));
		// null is the only failure signal, so callers cannot tell a network error from a non-200
		// status or a bad body.
		JSONObject jsonRet = null;
		String result = "";
		try {
			httpGet.setHeader("User-Agent", PreferenceHelper.getUserAgent(context));
			DefaultHttpClient dhc = new DefaultHttpClient();
			HttpResponse response = dhc.execute(httpGet);
			int code = response.getStatusLine().getStatusCode();
			if (code == 200) {
				result = EntityUtils.toString(response.getEntity());
				LogHelp.i("result", result);
				try {
					// A body that is valid JSON but not an object, such as an array, also throws
					// JSONException here and leaves the result null.
					jsonRet = new JSONObject(result);
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
			} else {
				LogHelp.i("httpGet-StatusCode", String.valueOf(response.getStatusLine().getStatusCode()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonRet;
	}

	/**
	 * POST请求
	 * 
	 * @param context
	 * @param url
	 * @param postParams
	 * @return
	 */
	public static JSONObject httpPost(Context context, String url, HashMap<String, String> postParams) {
		LogHelp.i("HttpTools httpPost url", url);
		LogHelp.i("HttpTools httpPost postParams", paramsToSring(postParams));
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// A null map throws NullPointerException here, outside the try, so it reaches the caller
		// instead of returning null.
		Iterator<Entry<String, String>> iter = postParams.entrySet().iterator();
		while (iter.hasNext()) {
			Entry<String, String> entry = iter.next();
			params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		// 实例化HttpPost对象
		HttpPost httpPost = new HttpPost(url);
		JSONObject jsonRet = null;
		String result = "";
		try {
			// 获取UA信息
			LogHelp.i("User-Agent", PreferenceHelper.getUserAgent(context));
			httpPost.setHeader("User-Agent", PreferenceHelper.getUserAgent(context));
			// 请求实体
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			DefaultHttpClient dhc = new DefaultHttpClient();
			HttpResponse response = dhc.execute(httpPost);
			int code = response.getStatusLine().getStatusCode();
			if (code == 200) {
				result = EntityUtils.toString(response.getEntity());
				LogHelp.i("result", result);
				try {
					jsonRet = new JSONObject(result);
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
			} else {
				LogHelp.i("httpPost-StatusCode", String.valueOf(response.getStatusLine().getStatusCode()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonRet;
	}

	/**
	 * Builds a log-only string with every pair prefixed by "&": {a=1, b=2} gives "&a=1&b=2" in
	 * HashMap iteration order. A null map gives "".
	 */
	private static String paramsToSring(HashMap<String, String> postParams) {
		if (postParams == null)
			return "";
		StringBuilder params = new StringBuilder();
		Set<String> keys = postParams.keySet();
		for (String key : keys) {
			params.append("&");
			params.append(key);
			params.append("=");
			params.append(postParams.get(key));
		}
		return params.toString();
	}
}
