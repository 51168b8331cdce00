/*
 * Tests the login paths against the stub server: automatic login by device id, regular login
 * through the web page or silently with a stored session, and guest login. issuedAccount gets an
 * account from the server, and the tests pass it to the login page's CytalorPfJs bridge as the
 * page would. Results reach the game as status codes the tests wait for. The stored uid, token and
 * login type are read back through PreferenceHelper.
 */
package com.cytalor.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;

import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.LanguageUtil;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;
import com.cytalor.platform.http.HttpTools;
import com.cytalor.platform.js.JavaScriptInterface;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends SdkTestBase {

	/** An account the server issues for this device, as the web login page would pass it on. */
	private JSONObject issuedAccount() throws Exception {
		// The md5 is the device id and a fixed key joined by "|", the same value the auto-login
		// request must carry.
		HashMap<String, String> params = new HashMap<>();
		params.put("device_id", DEVICE_ID);
		params.put("md5", Tools.getMD5Str(DEVICE_ID + "|YOUR_MD5_KEY"));
		// Posts synchronously to the auto-login address and returns the reply's data object.
		return HttpTools.httpPost(app, UrlManager.getHttpAutoLogin(), params).getJSONObject("data");
	}

	private PlatformMainActivity startedLoginPage() {
		Intent started = shadowOf(app).getNextStartedActivity();
		// Fails unless the next queued start is the login page, so an unexpected activity start
		// shows up here.
		assertEquals(PlatformMainActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(PlatformMainActivity.class, started).setup().get();
	}

	@Test
	public void autoLoginStoresTheSessionOnceAndIsNotTriedAgain() {
		// Before any login, the built-in default text is returned.
		assertEquals("Login success", LanguageUtil.getString(app, LanguageUtil.STRING_ID.tb_login_success));
		loginAsGame();
		Map<String, String> sent = requests("/api/login/auto").get(0);
		assertEquals(Tools.getMD5Str(DEVICE_ID + "|YOUR_MD5_KEY"), sent.get("md5"));
		assertEquals("app-7", sent.get("app_id"));
		assertEquals(DEVICE_ID, sent.get("device_id"));
		assertTrue(PreferenceHelper.getUid(app).startsWith("u"));
		assertFalse(PreferenceHelper.getToken(app).isEmpty());
		assertEquals("0", LoginUtil.getInstance().getPayType());
		assertTrue(LoginUtil.getInstance().isLogin());
		// Navigation and report requests follow a successful login, so they are awaited before the
		// fetched language strings are checked.
		waitForRequest("/api/navigation");
		waitForRequest("/api/report/info");
		// language: fetched after login and returned in place of the built-in defaults
		assertEquals("Sharing failed", LanguageUtil.getString(app, LanguageUtil.STRING_ID.tb_failed_share));
		assertEquals("One moment...", LanguageUtil.getString(app, LanguageUtil.STRING_ID.tb_dialog_message));
		// An empty value from the server still replaces the default; it is not treated as missing.
		assertEquals("", LanguageUtil.getString(app, LanguageUtil.STRING_ID.tb_wait));

		// Once a login has succeeded, another call reports AUTO_LOGIN_FAILED without a second
		// request.
		sdk.login(game);
		waitForStatus(Constants.AUTO_LOGIN_FAILED);
		assertEquals(1, requests("/api/login/auto").size());
	}

	@Test
	public void autoLoginFailuresReportNineAndAreRetried() {
		server.failNext("/api/login/auto", 1);
		sdk.login(game);
		waitForStatus(Constants.AUTO_LOGIN_FAILED);
		// After a failed reply the first-time flag stays set, which allows the retry below.
		assertTrue(PreferenceHelper.getIsFirstTimeLogin(app));
		assertFalse(LoginUtil.getInstance().isLogin());

		// With the server stopped the connection fails; the same status is reported and the uid
		// stays empty.
		server.stop();
		// Cleared so that the wait below cannot be met by the earlier report.
		statuses.clear();
		sdk.login(game);
		waitForStatus(Constants.AUTO_LOGIN_FAILED);
		assertEquals("", PreferenceHelper.getUid(app));
	}

	@Test
	public void regularLoginWithoutSessionLogsInThroughTheWebPage() throws Exception {
		sdk.regularLogin(game);
		PlatformMainActivity page = startedLoginPage();
		WebView web = page.getWebView();
		// The login page loads the web main URL with a query string of parameters.
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(UrlManager.getWebMain() + "?"));
		// The account goes to the page's CytalorPfJs bridge as a JSON string, as the page's script
		// would send it; the stored uid and token must match it, and the page closes.
		JSONObject account = issuedAccount();

		((JavaScriptInterface) shadowOf(web).getJavascriptInterface("CytalorPfJs")).login(account.toString());
		waitForStatus(Constants.LOGIN_SUCCESS);
		assertEquals(account.getString("uid"), PreferenceHelper.getUid(app));
		assertEquals(account.getString("token"), PreferenceHelper.getToken(app));
		assertTrue(page.isFinishing());
	}

	@Test
	public void backOnTheLoginPageCancels() {
		sdk.regularLogin(game);
		// Back on the login page cancels rather than failing.
		startedLoginPage().onBackPressed();
		waitForStatus(Constants.LOGIN_CANCEL);
	}

	@Test
	public void regularLoginWithStoredSessionLogsInSilently() throws Exception {
		loginAsGame();
		statuses.clear();
		sdk.regularLogin(game);
		waitForStatus(Constants.LOGIN_SUCCESS);
		// Silent login sends the stored uid and starts no page.
		assertEquals(PreferenceHelper.getUid(app), requests("/api/login/silence").get(0).get("uid"));
		assertNull(shadowOf(app).getNextStartedActivity());

		issuedAccount(); // the server issues a new token, so the stored one expires
		statuses.clear();
		sdk.regularLogin(game);
		// With an expired session, both failure statuses are reported and the web login page is
		// started as a fallback.
		waitFor(() -> statuses.contains(Constants.SILENCE_LOGIN_FAILED) && statuses.contains(Constants.LOGIN_FAILED));
		assertEquals(PlatformMainActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void guestLoginWarnsFirstThenLogsInAsGuest() {
		sdk.guestLogin(game);
		// The first guest login only shows a warning dialog; idling the looper without pressing a
		// button sends no request.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(requests("/api/login/guest").isEmpty());

		// A second call logs in directly, with login type 2 and the device id as user name.
		sdk.guestLogin(game);
		waitForStatus(Constants.LOGIN_SUCCESS);
		assertEquals(2, PreferenceHelper.getLoginType(app));
		assertEquals(DEVICE_ID, LoginUtil.getInstance().getUserName(app));

		server.failNext("/api/login/guest", 1);
		statuses.clear();
		sdk.guestLogin(game);
		waitForStatus(Constants.LOGIN_FAILED);
		// The server's failure message is shown as a toast.
		assertEquals("forced failure", ShadowToast.getTextOfLatestToast());
		// the guest request goes out without the stored session
		assertEquals("", requests("/api/login/guest").get(1).get("uid"));
	}

	@Test
	public void guestLoginWithoutDeviceIdIsRefused() {
		// Clearing ANDROID_ID leaves no device id, so guest login shows a failure toast and no
		// warning dialog.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		sdk.guestLogin(game);
		assertEquals("Login failed", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
