/*
 * Shows a web page inside a small, centred, dialog-like window whose size comes from the shorter
 * side of the screen. The URL comes from the intent's url extra or from a default in UrlManager,
 * and a new intent carrying a url loads that page instead. The layout stays hidden while a page
 * loads: start hides it, and end resizes the window to wrap its content, zooms the page body to
 * fit and shows the layout again. The back key broadcasts a login-cancel status and closes the
 * window; a broadcast of the package name plus the login-success action also closes it.
 */
package com.cytalor.platform;

import java.lang.reflect.Field;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.LanguageUtil;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;
import com.cytalor.platform.drawable.DrawableCreater;
import com.cytalor.platform.view.MainLayout;

public class PlatformMainActivity extends BaseActivity {

	private WebView mWebView;
	private MainLayout mainLayout;
	/**
	 * Window side in dp: the shorter screen dimension, capped at 500.
	 */
	private int width;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Computed before super.onCreate because that call runs initContentView, which sizes the
		// WebView from width.
		width = caculateWebViewWidth();
		super.onCreate(savedInstanceState);
		String url = getUrlFromIntent(getIntent());
		if (TextUtils.isEmpty(url)) {
			loadUrl(Tools.Paramet(UrlManager.getWebMain(), this));
		} else {
			loadUrl(Tools.Paramet(url, this));
		}

		registerEventReceiver();
		// Touching outside the window closes the activity.
		setFinishOnTouchOutside(true);
		// hidden until the page has finished loading
		View contentLayout = getMainLayout();
		if (contentLayout != null) {
			contentLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String url = getUrlFromIntent(intent);
		if (!TextUtils.isEmpty(url)) {
			loadUrl(Tools.Paramet(url, this));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Window width in pixels is width converted to pixels minus the status bar height; if
		// dip2px multiplies by a density of 3, 360 dp with a 72 px status bar gives 1080 - 72 =
		// 1008.
		params.width = Tools.dip2px(this, width) - getStatusBarHeight();
		getWindow().setAttributes(params);
		setCorner();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unRegisterEventReceiver();
	}

	private String getUrlFromIntent(Intent intent) {
		// Returns null when there is no intent or no url extra, and onCreate then loads the
		// default page.
		return intent == null ? null : intent.getStringExtra("url");
	}

	@Override
	public void onBackPressed() {
		// Tells listeners the login was cancelled before closing.
		Tools.sendStatusBroadcast(this, Constants.LOGIN_CANCEL);
		finish();
	}

	@Override
	protected MainLayout initContentView() {
		int statusBarHeight = getStatusBarHeight();
		mainLayout = new MainLayout(this);
		// The WebView starts as a square of the same pixel size as the window width, centred in
		// its parent.
		RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(
				Tools.dip2px(this, width) - statusBarHeight,
				Tools.dip2px(this, width) - statusBarHeight);
		webViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		mWebView = new WebView(this);
		mWebView.setLayoutParams(webViewParams);
		mWebView.setBackgroundColor(Color.WHITE);
		mainLayout.addWorkFrame(mWebView);
		// default dialog background drawable
		mainLayout.setBackgroundDrawable(DrawableCreater
				.createDialogBackground(this));
		// 8 dp padding on each side; scaleWebView subtracts these two 8 dp margins.
		mainLayout.setPadding(Tools.dip2px(this, 8), Tools.dip2px(this, 8),
				Tools.dip2px(this, 8), Tools.dip2px(this, 8));
		return mainLayout;
	}

	@Override
	protected WebView getWebView() {
		return mWebView;
	}

	private void scaleWebView() {
		// Zoom is the usable width in dp over the page's design width: width minus the status bar
		// in dp minus both paddings. With width 360 and a 24 dp status bar the numerator is 360 -
		// 24 - 16 = 320, divided by SMALL_HTML_DEFAULT_WIDTH as a float.
		float scale = (float) (width - Tools.px2dp(this, getStatusBarHeight())
				- 8 - 8) / Constants.SMALL_HTML_DEFAULT_WIDTH;
		getWebView().loadUrl(
				"javascript:document.body.style.zoom = " + String.valueOf(scale)
						+ ";");
	}

	@Override
	public void start(WebView view, String url, Bitmap favicon) {
		super.start(view, url, favicon);
		// Keeps the layout hidden while the new page loads.
		getMainLayout().setVisibility(View.GONE);
	}

	@Override
	public void end(WebView view, String url) {
		super.end(view, url);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = Tools.dip2px(this, width) - getStatusBarHeight();
		// Height now follows the content instead of the square set in urlLoading.
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(params);
		// Zoom is applied only after the page has finished, because it sets the style of
		// document.body through a javascript: URL.
		scaleWebView();
		LogHelp.i("load end url: " + url);
		getMainLayout().setVisibility(View.VISIBLE);
		setCorner();
	}

	@Override
	public void urlLoading(WebView view, String url) {
		// While navigating, the window is held square, with both sides equal to its width.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = Tools.dip2px(this, width) - getStatusBarHeight();
		params.height = Tools.dip2px(this, width) - getStatusBarHeight();
		getWindow().setAttributes(params);
	}

	@Override
	public void error(WebView view, int errorCode, String description,
			String failingUrl) {
		// Replaces the base handling: shows a cancelable dialog whose refresh button calls relod,
		// and switches the layout to its page-error view.
		showAlertDialog(LanguageUtil.getString(this,
				LanguageUtil.STRING_ID.tb_open_web_err_title),
				LanguageUtil.getString(this,
						LanguageUtil.STRING_ID.tb_open_web_err_info),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						relod();
					}
				}, LanguageUtil.getString(this,
						LanguageUtil.STRING_ID.tb_refresh), true);

