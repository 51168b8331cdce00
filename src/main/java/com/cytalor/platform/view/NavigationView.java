/*
 * Shows a navigation bar: a row of equal-width NavigationItemView cells over a background image
 * loaded from the Navigation data. scrollOut slides the bar in from the left and schedules a
 * slide-out after five seconds. A tap on any cell, reported through change, starts the slide-out
 * early. When the slide-out ends, the view goes GONE, MyWindowManager dismisses the bar, and
 * position decides whether the TB icon reappears; ResourceDestory cancels a pending timed hide and
 * detaches the loaded background drawable.
 */
package com.cytalor.platform.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.avazu.lib.imageloader.widget.BaseLazyLoadImageView;
import com.avazu.lib.imageloader.widget.BasicLazyLoadImageView;
import com.cytalor.platform.bean.Navigation;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;
import com.cytalor.platform.manager.MyWindowManager;

public class NavigationView extends RelativeLayout implements
        NavigationItemView.ItemChangeListener {
    private int type = 1;

    private Context context;
    /**
     * Holds 0 after scrollOut, or the index of the tapped cell after change; it is read when the
     * slide-out ends.
     */
    private int position;
    private Animation invisible, visible;
    private BasicLazyLoadImageView background;
    private RelativeLayout main;
    private LinearLayout layout;
    private Navigation info;
    private static final int ANIM_TYPE_VISITLE = -1;
    private static final int ANIM_TYPE_UN_VISITLE = 1;
    /**
     * Kept so ResourceDestory can clear its callback.
     */
    private Drawable layout_bg;
    private static final int SHOW_TIME = 5000;

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView(context);
    }

    public NavigationView(Context context, Navigation info) {
        super(context);
        this.context = context;
        this.info = info;
        initView(context);
    }

    private void initView(Context context) {
        controlInit(context);
    }

    private void controlInit(Context context) {
        main = new RelativeLayout(context);
        addView(main);
        background = new BasicLazyLoadImageView(context);
        LayoutParams params = new LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The background's bottom is pinned to the row with id 10086, set below, so the image
        // stretches to the row's height rather than to its own.
        params.addRule(RelativeLayout.ALIGN_BOTTOM, 10086);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        background.setBackgroundColor(0x7f000000);
        background
                .setImageLoadCompleteCallback(new BaseLazyLoadImageView.ImageLoadCompleteCallback() {

                    @Override
                    public boolean loadComplete(BaseLazyLoadImageView view,
                                                Drawable drawable) {
                        layout_bg = drawable;
                        background.setBackgroundDrawable(drawable);
                        return true;
                    }
                });
        // A bar inflated from a layout has no navigation data, and stays empty.
        if (info != null)
            background.requestDisplayURL(UrlManager.getFullUrl(info
                    .getNavigationBg().getPicUrl()));
        main.addView(background, params);
        params = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        layout = new LinearLayout(context);
        layout.setLayoutParams(params);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setId(10086);
        // Only the slide-in animation is built here; setLayoutGone builds a fresh slide-out each
        // time it runs.
        visible = animVisible(ANIM_TYPE_VISITLE);
        main.addView(layout);
        newLinearLayout();
    }

    /**
     * ANIM_TYPE_VISITLE moves the view from one full width of itself to the left into place. Any
     * other value moves it from place to one width to the left. Both run for 400 ms.
     */
    private Animation animVisible(int animType) {
        TranslateAnimation translateAnimation;
        if (animType == ANIM_TYPE_VISITLE)
            translateAnimation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF,
                    0, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0);
        else
            translateAnimation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                    -1, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0);
        translateAnimation.setDuration(400);
        return translateAnimation;
    }

    public void ResourceDestory() {
        try {
            myHandler.removeCallbacks(removeRun);
            if (layout_bg != null)
                layout_bg.setCallback(null);
        } catch (Exception e) {
        }
    }

    private void newLinearLayout() {
        // Width 0 with weight 1 splits the row evenly, so with four items each gets a quarter. The
        // height is 62 dp passed through Tools.dip2px.
        LinearLayout.LayoutParams layout_btn = new LinearLayout.LayoutParams(
                0, Tools.dip2px(context, 62), 1);
        layout_btn.gravity = Gravity.CENTER_VERTICAL;
        for (int i = 0; info != null && i < info.getNavigation().size(); i++) {
            NavigationItemView item = new NavigationItemView(context,
                    info.getNavigation().get(i), info.getFontColor(), this);
            item.setLayoutParams(layout_btn);
            layout.addView(item);
        }
    }

    /**
     * Reads the row's laid-out height, which is 0 until a layout pass has run.
     */
    public int getViewHeight(){
        return layout.getHeight();
    }

    private void setLayoutGone() {
        try{
            // Cancels the timed hide, so a tap before five seconds does not start a second
            // slide-out.
            myHandler.removeCallbacks(removeRun);
        } catch (Exception e) {
        }
        invisible = animVisible(ANIM_TYPE_UN_VISITLE);
        main.startAnimation(invisible);
        invisible.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                LogHelp.i("INVISIBLE onAnimationEnd");
                NavigationView.this.setVisibility(View.GONE);
                MyWindowManager.getInstance(context).dismissNavigationBar();
                LogHelp.i("animation end position: " + position);
                // Position 0 covers both the timed hide and a tap on the leading cell. Other cells
                // leave the TB icon to their own jump or dialog handling.
                if (position == 0) {
                    MyWindowManager.getInstance(context).setVisibleTBIcon();
                }
            }
        });

    }

    private Runnable removeRun = new Runnable() {

        @Override
        public void run() {
            setLayoutGone();
        }
    };

    private Handler myHandler = new Handler();

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // On a configuration change such as rotation, the bar is torn down and the TB icon is
        // shown, rather than the bar being laid out again.
        MyWindowManager.getInstance(context).destoryNavigationBar();
        MyWindowManager.getInstance(context).setVisibleTBIcon();
        super.onConfigurationChanged(newConfig);
    }

    public void scrollOut() {
        // Resetting to 0 makes the timed hide restore the TB icon when it ends.
        position = 0;
        main.startAnimation(visible);
        myHandler.postDelayed(removeRun, SHOW_TIME);
    }

    @Override
    public void change(int position) {
        this.position = position;
        type = 2;
        setLayoutGone();
    }
}
