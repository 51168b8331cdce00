package com.cytalor.platform.comm;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.cytalor.android.trivialdrivesample.util.IabResult;
import com.cytalor.android.trivialdrivesample.util.Purchase;
import com.cytalor.platform.CytalorGameSDK;
import com.cytalor.platform.bean.BillingResult;
import com.cytalor.platform.http.GetGooglePayOrderIdTask;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class Tools {

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes.
	 */
	public static String getMD5Str(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The ANDROID_ID, or "" when the device has none.
	 */
	public static String getDeviceID(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	public static String getAppId(Context context) {
		return PreferenceHelper.getAppId(context);
	}

	/**
	 * A new id for each event, so the server can tell repeated uploads apart.
	 */
	public static String getEventUid(Context context) {
		return UUID.randomUUID().toString();
	}

	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static String getModel() {
		return Build.MODEL;
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static int dip2px(Context context, float dpValue) {
		return Math.round(dpValue * context.getResources().getDisplayMetrics().density);
	}

	public static int px2dp(Context context, float pxValue) {
		return Math.round(pxValue / context.getResources().getDisplayMetrics().density);
	}

	public static void intentActivity(Context context, Class<?> cls) {
		Intent intent = new Intent(context, cls);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * Tells the game a status code from Constants: action package + NOTICE_ACTION, extra "status".
	 */
	public static void sendStatusBroadcast(Context context, int status) {
		Intent intent = new Intent(context.getPackageName() + Constants.NOTICE_ACTION);
		intent.setPackage(context.getPackageName());
		intent.putExtra("status", status);
		context.sendBroadcast(intent);
	}

	/**
	 * The billing result for BillingReceiver, which reads these extras by pay type.
	 */
	public static void sendBillingBroadcast(Context context, String payType, Purchase purchase, IabResult result,
			int status, BillingResult billingResult) {
		Intent intent = new Intent(context.getPackageName() + Constants.BILLING_ACTION);
		intent.setPackage(context.getPackageName());
		intent.putExtra(Constants.KEY_PAY_TYPE, payType);
		intent.putExtra("purchase", purchase);
		intent.putExtra("IabResult", result);
		intent.putExtra(Constants.KEY_BILLING_STATUS, status);
		intent.putExtra(Constants.KEY_BILLING_RESULT, billingResult);
		context.sendBroadcast(intent);
	}

	/**
	 * Adds the session, app and device parameters that every request carries to the map and
	 * returns it.
	 */
	public static HashMap<String, String> appendParams(HashMap<String, String> map, Context context) {
		CytalorGameSDK sdk = CytalorGameSDK.getInstance();
		map.put("uid", LoginUtil.getInstance().getUid(context));
		map.put("token", LoginUtil.getInstance().getToken(context));
		map.put("app_id", getAppId(context));
		map.put("type", String.valueOf(PreferenceHelper.getLoginType(context)));
		map.put("device_id", getDeviceID(context));
		map.put("imei", "");
		map.put("language", getLanguage());
		map.put("os_version", getOsVersion());
		map.put("manufacturer", getManufacturer());
		map.put("sdkVersion", CytalorGameSDK.SDK_VERSION);
		map.put("server", sdk.getGameServerId(context));
		map.put("role", sdk.getRoleId(context));
		return map;
	}

	/**
	 * The URL with the common parameters as its query.
	 */
	@SuppressWarnings("deprecation")
	public static String Paramet(String url, Context context) {
		StringBuilder sb = new StringBuilder(url);
		String separator = url.contains("?") ? "&" : "?";
		for (Map.Entry<String, String> entry : appendParams(new HashMap<String, String>(), context).entrySet()) {
			sb.append(separator).append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue()));
			separator = "&";
		}
		return sb.toString();
	}

	public static void getGooglePayOrderId(String payId, String backUrl, Context context,
			GetGooglePayOrderIdTask.OnGooglePayOrderIdGet callback) {
		new GetGooglePayOrderIdTask(payId, backUrl, context, callback).execute();
	}

	@SuppressWarnings("deprecation")
	public static Dialog LoadingDialog(Context context) {
		ProgressDialog dialog = ProgressDialog.show(context, "",
				LanguageUtil.getString(context, LanguageUtil.STRING_ID.tb_dialog_message), true);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	public static void toastStr(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
