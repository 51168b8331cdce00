package com.cytalor.platform.js;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.cytalor.platform.bean.AlertInfo;
import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.dialog.DialogCreater;

import org.json.JSONObject;

/**
 * The calls the SDK's web pages make through "CytalorPfJs". They arrive on a WebView thread and
 * run on the UI thread.
 */
public class JavaScriptInterface {
	protected final Activity activity;
	protected final WebView webView;

	public JavaScriptInterface(Activity activity, WebView webView, String mainUrl) {
		this.activity = activity;
		this.webView = webView;
	}

	/**
	 * The login page passes the account it signed in; the session is stored and the login page
	 * closes on the LOGIN_SUCCESS action.
	 */
	@JavascriptInterface
	public void login(final String accountJson) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					LoginUtil.getInstance().clientLogin(activity, new JSONObject(accountJson));
					Intent intent = new Intent(activity.getPackageName() + Constants.ACTION_LOGIN_SUCCESS);
					intent.setPackage(activity.getPackageName());
					activity.sendBroadcast(intent);
				} catch (Exception e) {
					LogHelp.i("JavaScriptInterface login", e.toString());
				}
			}
		});
	}

	/**
	 * Shows the page's alert: {"title", "message", "buttons": [{"button_title", "button_callback"}]}.
	 */
	@JavascriptInterface
	public void alert(final String alertJson) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					DialogCreater.createAlertFromJs(activity, webView, new AlertInfo(new JSONObject(alertJson))).show();
				} catch (Exception e) {
					LogHelp.i("JavaScriptInterface alert", e.toString());
				}
			}
		});
	}

	@JavascriptInterface
	public void logout() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LoginUtil.getInstance().clientLogout(activity);
			}
		});
	}
}
