package com.cytalor.billing;

import android.app.Activity;

import com.cytalor.android.trivialdrivesample.util.IabHelper;
import com.cytalor.android.trivialdrivesample.util.IabResult;
import com.cytalor.android.trivialdrivesample.util.Purchase;

/**
 * Google Play purchases for one Activity. The Activity hands results for request code 10001 to
 * IabHelper().handleActivityResult.
 */
public class BillingUtils {
	public static final int REQUEST_CODE = 10001;

	private final Activity activity;
	private final IabHelper iabHelper = new IabHelper();

	public BillingUtils(Activity activity) {
		this.activity = activity;
	}

	public IabHelper IabHelper() {
		return iabHelper;
	}

	public void pay(String productId, final BillingListener listener) {
		iabHelper.launchPurchaseFlow(activity, productId, REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				listener.billingResult(purchase, result);
			}
		});
	}
}
