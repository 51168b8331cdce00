/*
 * Hosts the web payment page, with the layout built in code: a title bar on top and a
 * pull-to-refresh WebView below it. A non-empty pay_id extra selects single-pay mode, which posts
 * to the select-pay URL with pay_id added to the form body; otherwise the payment list URL is
 * posted. WebView client callbacks start and stop the refresh indicator, and relod chooses between
 * re-posting, loading and reloading. Store results arriving through onActivityResult go to the
 * BillingUtils helper that is shared with the JavaScript interface.
 */
package com.cytalor.platform.billing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.cytalor.billing.BillingUtils;
import com.cytalor.platform.CytalorBaseActivity;
import com.cytalor.platform.CytalorGameSDK;
import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.LanguageUtil;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.MyWebViewClient;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;
import com.cytalor.platform.js.BillingJavaScriptInterface;
import com.cytalor.platform.manager.MyWindowManager;
import com.cytalor.platform.view.PullToRefreshWebView;
import com.cytalor.platform.view.WebViewTitleBar;

/**
 * Shows the web payment page in a pull-to-refresh WebView under a title bar. The page reaches
 * in-app billing through the CytalorPfJs JavaScript interface.
 */
@SuppressLint("NewApi")
public class BillingActivity extends CytalorBaseActivity implements MyWebViewClient.WebViewClientListener,
        PullToRefreshWebView.ReLoadListener {
    private PullToRefreshWebView mPullRefreshWebView;
    private RelativeLayout mainLayout;
    private WebView webView;
    private boolean isBilling;
    private BillingUtils billingUtils;

    private WebViewTitleBar titleBar;
    private Context context;

    private WebBackForwardList mWebBackForwardList;

    /**
     * Entry URL of the current mode. checkUrl falls back to it when no usable history entry
     * exists.
     */
    private String mainUrl;

    private String pay_id;


    private boolean hasAddJS;
    private BillingJavaScriptInterface js;

    /**
     * True when onCreate received a non-empty pay_id extra. It picks the URLs that initView and
     * relod use.
     */
    private boolean isSinglePay = false;


    /**
     * Form body posted to the entry URL, kept so relod can post it again.
     */
    private String params;


    /**
     * Finishes the activity at once, unlike the back key, which first steps back through the
     * WebView history.
     */
    private View.OnClickListener backClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BillingActivity.this.finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        context = this;

        MyWindowManager.getInstance(this).invisibleNavigationbar();
        mainLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams mainParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mainLayout.setLayoutParams(mainParams);

        titleBar = new WebViewTitleBar(this, backClick);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Tools.dip2px(this, 60));
        // The id must be set because the WebView's BELOW rule refers to it.
        titleBar.setId(Constants.WEBVIEW_TITLE_BAR_ID);
        mainLayout.addView(titleBar, titleParams);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW, Constants.WEBVIEW_TITLE_BAR_ID);
        mPullRefreshWebView = new PullToRefreshWebView(this, this);
        mPullRefreshWebView.setModeNone();
        mPullRefreshWebView.setPullToRefreshLabel(LanguageUtil.getString(context, LanguageUtil.STRING_ID.tb_pull_loading));
        mPullRefreshWebView.setLayoutParams(params);


        webView = mPullRefreshWebView.getRefreshableView();
        mainLayout.addView(mPullRefreshWebView);
        mainLayout.setBackgroundColor(Color.WHITE);

        setContentView(mainLayout);

        pay_id = getIntent().getStringExtra("pay_id");

        if (!TextUtils.isEmpty(pay_id)) {
            isSinglePay = true;
        }
        initView();
    }

    @Override
    protected void onResume() {
        MyWindowManager.getInstance(this).invisibleNavigationbar();

        // The orientation stored in preferences is applied only when it differs from the one
        // currently requested.
        int currentScreenOrientation = getRequestedOrientation();
        int newScreenOrientation = PreferenceHelper.getScreenOrientation(this);
        if (currentScreenOrientation != newScreenOrientation) {
            setRequestedOrientation(newScreenOrientation);
        }
        super.onResume();
    }


    private void initView() {

        // The same BillingUtils instance goes to the JavaScript interface and to onActivityResult,
        // so results are forwarded to the helper the interface holds.
        billingUtils = new BillingUtils(this);

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);

        // Passwords and form data typed into payment pages are not stored by the WebView.
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setSaveFormData(false);
        webView.setWebViewClient(new MyWebViewClient(this, this));
        // hasAddJS keeps the CytalorPfJs interface from being added more than once. mainUrl has
        // not been assigned yet when it is passed here; the branches below set it.
        if (!hasAddJS) {
            js = new BillingJavaScriptInterface(this, webView, mainUrl, billingUtils);
            webView.addJavascriptInterface(js, "CytalorPfJs");
            hasAddJS = true;
        }

        if (!isSinglePay) {

            // The form body joins os_type, app_id and back_url as key=value pairs separated by &.
            params = "os_type=android&app_id=" + Tools.getAppId(context)
                    + "&back_url=" + CytalorGameSDK.getInstance().getGameServer(this);

            // postUrl sends params as a POST body, and the entry URL is then kept in mainUrl for
            // checkUrl.
            webView.postUrl(Tools.Paramet(UrlManager.getWebPaymentList(), context),
                    params.getBytes());

            mainUrl = Tools.Paramet(UrlManager.getWebPaymentList(), context);

        } else {


            // Single-pay mode adds pay_id to the same fields and posts to the select-pay URL
            // instead.
            params = "os_type=android&app_id=" + Tools.getAppId(context)
                    + "&back_url=" + CytalorGameSDK.getInstance().getGameServer(this)
                    + "&pay_id=" + pay_id;

            webView.postUrl(Tools.Paramet(UrlManager.getWebSelectPay(), context),
                    params.getBytes());

            mainUrl = Tools.Paramet(UrlManager.getWebSelectPay(), context);

        }


        LogHelp.i("params", params);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only BillingUtils.REQUEST_CODE is forwarded to the billing helper. All other results go
        // straight to the superclass.
        if (requestCode == BillingUtils.REQUEST_CODE) {
            isBilling = true;
            // Pass on the activity result to the helper for handling
            billingUtils.IabHelper().handleActivityResult(requestCode,
                    resultCode, data);

        }
        // super runs for every request code, including the billing one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void urlLoading(WebView view, String url) {

    }

    @Override
    public void start(WebView view, String url, Bitmap favicon) {

        // Each page start shows the refresh indicator, and end and error hide it again.
        mPullRefreshWebView.setRefreshing();
    }

    @Override
    public void end(WebView view, String url) {
        mPullRefreshWebView.onRefreshComplete();
    }

    @Override
    public void error(WebView view, int errorCode, String description, String failingUrl) {

        mPullRefreshWebView.onRefreshComplete();
    }

    /**
     * Reloads from the current history entry. A data:text/html entry is replaced by the newest
     * history URL that is not one, an entry URL is posted again with params, and anything else is
     * reloaded. Empty history leaves currentWebUrl as "", which matches neither test and ends in
     * webView.reload().
     */
    @Override
    public void relod() {
        mWebBackForwardList = webView.copyBackForwardList();
        String currentWebUrl = "";

        if (mWebBackForwardList.getSize() > 0) {
            currentWebUrl = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex()).getUrl();
        }
        if (!isSinglePay) {


            if (currentWebUrl.contains("data:text/html")) {

                // A recovered entry URL must be posted with params, because loadUrl would request
                // it without the form body.
                String url = checkUrl();
                if (url.equals(Tools.Paramet(UrlManager.getWebPaymentList(), context))) {
                    webView.postUrl(Tools.Paramet(UrlManager.getWebPaymentList(), context),
                            params.getBytes());
                } else {
                    webView.loadUrl(url);
                }


            } else if (currentWebUrl.equals(Tools.Paramet(UrlManager.getWebPaymentList(), context))) {

                // The entry page was reached by POST, so instead of reload a new post carrying
                // params is sent.
                webView.postUrl(Tools.Paramet(UrlManager.getWebPaymentList(), context),
                        params.getBytes());

            } else {

                webView.reload();
            }


        } else {

            // Same steps as above, with the select-pay URL as the entry URL.
            if (currentWebUrl.contains("data:text/html")) {
                String url = checkUrl();
                if (url.equals(Tools.Paramet(UrlManager.getWebSelectPay(), context))) {
                    webView.postUrl(Tools.Paramet(UrlManager.getWebSelectPay(), context),
                            params.getBytes());
                } else {
                    webView.loadUrl(url);
                }

            } else if (currentWebUrl.equals(Tools.Paramet(UrlManager.getWebSelectPay(), context))) {

                webView.postUrl(Tools.Paramet(UrlManager.getWebSelectPay(), context),
                        params.getBytes());

            } else {

                webView.reload();
            }
        }

    }

    /**
     * Scans the history from the newest entry backwards, whatever the current index is, and
     * returns the first URL without data:text/html. For example, entries A, B and a data page give
     * B; an empty history, or one made only of data pages, gives mainUrl.
     */
    private String checkUrl() {
        mWebBackForwardList = webView.copyBackForwardList();
        int size = mWebBackForwardList.getSize();
        if (size == 0) {
            return mainUrl;
        }
        for (int i = size - 1; i >= 0; i--) {
            if (!mWebBackForwardList.getItemAtIndex(i).getUrl().contains("data:text/html")) {
                return mWebBackForwardList.getItemAtIndex(i).getUrl();
            }
        }
        return mainUrl;
    }

    @Override
    public void complete() {
        // Part of ReLoadListener; hides the refresh indicator.
        mPullRefreshWebView.onRefreshComplete();
    }


    @Override
    public void onBackPressed() {

        try {

            // The back key walks the WebView history first. It leaves the activity only when there
            // is nothing to go back to, or when that check throws.
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                super.onBackPressed();
            }

        } catch (Exception e) {
            super.onBackPressed();
        }

    }

    @Override
    protected void onDestroy() {

        // Views are detached and history and cache cleared before destroy, since the WebView
        // cannot be used once it is destroyed.
        mainLayout.removeAllViews();
        webView.clearHistory();
        webView.clearCache(true);
        webView.removeAllViews();
        webView.destroy();
        super.onDestroy();

    }

}
