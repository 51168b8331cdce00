package com.cytalor.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.cytalor.platform.bean.Frame;
import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.comm.UrlManager;
import com.cytalor.platform.js.JavaScriptInterface;
import com.cytalor.platform.view.PullToRefreshWebView;
import com.cytalor.platform.view.WebViewTitleBar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest extends SdkTestBase {

	private TabActivity openTab(String url) {
		return Robolectric.buildActivity(TabActivity.class, new Intent(app, TabActivity.class).putExtra("url", url))
				.setup().get();
	}

	private JavaScriptInterface bridge(TabActivity tab) {
		return (JavaScriptInterface) shadowOf(tab.getWebView()).getJavascriptInterface("CytalorPfJs");
	}

	private static void drag(View view, float fromY, float toY) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 50, (fromY + toY) / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 50, toY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, 50, toY, 0));
	}

	@Test
	public void tabPageShowsTheFrameTitleAndRefreshesOnAFullPull() throws Exception {
		PreferenceHelper.setTitleFrame(app, new JSONObject().put("title", "Cytalor Center").toString());
		TabActivity tab = openTab("http://127.0.0.1:" + server.port() + "/web/tab/account");
		assertEquals("Cytalor Center", find(tab.getWindow().getDecorView(), TextView.class).getText().toString());
		WebView web = tab.getWebView();
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://127.0.0.1:" + server.port() + "/web/tab/account?uid="));

		PullToRefreshWebView pull = find(tab.getWindow().getDecorView(), PullToRefreshWebView.class);
		drag(pull, 10, 40);
		assertEquals(0, shadowOf(web).getReloadInvocations());
		drag(pull, 10, 600);
		assertEquals(1, shadowOf(web).getReloadInvocations());

		shadowOf(web).setCanGoBack(true);
		tab.onBackPressed();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		shadowOf(web).setCanGoBack(false);
		tab.onBackPressed();
		assertTrue(tab.isFinishing());
	}

	@Test
	public void aFailedLoadShowsTheErrorTextAsWritten() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("tb_web_error", "Échec à 100 % #2").commit();
		String url = "http://127.0.0.1:" + server.port() + "/web/tab/account";
		WebView web = openTab(url).getWebView();
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", url);
		ShadowWebView.LoadData page = shadowOf(web).getLastLoadData();
		assertEquals("base64", page.encoding);
		assertEquals("<html><body><h4>Échec à 100 % #2</h4></body></html>",
				new String(Base64.decode(page.data, Base64.DEFAULT), StandardCharsets.UTF_8));
	}

	@Test
	public void aFrameFromOutsideLeavesABarWithoutAStoredFrameHidden() throws Exception {
		WebViewTitleBar bar = new WebViewTitleBar(game, null);
		bar.setFrameOutside(new Frame(new JSONObject().put("back", "/img/back.png").put("title", "Shop")));
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void aPageAlertShowsButtonsThatCallThePage() throws Exception {
		TabActivity tab = openTab("http://127.0.0.1:" + server.port() + "/web/tab/account");
		bridge(tab).alert("{\"title\":\"Bind\",\"message\":\"Bind now?\",\"buttons\":["
				+ "{\"button_title\":\"Later\",\"button_callback\":\"null\"},"
				+ "{\"button_title\":\"Bind\",\"button_callback\":\"onBind\"}]}");
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Bind now?", shadowOf(dialog).getMessage());
		String before = shadowOf(tab.getWebView()).getLastLoadedUrl();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(before, shadowOf(tab.getWebView()).getLastLoadedUrl());

		ShadowAlertDialog.getLatestAlertDialog().show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript: onBind()", shadowOf(tab.getWebView()).getLastLoadedUrl());
	}

	@Test
	public void logoutPageClearsTheAccount() {
		loginAsGame();
		LoginUtil.getInstance().logout(game);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(UrlManager.getNewLogout(), started.getStringExtra("url"));
		TabActivity page = Robolectric.buildActivity(TabActivity.class, started).setup().get();

		bridge(page).logout();
		waitForStatus(Constants.EXIT_ACCOUNT);
		assertEquals("", PreferenceHelper.getUid(app));
		assertEquals("", PreferenceHelper.getToken(app));
		assertTrue(!LoginUtil.getInstance().isLogin());
	}
}