		if (mainLayout != null) {
			mainLayout.showPageError();
		}

	}

	private int caculateWebViewWidth() {
		// Uses the shorter side so the window fits in either orientation; a 1080 x 2340 px screen
		// at density 3 gives 360 dp, below the 500 cap, so 360 is kept.
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		int screenHeight = getResources().getDisplayMetrics().heightPixels;
		int width = Tools.px2dp(PlatformMainActivity.this, screenWidth > screenHeight ? screenHeight
				: screenWidth);
		LogHelp.i("real screen width in dp: " + width);
		return width >= 500 ? 500 : width;
	}

	private int getStatusBarHeight() {
		Resources resources = getResources();
		// Looks up the system status_bar_height dimension; if that gives 0, reads the same field
		// from the internal R$dimen class by reflection, and if that throws, logs the error and
		// returns 0.
		int resourceId = resources.getIdentifier("status_bar_height", "dimen",
				"android");
		int statusBarHeight = resources.getDimensionPixelSize(resourceId);
		LogHelp.i("dbw", "Status height:" + statusBarHeight);
		if (statusBarHeight == 0) {
			try {
				Class<?> c = Class.forName("com.android.internal.R$dimen");
				Object obj = c.newInstance();
				Field field = c.getField("status_bar_height");
				int x = Integer.parseInt(field.get(obj).toString());
				statusBarHeight = getResources().getDimensionPixelSize(x);
				LogHelp.i("statusBarHeight reflect: " + statusBarHeight);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return statusBarHeight;
	}

	private void setCorner() {
		// The window background becomes a transparent rounded rectangle with a 10 dp radius; it is
		// set again in onResume and after each page end.
		GradientDrawable drawable = new GradientDrawable();
		float radius = Tools.dip2px(this, 10);
		drawable.setCornerRadius(radius);
		drawable.setColor(Color.TRANSPARENT);
		getWindow().setBackgroundDrawable(drawable);
	}

	/**
	 * Closes this activity when the package-specific login-success broadcast arrives; null intents
	 * and empty actions are ignored.
	 */
	private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			String action = intent.getAction();
			if (TextUtils.isEmpty(action)) {
				return;
			}
			if (action.equals(getPackageName()
					+ Constants.ACTION_LOGIN_SUCCESS)) {
				finish();
			}

		}
	};

	private void registerEventReceiver() {
		IntentFilter filter = new IntentFilter(getPackageName()
				+ Constants.ACTION_LOGIN_SUCCESS);
		registerReceiver(eventReceiver, filter);
	}

	private void unRegisterEventReceiver() {
		// Exceptions from unregistering, such as when the receiver is not registered, are ignored.
		try {
			unregisterReceiver(eventReceiver);
		} catch (Exception e) {

		}
	}

}
