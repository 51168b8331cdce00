/*
 * Forwards WebView page events to an optional listener and keeps link navigation inside the same
 * view. On a load error it notifies the listener first, then replaces the page with a short
 * localized message.
 */
package com.cytalor.platform.comm;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;

public class MyWebViewClient extends WebViewClient {
	
	/**
	 * Static, so each new client rebuilds it for all instances from LanguageUtil's tb_web_error
	 * text.
	 */
	public static String errorHtml;
	
	private WebViewClientListener webViewClientListener;

	public MyWebViewClient(Context ctx,
			WebViewClientListener webViewClientListener) {
		this.webViewClientListener = webViewClientListener;
		errorHtml = "<html><body><h4>"+LanguageUtil.getString(ctx, LanguageUtil.STRING_ID.tb_web_error)+"</h4></body></html>";
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		LogHelp.i("onPageFinished");
		if (webViewClientListener != null)webViewClientListener.end(view, url);
		super.onPageFinished(view, url);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		LogHelp.i("shouldOverrideUrlLoading", url);
		if (webViewClientListener != null)webViewClientListener.urlLoading(view, url);
		// Loading the URL here and returning true keeps links in this WebView instead of passing
		// them to another app.
		view.loadUrl(url);

		return true;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		LogHelp.i("onPageStarted", url);
		if (webViewClientListener != null)webViewClientListener.start(view, url, favicon);
		super.onPageStarted(view, url, favicon);
	}
	
	public interface WebViewClientListener {
		public void end(WebView view, String url);

		public void urlLoading(WebView view, String url);

		public void error(WebView view, int errorCode, String description,
				String failingUrl);

		public void start(WebView view, String url, Bitmap favicon);
	}
	
	@Override
	public void onReceivedError(WebView view, int errorCode, String description,
			String failingUrl) {
		LogHelp.i("onReceivedError",description);
		// The listener runs before the error page is loaded, so it sees the original failing URL.
		if (webViewClientListener != null)webViewClientListener.error(view, errorCode, description, failingUrl);
		// Replaces the failed page with the localized error text. It is passed in base64, so signs
		// such as % and # reach the page as written; the charset is given in the MIME type.
		view.loadData(Base64.encodeToString(errorHtml.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP),
				"text/html;charset=UTF-8", "base64");
		super.onReceivedError(view, errorCode, description, failingUrl);
	}

}
