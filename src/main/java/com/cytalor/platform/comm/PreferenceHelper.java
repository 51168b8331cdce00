/*
 * Keeps login credentials, session identifiers, payment lists, the floating navigation position,
 * debug settings, display preferences and one-shot UI flags in the app's default
 * SharedPreferences, each under a fixed "tb_" key. Every setter opens a fresh Editor, writes one
 * value and commits synchronously; most return commit's success flag, while the void ones drop it.
 * Every getter reads the same key with a type-specific default, so reading before the matching
 * setter has run yields that default. The daily activity report pair differs: it keys a boolean by
 * today's date string.
 */
package com.cytalor.platform.comm;

import android.content.Context;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * All members are static and take a Context only to reach the default preferences file, so any
 * Context of the same app reads and writes the same store.
 */
public class PreferenceHelper {

	/**
	 * Protected, so only this package and subclasses can change the login type, while getLoginType
	 * is public and returns -1 until a type has been stored.
	 */
	protected static boolean setLoginType(Context context, int type) {
		Editor et = PreferenceManager.getDefaultSharedPreferences(context).edit();
		et.putInt("tb_login_type", type);
		// commit writes to disk before returning and yields false if the write failed, which the
		// caller receives unchanged.
		return et.commit();
	}

	public static int getLoginType(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("tb_login_type", -1);
	}

	/**
	 * SilenceLoginTask reads the username and password back to post them to the silent login
	 * endpoint; if neither was stored, it posts two empty strings.
	 */
	protected static boolean setUsername(Context context, String username) {
		Editor et = PreferenceManager.getDefaultSharedPreferences(context).edit();
		et.putString("tb_username", username);
		return et.commit();
	}

	protected static String getUsername(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("tb_username", "");
	}

	protected static boolean setPassword(Context context, String password) {
		Editor et = PreferenceManager.getDefaultSharedPreferences(context).edit();
		et.putString("tb_password", password);
		return et.commit();
	}

	protected static String getPassword(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("tb_password", "");
	}

	/**
	 * The uid and token setters are protected, but their getters are public, so outside code can
	 * read these values without being able to overwrite them.
	 */
	protected static boolean setUid(Context context, String uid) {
		Editor et = PreferenceManager.getDefaultSharedPreferences(context).edit();
		et.putString("tb_uid", uid);
		return et.commit();
	}

	public static String getUid(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("tb_uid", "");
	}

	protected static boolean setToken(Context context, String token) {
		Editor et = PreferenceManager.getDefaultSharedPreferences(context).edit();
		et.putString("tb_token", token);
		return et.commit();
	}

	public static String getToken(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("tb_token", "");
	}

	/**
	 * The version code is kept as a String, not an int, and reads back as "" when none has been
	 * stored.
	 */
	public static boolean setVersionCode(Context context, String versionCode) {
		Editor et = PreferenceManager.getDefaultSharedPreferences(context).edit();
		et.putString("tb_versioncode", versionCode);
		return et.commit();
	}

	public static String getVersionCode(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("tb_versioncode", "");
	}

	/**
	 * The TB and Google Play pay lists use separate keys, so writing one never overwrites the
	 * other.
	 */
	protected static boolean setTBPayList(Context context, String paylist) {
		Editor et = PreferenceManager.getDefaultSharedPreferences(context).edit();
		et.putString("tb_paylist", paylist);
		return et.commit();
	}

	public static String getTBPayList(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("tb_paylist", "");
	}

	protected static boolean setGPPayList(Context context, String paylist) {
		Editor et = PreferenceManager.getDefaultSharedPreferences(context).edit();
		et.putString("tb_googleplaypaylist", paylist);
		return et.commit();
	}

	public static String getGPPayList(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("tb_googleplaypaylist", "");
	}

	public static boolean setNavJson(Context context, String jsonStr) {
		Editor et = PreferenceManager.getDefaultSharedPreferences(context).edit();
		et.putString("tb_navjson", jsonStr);
		return et.commit();
	}

	public static String getNavJson(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("tb_navjson", "");
	}

