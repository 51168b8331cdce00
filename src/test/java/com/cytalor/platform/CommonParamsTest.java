/*
 * Checks the request parameters the SDK adds after a game login, and how URLs are built from the
 * configured host. The first test reads the map Tools.appendParams builds. It then checks that
 * Tools.Paramet puts every pair into the logout URL's query, keeps a query the URL already has,
 * and encodes a value like "role&2" so it reads back intact. The second test starts in debug mode,
 * then turns debug off and expects the auto-login URL on MOBILE_HOST.
 */
package com.cytalor.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CommonParamsTest extends SdkTestBase {

	@Test
	public void everyRequestCarriesTheSessionAndDevice() {
		loginAsGame();
		// The role passed here comes back later as the role parameter of a built URL, so
		// reportGamePlay must run before the URLs are built.
		sdk.reportGamePlay(game, "srv 1", "role&2");
		HashMap<String, String> params = Tools.appendParams(new HashMap<>(), game);
		assertEquals(LoginUtil.getInstance().getUid(app), params.get("uid"));
		assertEquals(LoginUtil.getInstance().getToken(app), params.get("token"));
		assertEquals("1", params.get("type"));
		assertEquals("app-7", params.get("app_id"));
		assertEquals(DEVICE_ID, params.get("device_id"));
		assertEquals(CytalorGameSDK.SDK_VERSION, params.get("sdkVersion"));
		// Twelve is the full count, so a parameter added to or dropped from appendParams fails
		// here.
		assertEquals(12, params.size());

		Uri url = Uri.parse(Tools.Paramet(UrlManager.getNewLogout(), game));
		assertEquals("/web/logout", url.getPath());
		// Every value must come back unchanged from the parsed query, which holds only if Paramet
		// encodes values such as "role&2".
		for (Map.Entry<String, String> param : params.entrySet()) {
			assertEquals(param.getValue(), url.getQueryParameter(param.getKey()));
		}
		// A URL that already has a query keeps its own pair, and the session parameters are added
		// beside it.
		Uri withQuery = Uri.parse(Tools.Paramet("http://127.0.0.1/web/tab?from=nav", game));
		assertEquals("nav", withQuery.getQueryParameter("from"));
		assertEquals("role&2", withQuery.getQueryParameter("role"));
	}

	@Test
	public void urlsUseTheDebugHostOnlyWhileDebugIsOn() {
		// While debug is on, a relative path resolves against the local stub server's port, and an
		// absolute URL passes through unchanged.
		assertEquals("http://127.0.0.1:" + server.port() + "/img/a.png", UrlManager.getFullUrl("img/a.png"));
		assertEquals("https://cdn.example/a.png", UrlManager.getFullUrl("https://cdn.example/a.png"));
		sdk.setEnableDebug(false);
		assertTrue(UrlManager.getHttpAutoLogin().startsWith("http://" + UrlManager.MOBILE_HOST + "/"));
	}
}
