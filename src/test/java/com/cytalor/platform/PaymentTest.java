/*
 * Tests payment. A store purchase first creates an order on the stub server. The game's
 * BillingResultListener is registered through a BillingReceiver before each test and records every
 * result in order. A pay call first reports an unpaid result. The store's activity result then
 * posts the signed purchase to the server; a failed post is kept as a file under tbg_payment and
 * re-posted after a delay until the server accepts it. When the server marks the user for
 * third-party pay, pay opens BillingActivity instead, whose CytalorPfJs bridge reports
 * BillingStatus results.
 */
package com.cytalor.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.cytalor.android.trivialdrivesample.util.IabResult;
import com.cytalor.android.trivialdrivesample.util.Purchase;
import com.cytalor.billing.BillingUtils;
import com.cytalor.platform.bean.BillingResult;
import com.cytalor.platform.billing.BillingActivity;
import com.cytalor.platform.billing.BillingStatus;
import com.cytalor.platform.comm.BillingReceiver;
import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.LanguageUtil;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.js.BillingJavaScriptInterface;
import com.cytalor.platform.listener.BillingResultListener;
import com.cytalor.stubs.PlatformServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest extends SdkTestBase {

	/** What the game's listener was told, in order. */
	private final List<Object[]> results = new CopyOnWriteArrayList<>();
	private BillingUtils billingUtils;

	@Before
	public void registerGameListener() {
		new BillingReceiver(game, new BillingResultListener() {
			@Override
			public void billingResult(Purchase purchase, IabResult result) {
				results.add(new Object[] { purchase, result });
			}

			@Override
			public void thirdPartyBillingResult(BillingStatus status, BillingResult result) {
				results.add(new Object[] { status, result });
			}
		});
		// The tests drive this helper's IabHelper directly through handleActivityResult to give
		// the store's reply.
		billingUtils = new BillingUtils(game);
	}

	private static Intent purchaseData(String orderId, String productId) {
		// Builds the extras a store purchase result carries: response code 0, the purchase JSON
		// with order and product id, and a signature built from the order id so that each post can
		// be matched to its purchase.
		return new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"" + orderId + "\",\"productId\":\"" + productId + "\"}")
				.putExtra("INAPP_DATA_SIGNATURE", "signed-" + orderId);
	}

	private void payUnpaid(String productId) {
		sdk.pay(game, billingUtils, productId);
		// The first result of a store pay is unpaid and has no Purchase; it arrives before the
		// store replies.
		waitFor(() -> results.size() == 1);
		assertNull(results.get(0)[0]);
		assertFalse(((IabResult) results.get(0)[1]).isSuccess());
	}

	private File[] pendingPayments() {
		// Pending posts are files in tbg_payment next to the files directory; a missing folder
		// counts as none.
		File[] files = new File(app.getFilesDir().getParent(), "tbg_payment").listFiles();
		return files == null ? new File[0] : files;
	}

	/** Moves the clock past the re-post's retry delay; the retry is scheduled once the failed re-post returns. */
	private static boolean afterThirtySeconds() {
		// Returns true so the call can lead a waitFor condition; each poll then advances the
		// virtual clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		return true;
	}

	private boolean purchaseEventReported() {
		// Purchase events are detected from the tracking library's log lines.
		return ShadowLog.getLogsForTag("AppsFlyerLib").stream().anyMatch(l -> l.msg.contains("af_purchase"));
	}

	@Test
	public void payWithoutGameServerReportsThree() {
		loginAsGame();
		sdk.pay(game, billingUtils, "gem_100");
		// With no game server set, pay stops with GAME_SERVER_NOT_EXIST.
		waitForStatus(Constants.GAME_SERVER_NOT_EXIST);
	}

	@Test
	public void googlePurchaseIsUnpaidUntilTheStoreReturnsAPurchase() {
		loginAsGame();
		sdk.setGameServer(game, "s1 east");
		payUnpaid("gem_100");
		// The stub server's order id is "GP1-" plus the product id.
		String orderId = "GP1-gem_100";
		// The server name is sent form-encoded, so the space becomes "+".
		assertEquals("s1+east", requests("/api/pay/google/order").get(0).get("back_url"));
		waitForRequest("/api/pay/type");
		assertEquals(orderId, requests("/api/pay/type").get(0).get("order_id"));
		assertFalse(purchaseEventReported());

		// Passing the purchase extras with the pay request code and RESULT_OK counts as the
		// store's successful return.
		billingUtils.IabHelper().handleActivityResult(BillingUtils.REQUEST_CODE, Activity.RESULT_OK,
				purchaseData("GPA.1", "gem_100"));
		waitFor(() -> results.size() == 2);
		Purchase paid = (Purchase) results.get(1)[0];
		assertTrue(((IabResult) results.get(1)[1]).isSuccess());
		// The price comes from the server's side of the purchase; the purchase extras carry none.
		assertEquals("0.99", paid.getmPrice());
		// The signature goes out under the signture key, together with the order id from the order
		// request.
		assertEquals("signed-GPA.1", requests("/api/pay/google/post").get(0).get("signture"));
		assertEquals(orderId, requests("/api/pay/google/post").get(0).get("order_id"));
		assertTrue(purchaseEventReported());
		assertEquals(0, pendingPayments().length);
	}

	@Test
	public void refusedOrderOffersARetry() {
		loginAsGame();
		sdk.setGameServer(game, "s1");
		sdk.pay(game, billingUtils, "no_such_product");
		waitForRequest("/api/pay/google/order");
		String question = LanguageUtil.getString(app, LanguageUtil.STRING_ID.tb_failed_to_init_order);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& question.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> requests("/api/pay/google/order").size() == 2);
		assertTrue(results.isEmpty());
	}

	@Test
	public void failedPaymentPostIsKeptAndRepostedUntilAccepted() {
		loginAsGame();
		sdk.setGameServer(game, "s1");
		payUnpaid("gem_500");
		// The first post and its immediate retry both fail, so the game gets a failed result and
		// the purchase is saved to disk.
		server.failNext("/api/pay/google/post", 2);
		billingUtils.IabHelper().handleActivityResult(BillingUtils.REQUEST_CODE, Activity.RESULT_OK,
				purchaseData("GPA.2", "gem_500"));
		waitFor(() -> requests("/api/pay/google/post").size() == 2);
		waitFor(() -> results.size() == 2);
		assertFalse(((IabResult) results.get(1)[1]).isSuccess());
		assertEquals(1, pendingPayments().length);

		// The re-post succeeds and removes the file; it carries the same signature and the paying
		// uid.
		waitFor(() -> afterThirtySeconds() && pendingPayments().length == 0);
		assertEquals("signed-GPA.2", requests("/api/pay/google/post").get(2).get("signture"));
		assertEquals(LoginUtil.getInstance().getUid(app), requests("/api/pay/google/post").get(2).get("pay_uid"));
	}

	@Test
	public void aPaymentPostWithoutReplyIsRetriedLater() throws Exception {
		loginAsGame();
		sdk.setGameServer(game, "s1");
		payUnpaid("gem_100");
		int port = server.port();
		// With no server the post gets no reply, and the purchase is still kept on disk.
		server.stop();
		billingUtils.IabHelper().handleActivityResult(BillingUtils.REQUEST_CODE, Activity.RESULT_OK,
				purchaseData("GPA.4", "gem_100"));
		waitFor(() -> results.size() == 2);
		waitFor(() -> pendingPayments().length == 1);

		// Restarted on the same port so the SDK's configured URLs reach it again.
		server = PlatformServer.start(port);
		waitFor(() -> afterThirtySeconds() && pendingPayments().length == 0);
		assertEquals("signed-GPA.4", requests("/api/pay/google/post").get(0).get("signture"));
	}

	@Test
	public void aRepostedPaymentAlreadyPaidIsDropped() {
		loginAsGame();
		sdk.setGameServer(game, "s1");
		payUnpaid("gem_100");
		billingUtils.IabHelper().handleActivityResult(BillingUtils.REQUEST_CODE, Activity.RESULT_OK,
				purchaseData("GPA.3", "gem_100"));
		waitFor(() -> results.size() == 2);

		// Posting the same order again fails once; the third post is its re-post, and the answer
		// for an already paid order still removes the file.
		server.failNext("/api/pay/google/post", 1);
		billingUtils.IabHelper().handleActivityResult(BillingUtils.REQUEST_CODE, Activity.RESULT_OK,
				purchaseData("GPA.3", "gem_100"));
		waitFor(() -> requests("/api/pay/google/post").size() == 3);
		waitFor(() -> pendingPayments().length == 0);
	}

	private BillingActivity openPaymentPage() throws Exception {
		loginAsGame();
		// Marks this uid for third-party pay; after a regular login, pay starts BillingActivity
		// with the product as pay_id.
		server.setUse3rd(LoginUtil.getInstance().getUid(app), "1");
		statuses.clear();
		sdk.regularLogin(game);
		waitForStatus(Constants.LOGIN_SUCCESS);
		sdk.setGameServer(game, "s1");
		sdk.pay(game, billingUtils, "gem_500");
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals("gem_500", intent.getStringExtra("pay_id"));
		return Robolectric.buildActivity(BillingActivity.class, intent).setup().get();
	}

	private static BillingJavaScriptInterface bridge(BillingActivity page) {
		WebView web = find(page.getWindow().getDecorView(), WebView.class);
		return (BillingJavaScriptInterface) shadowOf(web).getJavascriptInterface("CytalorPfJs");
	}

	@Test
	public void webPaymentReportsTheThirdPartyResultAndClosesThePage() throws Exception {
		// With this set, a finished web payment closes the page.
		sdk.setPaymentFinishCloseView(true);
		BillingActivity page = openPaymentPage();
		// The bridge JSON's pay_id becomes product_id and amount becomes price.
		bridge(page).thirdPartyPayResult(Constants.BILLING_SUCCESS, "{\"pay_id\":\"p1\",\"amount\":\"4.99\"}");
		waitFor(() -> results.size() == 1);
		assertEquals(BillingStatus.SUCCESS, results.get(0)[0]);
		BillingResult result = (BillingResult) results.get(0)[1];
		assertEquals("p1", result.product_id);
		assertEquals("4.99", result.price);
		assertTrue(purchaseEventReported());
		assertTrue(page.isFinishing());
	}

	@Test
	public void webPaymentGooglePurchaseEndsUnpaid() throws Exception {
		BillingActivity page = openPaymentPage();
		// A store purchase started from the page still reports an unpaid result and sends the pay
		// type, and the page stays open.
		bridge(page).googlePay("gem_500", "GP9-gem_500");
		waitFor(() -> results.size() == 1);
		assertFalse(((IabResult) results.get(0)[1]).isSuccess());
		waitForRequest("/api/pay/type");
		assertFalse(page.isFinishing());
	}

	@Test
	public void thirdPartyStatusesMapToBillingStatus() {
		// 42 is not a known code and maps to CANCEL, like BILLING_CANCEL; none of these four
		// counts as a purchase event.
		int[] codes = { Constants.BILLING_FAIL, Constants.BILLING_CANCEL, Constants.BILLING_WAIT, 42 };
		for (int code : codes) {
			Tools.sendBillingBroadcast(game, Constants.PAY_TYPE_THIRD_PARTY, null, null, code, new BillingResult());
		}
		waitFor(() -> results.size() == 4);
		assertEquals(BillingStatus.FAIL, results.get(0)[0]);
		assertEquals(BillingStatus.CANCEL, results.get(1)[0]);
		assertEquals(BillingStatus.WAIT, results.get(2)[0]);
		assertEquals(BillingStatus.CANCEL, results.get(3)[0]);
		assertFalse(purchaseEventReported());
	}
}