	/**
	 * The navigation X and Y coordinates are stored separately; both getters return 0 until set,
	 * so an unsaved position reads as (0, 0).
	 */
	public static boolean setNavX(Context context, int x) {
		Editor et = PreferenceManager.getDefaultSharedPreferences(context).edit();
		et.putInt("tb_nav_x", x);
		return et.commit();
	}

	public static int getNavX(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("tb_nav_x", 0);
	}

	public static boolean setNavY(Context context, int y) {
		Editor et = PreferenceManager.getDefaultSharedPreferences(context).edit();
		et.putInt("tb_nav_y", y);
		return et.commit();
	}

	public static int getNavY(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("tb_nav_y", 0);
	}

	public static boolean setGameServer(Context context, String server) {
		Editor et = PreferenceManager.getDefaultSharedPreferences(context).edit();
		et.putString("tb_gameserver", server);
		return et.commit();
	}

	public static String getGameServer(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("tb_gameserver", "");
	}

	public static boolean setEnableDebug(Context context, boolean enableDebug) {
		Editor et = PreferenceManager.getDefaultSharedPreferences(context).edit();
		et.putBoolean("tb_enabledebug", enableDebug);
		return et.commit();
	}

	public static boolean isEnableDebug(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("tb_enabledebug", false);
	}

	public static boolean setDebugHost(Context context, String debugHost) {
		Editor et = PreferenceManager.getDefaultSharedPreferences(context).edit();
		et.putString("tb_debughost", debugHost);
		return et.commit();
	}

	public static String getDebugHost(Context context) {
		// The default passed to getString covers only a missing key; the check below also covers a
		// stored empty string, so setDebugHost(context, "") still makes this return
		// UrlManager.MOBILE_HOST.
		String hostName = PreferenceManager.getDefaultSharedPreferences(context).getString("tb_debughost", UrlManager.MOBILE_HOST);

		if (TextUtils.isEmpty(hostName)) {
			hostName = UrlManager.MOBILE_HOST;
		}
		return hostName;
	}

	public static boolean setUserAgent(Context context, String userAgent) {
		Editor et = PreferenceManager.getDefaultSharedPreferences(context).edit();
		et.putString("tb_user_agent", userAgent);
		return et.commit();
	}

	public static String getUserAgent(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("tb_user_agent", "");
	}

	public static boolean setScreenOrientation(Context context, int orientation) {
		Editor et = PreferenceManager.getDefaultSharedPreferences(context).edit();
		return et.putInt("tb_screen_orientation", orientation).commit();
	}

	public static int getScreenOrientation(Context context) {
		// Falls back to Configuration.ORIENTATION_PORTRAIT, so a fresh install reads as portrait
		// until an orientation is saved.
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("tb_screen_orientation", Configuration.ORIENTATION_PORTRAIT);
	}

	public static boolean setAppId(Context context, String appId) {
		Editor et = PreferenceManager.getDefaultSharedPreferences(context).edit();
		return et.putString("tb_app_id", appId).commit();
	}

	public static String getAppId(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("tb_app_id", "");
	}

	public static boolean setTitleFrame(Context context, String titleFrame) {
		Editor et = PreferenceManager.getDefaultSharedPreferences(context).edit();
		return et.putString("tb_frame", titleFrame).commit();
	}

	public static String getTitleFrame(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("tb_frame", "");
	}

	public static boolean setWebViewCacheVersionCode(Context context, int versionCode) {
		Editor et = PreferenceManager.getDefaultSharedPreferences(context).edit();
		return et.putInt("tb_web_cache_version", versionCode).commit();
	}

	public static int getWebViewCacheVersionCode(Context context) {
		// Returns -1 when no cache version has been stored.
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("tb_web_cache_version", -1);
	}

	public static boolean setWebViewFrameColor(Context context, String color) {
		Editor et = PreferenceManager.getDefaultSharedPreferences(context).edit();
		return et.putString("tb_web_frame_color", color).commit();
	}

	public static String getWebViewFrameColor(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("tb_web_frame_color", "");
	}

	public static boolean setGameServerId(Context context, String id) {
		Editor et = PreferenceManager.getDefaultSharedPreferences(context).edit();
		return et.putString("tb_server_id", id).commit();
	}

	public static String getGameServerId(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("tb_server_id", "");
	}

