/*
 * Tests what the SDK reports and stores outside login and payment. It covers initialize, game play
 * and event uploads, consume events, a payment post from PaymentTask, the web cache version check
 * and the settings that shape later requests. Requests are read back from the stub server by path,
 * and tracking events are counted from the AppsFlyerLib log tag.
 */
package com.cytalor.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.cytalor.platform.bean.AppflyerEvent;
import com.cytalor.platform.bean.SansungBean;
import com.cytalor.platform.billing.PaymentTask;
import com.cytalor.platform.cache.WebViewCacheManager;
import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ReportingTest extends SdkTestBase {

	private long trackedEvents(String name) {
		// Counts log lines that begin with "trackEvent " and the name, one per tracked event.
		return ShadowLog.getLogsForTag("AppsFlyerLib").stream().filter(l -> l.msg.startsWith("trackEvent " + name)).count();
	}

	@Test
	public void initializeStoresTheAppAndReportsDailyActiveOnce() throws Exception {
		sdk.initialize(game, "app-7", 2);
		// A second initialize with the same app keeps the stored values and does not report
		// daily_active again.
		sdk.initialize(game, "app-7", 2);
		assertEquals("app-7", Tools.getAppId(app));
		assertEquals(2, PreferenceHelper.getScreenOrientation(app));
		assertEquals(1, trackedEvents("daily_active"));
		Thread.sleep(200); // the advertising id fetch fails quietly without Play services
		assertEquals("", PreferenceHelper.getGaId(app));
	}

	@Test
	public void reportGamePlayAndEventUploadPostTheirValues() {
		loginAsGame();
		sdk.reportGamePlay(game, "srv-9", "role-5");
		waitForRequest("/api/play/init");
		Map<String, String> play = requests("/api/play/init").get(0);
		assertEquals("srv-9", play.get("server"));
		assertEquals("role-5", play.get("role"));
		assertEquals(LoginUtil.getInstance().getUid(app), play.get("uid"));

		// The fourth argument goes out as client_ext; the third is not checked here.
		sdk.eventUpload(game, "level_up", "done", "gem_100", "extra");
		waitForRequest("/api/event/upload");
		Map<String, String> event = requests("/api/event/upload").get(0);
		assertEquals("level_up", event.get("event_code"));
		assertEquals("done", event.get("event_val"));
		assertEquals("extra", event.get("client_ext"));
		assertEquals(DEVICE_ID, event.get("device_id"));
	}

	@Test
	public void consumeEventGoesToTheServerAndAppsFlyer() {
		loginAsGame();
		Map<String, Object> values = new HashMap<>();
		values.put(Constants.Consume.CP_ITEM_ID, "sword");
		values.put(Constants.Consume.CP_CONSUME_AMOUNT, "30");
		sdk.reportEvent(AppflyerEvent.CONSUME_EVENT, values);
		waitForRequest("/api/event/consume");
		Map<String, String> consume = requests("/api/event/consume").get(0);
		assertEquals("sword", consume.get("cp_item_id"));
		assertEquals(LoginUtil.getInstance().getToken(app), consume.get("token"));
		assertEquals(1, trackedEvents("consume"));

		// A purchase event is only tracked and sends no request, so the consume count stays at
		// one.
		sdk.reportEvent(AppflyerEvent.PURCHASE_EVENT, null);
		assertEquals(1, trackedEvents("af_purchase"));
		assertEquals(1, requests("/api/event/consume").size());
	}

	@Test
	public void samsungPaymentIsPostedWithTheSession() {
		loginAsGame();
		// The bean is built from "Key: value" lines, and startJson is called before the task is
		// made; the posted purchaseID and VerifyUrl come from those lines.
		SansungBean bean = new SansungBean("PurchaseId: sp-1\nVerifyUrl: verify-7");
		bean.startJson();
		new PaymentTask(game, "order-3", bean).execute();
		waitForRequest("/api/pay/samsung/post");
		Map<String, String> post = requests("/api/pay/samsung/post").get(0);
		assertEquals("sp-1", post.get("purchaseID"));
		assertEquals("verify-7", post.get("VerifyUrl"));
		assertEquals("order-3", post.get("order_id"));
		assertEquals(LoginUtil.getInstance().getToken(app), post.get("token"));
	}

	@Test
	public void webCacheIsClearedOnlyForANewerVersion() throws Exception {
		File cached = new File(app.getCacheDir(), "cytalor/page.html");
		cached.getParentFile().mkdirs();
		assertTrue(cached.createNewFile());
		// A newer cache version deletes files under the cache folder and stores the version; the
		// same version again leaves a new file in place.
		WebViewCacheManager.onCacheVersionFetched(app, 3);
		assertFalse(cached.exists());
		assertEquals(3, PreferenceHelper.getWebViewCacheVersionCode(app));

		assertTrue(cached.createNewFile());
		WebViewCacheManager.onCacheVersionFetched(app, 3);
		assertTrue(cached.exists());
	}

	@Test
	public void settingsReachTheRequestsTheyShape() {
		sdk.setGameServer(game, "s1 east/2");
		// The server name is stored URL-encoded: the space becomes "+" and "/" becomes "%2F".
		assertEquals("s1+east%2F2", sdk.getGameServer(game));
		assertEquals("s1+east%2F2", PreferenceHelper.getGameServer(app));
		assertEquals("GamelinkSdkVersion_V3.1.5.0", sdk.getSDKVerSion());
		sdk.setPaymengTest(true);
		assertTrue(Constants.bIsPayTest);

		assertEquals("http://127.0.0.1:" + server.port() + "/web/login", UrlManager.getWebMain());
		// setUseHttps and onDestory run before getInstance, so the new instance has debug off and
		// uses the https mobile host, while the game server is still read back from preferences.
		sdk.setUseHttps(true);
		sdk.onDestory(game);
		CytalorGameSDK fresh = CytalorGameSDK.getInstance();
		assertNotSame(sdk, fresh);
		assertFalse(fresh.isEnableDebug());
		assertEquals("https://hk-mobile.gamelink.example/web/login", UrlManager.getWebMain());
		assertEquals("s1+east%2F2", fresh.getGameServer(game));
	}
}
