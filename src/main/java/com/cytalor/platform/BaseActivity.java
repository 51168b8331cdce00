/*
 * Base for activities whose content is a single WebView: subclasses build the layout and hand back
 * the WebView, and onCreate sets that WebView up once the layout is in place. Page events from
 * MyWebViewClient drive a shared progress dialog, shown when a page starts and hidden when it ends
 * or fails. loadUrl and loadData check the network first. loadUrl records its URL in mainUrl,
 * which relod and checkUrl fall back to when history holds nothing but inline HTML. The JavaScript
 * bridge is added at most once per activity, guarded by hasAddJS.
 */
package com.cytalor.platform;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.cytalor.platform.comm.LanguageUtil;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.MyWebViewClient;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.js.JavaScriptInterface;
import com.cytalor.platform.manager.MyWindowManager;
import com.cytalor.platform.view.MainLayout;
import com.cytalor.platform.view.PullToRefreshWebView;

import java.nio.charset.StandardCharsets;

@SuppressLint("InlinedApi")
public abstract class BaseActivity extends CytalorBaseActivity implements
		MyWebViewClient.WebViewClientListener, PullToRefreshWebView.ReLoadListener {

	/**
	 * Created by showLoading, which builds a new instance whenever the previous one is not
	 * showing.
	 */
	private ProgressDialog loadingDialog;
	private Context context;
	/**
	 * True once the JavaScript bridge has been added; both initView and start check it so the
	 * bridge is not added twice.
	 */
	private boolean hasAddJS;
	/**
	 * Last URL passed to loadUrl; checkUrl returns it when history has no page other than inline
	 * HTML.
	 */
	private String mainUrl;
	private WebBackForwardList mWebBackForwardList;
	private MainLayout mainLayout;

	protected abstract MainLayout initContentView();

	protected abstract WebView getWebView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setWindowFeature();
		LogHelp.i(getClass().getSimpleName(), "onCreate");
		context = this;
		// The subclass builds the layout here, so any field it needs must be set before
		// super.onCreate is called; getWebView only has a value after this step.
		mainLayout = initContentView();
		setContentView(mainLayout);
		initView(getWebView());
	}

	@Override
	protected void onStart() {
		super.onStart();
		LogHelp.i(getClass().getSimpleName(), "onStart");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		LogHelp.i(getClass().getSimpleName(), "onRestart");
	}

	/**
	 * Returns without doing anything when the subclass has not created a WebView. Scroll bars are
	 * hidden, and saving of passwords, form data and view state is turned off.
	 */
	protected void initView(WebView webView) {
		if (webView == null) {
			return;
		}
		LogHelp.i("webviewInit");
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSavePassword(false);
		webView.getSettings().setSaveFormData(false);
		webView.setSaveEnabled(false);
		// The activity itself is the listener, so page events reach start, end, urlLoading and
		// error below.
		webView.setWebViewClient(new MyWebViewClient(this, this));
		webView.setWebChromeClient(new WebChromeClient());
		// Pages reach the bridge under the name CytalorPfJs.
		if (!hasAddJS) {
			webView.addJavascriptInterface(new JavaScriptInterface(this,
					getWebView(), mainUrl), "CytalorPfJs");
			hasAddJS = true;
			LogHelp.i("add js");
		}
		// Stores the WebView's default user agent string in preferences.
		PreferenceHelper.setUserAgent(this, getUa(this));
	}

	private void enableWebviewCache(WebView webView) {
		webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		String appCacheDir = getCacheDir().getAbsolutePath() + "/cytalor/";
		webView.getSettings().setAppCachePath(appCacheDir);
		webView.getSettings().setAppCacheEnabled(true);
	}

	protected View getMainLayout() {
		return mainLayout;
	}

	/**
	 * 获取默认UA
	 */
	public String getUa(Context context) {
		return getWebView().getSettings().getUserAgentString();
	}

	protected void loadUrl(String url) {
		// Recorded even when offline, so relod and checkUrl still have a fallback.
		mainUrl = url;
		if (Tools.isNetworkAvailable(this)) {
			getWebView().loadUrl(url);
			LogHelp.i("loadUrl", url);
		} else {
			// With no network, a non-cancelable dialog is shown whose only button closes the
			// activity.
			showAlertDialog("Cytalor",
					LanguageUtil.getString(context,
							LanguageUtil.STRING_ID.tb_network_invalid),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}, "OK", false);
			LogHelp.i("load url network unavailable");
		}

	}

	protected void loadData(String data) {
		if (Tools.isNetworkAvailable(this)) {
			// base64, so that signs such as % and # in the html reach the page as written
			getWebView().loadData(Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP),
					"text/html; charset=UTF-8", "base64");
			LogHelp.i("loadUrl", data);
		} else {
			// Offline, the data is dropped with only a log entry and no dialog, unlike loadUrl.
			LogHelp.i("load url network unavailable");
		}
	}

	@Override
	public void start(WebView view, String url, Bitmap favicon) {
		// Runs at each page start; adds the bridge here if initView has not.
		showLoading();
		if (!hasAddJS) {
			view.addJavascriptInterface(new JavaScriptInterface(this,
					getWebView(), mainUrl), "CytalorPfJs");
			hasAddJS = true;
		}
	}

	@Override
	public void complete() {

	}

	@Override
	public void end(WebView view, String url) {
		dismissLoading();
	}

	@Override
	public void urlLoading(WebView view, String url) {
	}

	@Override
	public void error(WebView view, int errorCode, String description,
			String failingUrl) {
		dismissLoading();
	}

	@Override
	public void relod() {
		// Called by the pull-to-refresh view. Reads the current history entry; with an empty
		// history the URL is an empty string, so the page is simply reloaded.
		mWebBackForwardList = getWebView().copyBackForwardList();
		String url = mWebBackForwardList.getSize() > 0 ? mWebBackForwardList
				.getItemAtIndex(mWebBackForwardList.getCurrentIndex()).getUrl()
				: "";
		// Inline HTML loaded through loadData has a data:text/html URL; instead of reloading it,
		// the newest history entry that is a real page is loaded.
		if (url.contains("data:text/html")) {
			getWebView().loadUrl(checkUrl());
		} else {
			getWebView().reload();
		}
	}

	/**
	 * Walks history from newest to oldest and returns the first URL that is not inline HTML; if
	 * history is empty or holds only inline HTML, it returns mainUrl, which is null if loadUrl was
	 * never called.
	 */
	private String checkUrl() {
		mWebBackForwardList = getWebView().copyBackForwardList();
		int size = mWebBackForwardList.getSize();
		if (size != 0) {
			for (int i = size - 1; i >= 0; i--) {
				if (!mWebBackForwardList.getItemAtIndex(i).getUrl()
						.contains("data:text/html")) {
					return mWebBackForwardList.getItemAtIndex(i).getUrl();
				}
			}
		}
		return mainUrl;
	}
	
	 @Override
	    protected void onResume(){
		   // The orientation saved in preferences wins over the one currently requested, and it is
		   // applied before super.onResume.
		   int orientation= getRequestedOrientation();
		  int orient= PreferenceHelper.getScreenOrientation(this);
		   if(orientation!=orient)
		   {
			   setRequestedOrientation(orient);
		   }
		     
	        MyWindowManager.getInstance(this).invisibleNavigationbar();
	        super.onResume();
	         LogHelp.i(getClass().getSimpleName(), "onResume");
	    }

	@Override
	protected void onPause() {
		super.onPause();
		// Closes any open loading dialog when the activity is paused.
		dismissLoading();
		LogHelp.i(getClass().getSimpleName(), "onPause");
	}

	@Override
	protected void onStop() {
		super.onStop();
		LogHelp.i(getClass().getSimpleName(), "onStop");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogHelp.i(getClass().getSimpleName(), "onDestroy");
		// The WebView is emptied and detached from the layout before destroy() is called on it.
		getWebView().clearCache(true);
		getWebView().clearHistory();
		mainLayout.removeAllViews();
		getWebView().destroy();
	}

	@Override
	public void showLoading() {
		// Returns early while a dialog is already up, so repeated page starts show only one
		// dialog.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			return;
		}
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setMessage(LanguageUtil.getString(this,
				LanguageUtil.STRING_ID.tb_pull_loading));
		loadingDialog.show();
	}

	@Override
	public void dismissLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}

	public void showAlertDialog(String title, String info,
			DialogInterface.OnClickListener listener, String text, boolean cancel) {
		// cancel decides whether the back key can close the dialog; the single neutral button runs
		// listener.
		new AlertDialog.Builder(this).setTitle(title).setMessage(info)
				.setNeutralButton(text, listener).setCancelable(cancel).show();
	}

	protected void setWindowFeature() {
		// Must run before setContentView; onCreate calls it first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

}