	public static boolean setRoleId(Context context, String roleId) {
		Editor et = PreferenceManager.getDefaultSharedPreferences(context).edit();
		return et.putString("tb_role_id", roleId).commit();
	}

	public static String getRoleId(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("tb_role_id", "");
	}

	/**
	 * Returns void, so a failed commit here goes unreported, unlike the boolean setters above.
	 */
	public static void setIsFirstTimeLogin(Context context, boolean is) {
		Editor et = PreferenceManager.getDefaultSharedPreferences(context).edit();
		et.putBoolean("tb_is_firsttime_login", is).commit();
	}

	public static boolean getIsFirstTimeLogin(Context context) {
		// Defaults to true, so a fresh install reports a first-time login until this flag is
		// written as false.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("tb_is_firsttime_login", true);
	}

	public static void setLastShowInfoBoardTime(Context context, long time) {
		Editor et = PreferenceManager.getDefaultSharedPreferences(context).edit();
		et.putLong("tb_last_show_board_time", time).commit();
	}

	public static long getLastShowInfoBoardTime(Context context) {
		// When nothing is stored, the default is the current time in milliseconds, so a caller
		// that subtracts this from the current time gets about 0 instead of the full span since
		// the epoch.
		return PreferenceManager.getDefaultSharedPreferences(context).getLong("tb_last_show_board_time", System.currentTimeMillis());
	}

	/**
	 * The value passed here is stored under "tb_is_showboard_today" and read back by
	 * getIsNotShowBoardToday, which defaults to false.
	 */
	public static void setIsNotShowBoardToday(Context context, boolean is) {
		Editor et = PreferenceManager.getDefaultSharedPreferences(context).edit();
		et.putBoolean("tb_is_showboard_today", is).commit();
	}

	public static boolean getIsNotShowBoardToday(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("tb_is_showboard_today", false);
	}

	public static void setIsPermissionGranted(Context context, boolean is) {
		Editor et = PreferenceManager.getDefaultSharedPreferences(context).edit();
		et.putBoolean("tb_is_permission_granted", is).commit();
	}

	/**
	 * Reads the key written by setIsPermissionGranted and returns false until that setter has run.
	 */
	public static boolean getIsPermissionGrandted(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("tb_is_permission_granted", false);
	}

	public static void setAlertPermissionShow(Context context, boolean is) {
		Editor et = PreferenceManager.getDefaultSharedPreferences(context).edit();
		et.putBoolean("tb_is_permission_granted_show", is).commit();
	}

	public static boolean getAlertPermissionShow(Context context) {
		// Defaults to true, so the permission alert counts as shown-enabled until set otherwise.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("tb_is_permission_granted_show", true);
	}

	public static boolean isReportActive(Context context) {
		// The pattern yields a year-month-day string in the device's default time zone, and that
		// string itself is the preference key; the result is true only if setReportActive ran on
		// the same calendar day, and a new day gives a new key that defaults to false.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String currentDate = dateFormat.format(new Date());
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(currentDate, false);
	}

	/**
	 * 记录当天已上报活跃状态
	 * 
	 * @param context
	 */
	public static void setReportActive(Context context) {
		// Must use the same pattern as isReportActive so both methods build identical keys; each
		// day this runs adds one more entry to the preferences file.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String currentDate = dateFormat.format(new Date());
		Editor et = PreferenceManager.getDefaultSharedPreferences(context).edit();
		et.putBoolean(currentDate, true).commit();
	}

	public static boolean setShowGuestDialog(Context context, boolean is) {
		return PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("tb_show_guest_dialog", is).commit();
	}

	public static boolean hasShowGuestDialog(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("tb_show_guest_dialog", false);
	}

	public static boolean setCloseNavigationBar(Context context, boolean is) {
		// The close flag is stored under "tb_show_navigation_bar", and isCloseNavigationBar reads
		// that same key with a default of false.
		return PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("tb_show_navigation_bar", is).commit();
	}

	public static boolean isCloseNavigationBar(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("tb_show_navigation_bar", false);
	}
	
	public static boolean setGaId(Context context, String gaId) {
		Editor et = PreferenceManager.getDefaultSharedPreferences(context).edit();
		et.putString("tb_ga_id", gaId);
		return et.commit();
	}

	public static String getGaId(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("tb_ga_id", "");
	}

}
