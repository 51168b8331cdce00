/*
 * Shows a full-screen web page with a 60 dp title bar, whose back button closes the activity, and
 * a pull-to-refresh WebView that fills the space below it. The URL comes from the intent's url
 * extra and is passed through Tools.Paramet before loading.
 */
package com.cytalor.platform;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.view.MainLayout;
import com.cytalor.platform.view.PullToRefreshWebView;
import com.cytalor.platform.view.WebViewTitleBar;

public class TabActivity  extends BaseActivity{

	private WebView mWebView;
	private WebViewTitleBar titleBar;
	private String url;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Unlike the dialog activity, there is no default page; the extra goes straight to
		// Tools.Paramet.
		url = getIntent().getStringExtra("url");
		loadUrl(Tools.Paramet(url, TabActivity.this));
	}
	@Override
	protected MainLayout initContentView() {
		MainLayout mainLayout = new MainLayout(this);
		
		titleBar= new WebViewTitleBar(this,backClick);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Tools.dip2px(this, 60));
		// The id lets the WebView's BELOW rule refer to the title bar.
		titleBar.setId(Constants.WEBVIEW_TITLE_BAR_ID);
		mainLayout.addView(titleBar, params);
		// The activity is the reload listener, so pulling down calls relod in BaseActivity.
		PullToRefreshWebView pullToRefreshWebView=new PullToRefreshWebView(this, this);
		RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		webViewParams.addRule(RelativeLayout.BELOW, Constants.WEBVIEW_TITLE_BAR_ID);
		// The inner WebView is the one BaseActivity sets up and loads pages into.
		mWebView=pullToRefreshWebView.getRefreshableView();
		pullToRefreshWebView.setLayoutParams(webViewParams);
		mainLayout.addWorkFrame(pullToRefreshWebView);
		mainLayout.setBackgroundColor(Color.WHITE);
		return mainLayout;
	}
	@Override
	protected WebView getWebView() {
		return mWebView;
	}
	private View.OnClickListener backClick=new View.OnClickListener(){

		@Override
		public void onClick(View view) {
			finish();
		}
		
	};
	@Override
	public void onBackPressed() {
		try {
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			} else {
				super.onBackPressed();
			}
		} catch (Exception e) {
			super.onBackPressed();
		}
	}

}
