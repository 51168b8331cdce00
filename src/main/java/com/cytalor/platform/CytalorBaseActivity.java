package com.cytalor.platform;

import android.app.Activity;

/**
 * Base of the SDK's pages. Pages that show a loading indicator while a page loads override
 * showLoading and dismissLoading; by default they show nothing.
 */
public abstract class CytalorBaseActivity extends Activity {

	public void showLoading() {
	}

	public void dismissLoading() {
	}
}
