/*
 * Shows a sequence of HTML boards in a dialog-sized window: the intent carries a list of maps
 * whose "html" entry is rendered in a WebView and whose "url" entry is opened when the page is
 * tapped briefly. Below the page sits a bar with a checkbox, a one-line message and a close button
 * whose icon is loaded from a URL. Closing saves the checkbox state and the time to
 * PreferenceHelper, then either moves HtmlIndex to the next entry or broadcasts a closed status
 * and finishes. The base class's load callbacks start, end, urlLoading and error hide, size and
 * show the window around each load.
 */
package com.cytalor.platform;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avazu.lib.imageloader.widget.BasicLazyLoadImageView;
import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.view.MainLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class CytalorInfoBoardActivity extends BaseActivity {

    private WebView mWebView;
    private RelativeLayout mButtomBarLayout;
    private CheckBox mCheckbox;
    /**
     * Mirrors the checkbox and is saved as the not-show-today preference on each close press.
     */
    private boolean mIsChecked;
    private TextView mTextView;
    /**
     * Link of the board now shown; openUrl reads it, and closeInfoBoard replaces it when
     * advancing.
     */
    private String mUrlString;
    private BasicLazyLoadImageView mCloseImage;
    private String closeIconUrl;
    private String mHtmlString;
    private RelativeLayout.LayoutParams mBottomBarParam;
    private MainLayout mainLayout;
    /**
     * Boards from the "htmlList" extra; each map is read for its "html" and "url" keys.
     */
    private ArrayList<HashMap<String, String>> mHtmlList;
    /**
     * Position in mHtmlList of the board now shown; a new intent resets it to 0.
     */
    private int HtmlIndex;
    /**
     * Time of the last ACTION_DOWN, compared on ACTION_UP to tell a tap from a hold.
     */
    private long startClickTime;
    /**
     * Longest press, in milliseconds, that still counts as a tap.
     */
    private static final int MAX_CLICK_DURATION = 200;
    private String msgString;

	/**
	 * Board width in dp from caculateWebViewWidth; window and view widths take its pixel value
	 * minus the status bar height.
	 */
	private int width;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Computed before super.onCreate, since initContentView sizes the WebView and the bottom
        // bar from it.
        width = caculateWebViewWidth();
        super.onCreate(savedInstanceState);
        LogHelp.i("onCreate", "activity");
        getHtmlListFromIntent(this.getIntent());
        closeIconUrl = getIconStringFromIntent(this.getIntent());
        msgString = getMsgStringFromIntent(this.getIntent());
        // Only the first entry is loaded here; later entries are reached through closeInfoBoard.
        mHtmlString = mHtmlList.get(0).get("html");
        mUrlString = mHtmlList.get(0).get("url");
        LogHelp.i("mUrlString", mUrlString);
        if (!TextUtils.isEmpty(mHtmlString)) {
            LogHelp.i("mHtmlString", mHtmlString);
            loadData(mHtmlString);
        } else {
            // An empty first page reports failure by broadcast and ends the activity.
            onShowInfoBoardFailed();
            finish();
        }
        if (!TextUtils.isEmpty(msgString)) {
            LogHelp.i("mHtmlString", msgString);
            mTextView.setText(msgString);
        }
        if (!TextUtils.isEmpty(closeIconUrl)) {
            LogHelp.i("closeIconUrl", closeIconUrl);
            mCloseImage.requestDisplayURL(closeIconUrl);
        }
        // The content stays hidden until end() reports that the page finished loading.
        View contentLayout = getMainLayout();
        if (contentLayout != null) {
            contentLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent replaces the list, icon and message and starts again from its first entry,
        // whose html is loaded when it is non-empty.
        getHtmlListFromIntent(intent);
        HtmlIndex = 0;
        closeIconUrl = getIconStringFromIntent(intent);
        msgString = getMsgStringFromIntent(intent);
        if (!TextUtils.isEmpty(msgString)) {
            mTextView.setText(msgString);
        }
        if (!TextUtils.isEmpty(closeIconUrl)) {
            mCloseImage.requestDisplayURL(closeIconUrl);
        }
        mHtmlString = mHtmlList.get(0).get("html");
        mUrlString = mHtmlList.get(0).get("url");
        if (!TextUtils.isEmpty(mHtmlString)) {
            loadData(mHtmlString);

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Width is reapplied on every resume, for example 1000 px from Tools.dip2px minus a 60 px
        // status bar gives 940 px.
        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams wl = dialogWindow.getAttributes();
        wl.width = Tools.dip2px(this, width) - getStatusBarHeight();
        dialogWindow.setAttributes(wl);
        setCorner();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Stores the "htmlList" extra in mHtmlList as well as returning it; both callers use the
     * field, not the return value.
     */
    private ArrayList<HashMap<String, String>> getHtmlListFromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        mHtmlList = (ArrayList<HashMap<String, String>>) intent.getSerializableExtra("htmlList");
        LogHelp.i("showInfoBoard", String.valueOf(mHtmlList.size()));
        return mHtmlList;
    }

    private String getIconStringFromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        return intent.getStringExtra("closeButtonUrl");
    }

    private String getMsgStringFromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        return intent.getStringExtra("msgString");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through closeInfoBoard instead of super.onKeyDown, so while boards remain it
        // advances to the next one rather than leaving.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            closeInfoBoard();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected MainLayout initContentView() {

        // The WebView and the bottom bar share this width so the bar lines up under the page.
        int statusBarHeight = getStatusBarHeight();

        mainLayout = new MainLayout(this);
        int webViewWidth = Tools.dip2px(this, width) - statusBarHeight ;
        RelativeLayout.LayoutParams webviewParam = new RelativeLayout.LayoutParams(webViewWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mWebView = new WebView(this);
        mWebView.setBackgroundColor(Color.BLACK);
        mWebView.setLayoutParams(webviewParam);
        // The bottom bar is placed BELOW this id, so the two values must match.
        mWebView.setId(12345);

        // a short touch on the page opens its link
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch, so the WebView does not handle touches
                // itself; for example down at 1000 ms and up at 1150 ms gives 150 < 200 and opens
                // the link, while up at 1250 ms does nothing.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startClickTime = Calendar.getInstance().getTimeInMillis();
                        break;
                    case MotionEvent.ACTION_UP:
                        long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                        if(clickDuration < MAX_CLICK_DURATION) {
                        	openUrl();
                        }
                }
                return true;
            }
        });
        mainLayout.addWorkFrame(mWebView);
        mButtomBarLayout = new RelativeLayout(this);
        // The bar is 30 dp high and as wide as the page.
        mBottomBarParam = new RelativeLayout.LayoutParams(webViewWidth, Tools.dip2px(this, 30));
        mBottomBarParam.addRule(RelativeLayout.BELOW, 12345);
        mButtomBarLayout.setBackgroundColor(Color.WHITE);
        mainLayout.addView(mButtomBarLayout, mBottomBarParam);

        mCheckbox = new CheckBox(this);
        // The message text is placed RIGHT_OF this id, so the two values must match.
        mCheckbox.setId(123456);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // View scaling needs API 11, so older devices show the checkbox at full size.
            mCheckbox.setScaleX(0.6f);
            mCheckbox.setScaleY(0.6f);
        }
        mCheckbox.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        mCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Keeps the field in step both with taps on the box and with setChecked from
                // setCheckboxValue.
                mIsChecked = isChecked;

            }
        });
        RelativeLayout.LayoutParams mCheckboxParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mCheckboxParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        // Negative 5 dp margins on all sides pull the box outward past the bar's padding area.
        mCheckboxParam.setMargins(Tools.dip2px(this, -5), Tools.dip2px(this, -5), Tools.dip2px(this, -5),
                Tools.dip2px(this, -5));
        mButtomBarLayout.addView(mCheckbox, mCheckboxParam);

        mTextView = new TextView(this);
        mTextView.setTextSize(10);
        mTextView.setMaxLines(1);
        mTextView.setTextColor(Color.BLACK);
        // Tapping the message toggles the box the same way tapping the box does.
        mTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setCheckboxValue();
            }
        });
        RelativeLayout.LayoutParams mTextViewParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mTextViewParam.addRule(RelativeLayout.RIGHT_OF, 123456);
        mTextViewParam.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        mButtomBarLayout.addView(mTextView, mTextViewParam);

        // The 30 dp square layout, not the 10 dp icon centred inside it, receives the close click.
        RelativeLayout mCloseLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams mCloseParam = new RelativeLayout.LayoutParams(Tools.dip2px(
                this, 30), Tools.dip2px(this, 30));
        mCloseParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        mCloseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeInfoBoard();
            }
        });
        mButtomBarLayout.addView(mCloseLayout, mCloseParam);

        mCloseImage = new BasicLazyLoadImageView(CytalorInfoBoardActivity.this);
        RelativeLayout.LayoutParams mCloseImageParam = new RelativeLayout.LayoutParams(Tools.dip2px(
                CytalorInfoBoardActivity.this, 10), Tools.dip2px(CytalorInfoBoardActivity.this, 10));
        mCloseImageParam.addRule(RelativeLayout.CENTER_VERTICAL);
        mCloseImageParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mCloseLayout.addView(mCloseImage, mCloseImageParam);
        return mainLayout;
    }

    private void openUrl() {
        LogHelp.i("openUrl");
        // A null link makes the tap do nothing, and a link no app can open is only logged.
        if (mUrlString != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(mUrlString));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                LogHelp.i("openUrl", e.getMessage());
            }
        }
    }

    private void closeInfoBoard() {
        // Preferences are written on every close press, including one that only advances to the
        // next board.
        PreferenceHelper.setIsNotShowBoardToday(this, mIsChecked);
        PreferenceHelper.setLastShowInfoBoardTime(this, System.currentTimeMillis());
        // show the next board if there is one, otherwise close
        if (mHtmlList != null && HtmlIndex < mHtmlList.size() - 1) {
            HtmlIndex++;
            // The WebView is hidden and blanked before the next page loads; end() makes it visible
            // again.
            mWebView.setVisibility(View.GONE);
            // The link is switched before loading, so a tap during the load already opens the new
            // board's URL.
            mUrlString = mHtmlList.get(HtmlIndex).get("url");
            loadUrl("about:blank");
            LogHelp.i("URL", mHtmlList.get(0).get("url"));
            LogHelp.i("html", mHtmlList.get(0).get("html"));

            loadData(mHtmlList.get(HtmlIndex).get("html"));
        } else {
        	// The closed status is broadcast only when the last board is closed.
        	onInfoBoardClosed();
            finish();
        }
    }

   
    private void setCheckboxValue() {
        // Flips the field, then setChecked fires the change listener, which writes the same value
        // back.
        mIsChecked = !mIsChecked;
        mCheckbox.setChecked(mIsChecked);
    }

    @Override
    protected WebView getWebView() {
        return mWebView;
    }

    @Override
    public void start(WebView webView, String url, Bitmap bitmap) {
        super.start(webView, url, bitmap);
        // Each load hides the content until end() shows it again.
        getMainLayout().setVisibility(View.GONE);
    }

    @Override
    public void end(WebView webView, String url) {
        super.end(webView, url);

        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams wl = dialogWindow.getAttributes();
        // After loading, the height wraps the page while the width is reset as in onResume.
        wl.width = Tools.dip2px(this, width) - getStatusBarHeight();
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(wl);
        LogHelp.i("load end url: " + url);
        getMainLayout().setVisibility(View.VISIBLE);
        mWebView.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.VISIBLE);
        setCorner();
    }

    @Override
    public void urlLoading(WebView webView, String url) {
        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams wl = dialogWindow.getAttributes();
        wl.width = Tools.dip2px(this, width) - getStatusBarHeight();
        // While a link loads the window is square, its height set to the same value as its width.
        wl.height = Tools.dip2px(this, width)- getStatusBarHeight();

        dialogWindow.setAttributes(wl);
    }

    @Override
    public void error(WebView webView, int errorCode, String description, String url) {
    	// Any load error reports failure by broadcast and ends the activity, even on a later
    	// board.
    	onShowInfoBoardFailed();
        finish();
    }

    // shorter screen side in dp, capped at 500
    private int caculateWebViewWidth() {
        // For example a 1080 x 1920 pixel screen uses 1080; if px2dp turns that into 360 dp it is
        // kept, while a shorter side of 600 dp becomes 500.
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        int screen = 500;
        if (screenWidth > screenHeight) {
            screen = Tools.px2dp(this, screenHeight);
        } else {
            screen = Tools.px2dp(this, screenWidth);
        }
        if (screen >= 500) {
            screen = 500;
        }
        return screen;

    }

    private int getStatusBarHeight() {
        Rect frame = new Rect();
        // The top of the visible display frame gives the status bar height once the window is laid
        // out; a result of 0 triggers the fallback below.
        this.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        LogHelp.i("statusBarHeight window: " + statusBarHeight);
        if (statusBarHeight == 0) {
            try {
                // The fallback reads the static field status_bar_height of the internal dimension
                // class as a resource id and asks the resources for its pixel size; any listed
                // exception is printed and 0 is returned.
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object obj = c.newInstance();
                Field field = c.getField("status_bar_height");
                int x = Integer.parseInt(field.get(obj).toString());
                statusBarHeight = getResources().getDimensionPixelSize(x);
                LogHelp.i("statusBarHeight reflect: " + statusBarHeight);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        }
        return statusBarHeight;
    }
    
    private void setCorner() {
        // A transparent background with 10 dp rounded corners replaces the window background; it
        // is reapplied in onResume and end().
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(Tools.dip2px(this, 10));
        gd.setColor(Color.TRANSPARENT);
        getWindow().setBackgroundDrawable(gd);
    }
    
    /**
     * Reports outcomes through Tools.sendStatusBroadcast: closed after the last board, failed on
     * an empty first page or a load error.
     */
    private void onInfoBoardClosed() {
    	 Tools.sendStatusBroadcast(this, Constants.INFO_BOARD_CLOSED);
    }
    
    private void onShowInfoBoardFailed() {
    	 Tools.sendStatusBroadcast(this, Constants.SHOW_INFO_BOARD_FAILED);
    }
}
