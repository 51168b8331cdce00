/*
 * Builds a web page title bar whose look comes from a Frame: a back button on the left, a centred
 * icon and title, and a full-size background image. The stored frame is read from preferences
 * once, when the view is created. setFrameOutside lays another frame over it, and
 * clearOutsideFrame goes back to the stored one. setFrameData applies only non-empty fields, so a
 * later frame changes only what it names; a null mBackBtn marks a bar whose child views were never
 * built, and every update checks it.
 */
package com.cytalor.platform.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avazu.lib.imageloader.widget.BasicLazyLoadImageView;
import com.cytalor.platform.bean.Frame;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewTitleBar extends RelativeLayout {

    /**
     * Frame passed in through setFrameOutside; null when none is in use.
     */
    private Frame mFrameFromNet;
    /**
     * Frame parsed from the stored JSON, kept so clearOutsideFrame can apply it again.
     */
    private Frame mFrame;

    //BACK BUTTON
    private BasicLazyLoadImageView mBackBtn;

    //MIDDLE TITLE
    private TextView mTitleTextView;
    private LinearLayout mMiddleTitle;
    private BasicLazyLoadImageView mTitleImageView;

    // BACKGROUND
    private BasicLazyLoadImageView mBackground;

    /**
     * Click handler for the whole 60 dp back area, not just the icon.
     */
    private OnClickListener mBackClick;

    public WebViewTitleBar(Context context, OnClickListener mBackClick) {
        super(context);
        this.mBackClick = mBackClick;
        initView(context);
    }

    private void initView(Context context) {
        // Child views are built only when the stored string is non-empty and parses as JSON. An
        // empty value hides the bar and leaves mBackBtn and the other views null, and setFrameData
        // then applies nothing.
        final String titleString = PreferenceHelper.getTitleFrame(context);
        LogHelp.i("freameString: " + titleString);
        if (!TextUtils.isEmpty(titleString)) {
            try {
                JSONObject jsonObject = new JSONObject(titleString);
                mFrame = new Frame(jsonObject);

                initBack(context);
                initTitle(context);
                initBackground(context);
                setFrameData(mFrame);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            setVisibility(View.GONE);
        }
    }

    private void initBack(Context context) {
        LinearLayout mBackLayout = new LinearLayout(context);
        mBackLayout.setOrientation(LinearLayout.HORIZONTAL);
        mBackLayout.setGravity(Gravity.CENTER);
        // The 60 dp touch area holds a 35 dp icon centred inside it, so taps near the icon still
        // count.
        LayoutParams layoutParams = new LayoutParams(Tools.dip2px(context, 60), Tools.dip2px(context, 60));
        layoutParams.addRule(ALIGN_PARENT_LEFT);
        mBackLayout.setLayoutParams(layoutParams);
        mBackLayout.setOnClickListener(mBackClick);

        // Pressed entry first, because the empty state set matches every state and
        // StateListDrawable uses the first match.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0x7f000000));
        drawable.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        mBackLayout.setBackgroundDrawable(drawable);

        addView(mBackLayout);

        mBackBtn = new BasicLazyLoadImageView(context);
        int width = Tools.dip2px(context, 35);
        LinearLayout.LayoutParams backBtnLayoutParams = new LinearLayout.LayoutParams(width, width);
        mBackBtn.setLayoutParams(backBtnLayoutParams);
        mBackBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mBackLayout.addView(mBackBtn);
    }

    private void initTitle(Context context) {
        mMiddleTitle = new LinearLayout(context);
        mMiddleTitle.setOrientation(LinearLayout.HORIZONTAL);
        mMiddleTitle.setGravity(Gravity.CENTER_VERTICAL);
        // 50 dp high and centred in the bar, independent of the back button's width.
        LayoutParams middleTitleLayoutParams = getMiddleViewLayoutParams(context);
        addView(mMiddleTitle, middleTitleLayoutParams);

        initTitleImage(context);
        initTitleText(context);
    }

    private void initTitleImage(Context context) {
        mTitleImageView = new BasicLazyLoadImageView(context);
        LinearLayout.LayoutParams titleImageViewLayoutParams =
                new LinearLayout.LayoutParams(Tools.dip2px(context, 35), Tools.dip2px(context, 35));

        mTitleImageView.setLayoutParams(titleImageViewLayoutParams);
        mTitleImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Hidden until a frame supplies an icon URL.
        mTitleImageView.setVisibility(View.GONE);
        mMiddleTitle.addView(mTitleImageView);
    }

    private void initTitleText(Context context) {
        mTitleTextView = new TextView(context);
        LinearLayout.LayoutParams titleInfoLayoutParams =
                new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Tools.dip2px(context, 50));

        mTitleTextView.setLayoutParams(titleInfoLayoutParams);
        // A single line ending in an ellipsis within the width cap, so long titles stay clear of
        // the back area.
        mTitleTextView.setMaxWidth(getMiddleMaxWidth(context));
        mTitleTextView.setSingleLine(true);
        mTitleTextView.setEllipsize(TextUtils.TruncateAt.END);
        // The one-argument setTextSize uses sp.
        mTitleTextView.setTextSize(18);
        mTitleTextView.setTextColor(Color.WHITE);
        mTitleTextView.setGravity(Gravity.CENTER);

        mMiddleTitle.addView(mTitleTextView);
    }


    private void initBackground(Context context) {
        mBackground = new BasicLazyLoadImageView(context);
        LayoutParams backgroundLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mBackground.setScaleType(ImageView.ScaleType.FIT_XY);
        mBackground.setLayoutParams(backgroundLayoutParams);

        // Index 0 puts the background behind the back and title views added earlier.
        addView(mBackground, 0);
    }

    private LayoutParams getMiddleViewLayoutParams(Context context) {
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, Tools.dip2px(context, 50));
        layoutParams.addRule(CENTER_IN_PARENT);
        return layoutParams;
    }

    private int getMiddleMaxWidth(Context context) {
        // The cap is the screen width less Tools.dip2px(context, 170). If that call gives 510 px
        // on a 1080 px-wide screen, titles get at most 570 px.
        return context.getResources().getDisplayMetrics().widthPixels - Tools.dip2px(context, 170);
    }


    public void setFrameOutside(Frame frame) {
        // Applied over whatever is already shown, so fields the outside frame leaves empty keep
        // the stored frame's values.
        this.mFrameFromNet = frame;
        setFrameData(mFrameFromNet);
    }

    /**
     * Drops the outside frame and shows the stored frame again.
     */
    public void clearOutsideFrame() {
        // The icon, title and colour go back to their start before the stored frame's non-empty
        // fields are reapplied. Images set by the outside frame remain where it has none.
        mFrameFromNet = null;
        if (mBackBtn != null) {
            mTitleImageView.setVisibility(View.GONE);
            mTitleTextView.setText("");
            mTitleTextView.setTextColor(Color.WHITE);
        }
        setFrameData(mFrame);
    }

    /**
     * Applies the non-empty values of the given frame to the title bar.
     */
    private void setFrameData(Frame frame) {
        // All child views are built together, so a null mBackBtn means none of them exist.
        if (frame == null || mBackBtn == null) {
            return;
        }

        String back = frame.getBack();
        if (!TextUtils.isEmpty(back)) {
            mBackBtn.requestDisplayURL(UrlManager.getFullUrl(back));
        }

        String title = frame.getTitle();
        if (!TextUtils.isEmpty(title)) {
            mTitleTextView.setText(title);
        }

        String imageIcon = frame.getIcon();
        if (!TextUtils.isEmpty(imageIcon)) {
            mTitleImageView.requestDisplayURL(UrlManager.getFullUrl(imageIcon));
            mTitleImageView.setVisibility(VISIBLE);
        }

        String back_ground = frame.getBg();
        if (!TextUtils.isEmpty(back_ground)) {
            mBackground.requestDisplayURL(UrlManager.getFullUrl(back_ground));
        }

        String fontColor = frame.getFontColor();
        // A colour string that Color.parseColor rejects is ignored, and the previous text colour
        // stays.
        if(!TextUtils.isEmpty(fontColor)){
            try{
                int color = Color.parseColor(fontColor);
                mTitleTextView.setTextColor(color);
            }catch (Exception e){}
        }
    }
}
