package com.cytalor.platform.js;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.cytalor.billing.BillingUtils;
import com.cytalor.platform.CytalorGameSDK;
import com.cytalor.platform.bean.BillingResult;
import com.cytalor.platform.billing.GoogleWalletPay;
import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.Tools;

import org.json.JSONObject;

/**
 * The payment page's calls: a Google purchase, or the result of a third-party payment. The page
 * closes after either when the game asked for it with setPaymentFinishCloseView(true).
 */
public class BillingJavaScriptInterface extends JavaScriptInterface {
	private final BillingUtils billingUtils;

	public BillingJavaScriptInterface(Activity activity, WebView webView, String mainUrl, BillingUtils billingUtils) {
		super(activity, webView, mainUrl);
		this.billingUtils = billingUtils;
	}

	private final GoogleWalletPay.OnPayFinishHandler finishHandler = new GoogleWalletPay.OnPayFinishHandler() {
		@Override
		public void onPayFinish() {
			if (CytalorGameSDK.getInstance().isClosePaymentView()) {
				activity.finish();
			}
		}
	};

	@JavascriptInterface
	public void googlePay(final String productId, final String orderId) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new GoogleWalletPay(activity, billingUtils, productId, orderId, finishHandler);
			}
		});
	}

	/**
	 * status is a billing status from Constants; resultJson carries pay_id, desc, amount and
	 * price_currency_code.
	 */
	@JavascriptInterface
	public void thirdPartyPayResult(final int status, final String resultJson) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					BillingResult result = BillingResult.fromJson(new JSONObject(resultJson));
					Tools.sendBillingBroadcast(activity, Constants.PAY_TYPE_THIRD_PARTY, null, null, status, result);
				} catch (Exception e) {
					LogHelp.i("BillingJavaScriptInterface thirdPartyPayResult", e.toString());
				}
				finishHandler.onPayFinish();
			}
		});
	}
}
