/*
 * Builds one tappable cell of a navigation bar from a NavItemInfo: an icon loaded from a URL and,
 * except for the item at position 0, a text label. A tap first reports the item's position to the
 * ItemChangeListener. For a non-zero position it then either opens the item's target through
 * jumpByType or shows the item's NavDialogInfo as a system-window AlertDialog, whose buttons also
 * lead to jumpByType. Paths that end without opening an activity ask MyWindowManager to show the
 * TB icon again.
 */
package com.cytalor.platform.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avazu.lib.imageloader.widget.BasicLazyLoadImageView;
import com.cytalor.platform.PlatformMainActivity;
import com.cytalor.platform.TabActivity;
import com.cytalor.platform.bean.NavButtonInfo;
import com.cytalor.platform.bean.NavDialogInfo;
import com.cytalor.platform.bean.NavItemInfo;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;
import com.cytalor.platform.manager.MyWindowManager;

import java.util.ArrayList;

public class NavigationItemView extends LinearLayout implements
        View.OnClickListener {
    /**
     * Only the second constructor sets this and the other fields below; the AttributeSet
     * constructor leaves them null.
     */
    private Context context;
    private String text;
    /**
     * Position 0 marks the leading item: it gets a larger icon and no label, and a tap on it does
     * nothing beyond notifying the listener.
     */
    private int position;
    private ItemChangeListener change;
    private NavItemInfo itemInfo;

    public NavigationItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NavigationItemView(Context context, NavItemInfo info, String fontColor, ItemChangeListener change) {
        super(context);
        this.context = context;
        this.text = info.getName();
        this.position = info.getPosition();
        this.change = change;
        this.itemInfo = info;
        this.setOrientation(LinearLayout.VERTICAL);
        this.setWeightSum(1);
        this.setGravity(Gravity.CENTER);
        this.setOnClickListener(this);
        TextView tv = new TextView(context);
        BasicLazyLoadImageView iv = new BasicLazyLoadImageView(context);
        LinearLayout.LayoutParams ivlayout;
        // The position-0 icon is 35 dp square and the others are 26 dp, each with a 5 dp top
        // margin.
        if(position == 0){
            ivlayout = new LinearLayout.LayoutParams(Tools.dip2px(context,35), Tools.dip2px(context,35));
        } else {
            ivlayout = new LinearLayout.LayoutParams(Tools.dip2px(context,26), Tools.dip2px(context,26));
        }
        ivlayout.topMargin= Tools.dip2px(context,5);
        iv.requestDisplayURL(UrlManager.getFullUrl(info.getImageUrl()));
        iv.setLayoutParams(ivlayout);
        this.addView(iv);
        if(position!=0) {
            LayoutParams layout = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layout.topMargin = Tools.dip2px(context, 5);
            layout.bottomMargin = Tools.dip2px(context, 5);
            tv.setLayoutParams(layout);
            // White is the default. A fontColor that Color.parseColor rejects, such as an unknown
            // colour name, is swallowed by the catch and the label stays white.
            tv.setTextColor(0xffffffff);
            tv.setText(text);
            // Sized in sp, so the label scales with the user's font size setting.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            tv.setGravity(Gravity.CENTER);
            if(!TextUtils.isEmpty(fontColor)) {
                try{
                    int color = Color.parseColor(fontColor);
                    tv.setTextColor(color);
                }catch (Exception e){}
            }
            this.addView(tv);
        }
        setStateDrawable();
    }

    /**
     * When pressed, the cell shows a half-transparent black overlay. The empty state set matches
     * every state, so it must be added after the pressed entry, because StateListDrawable uses the
     * first entry that matches.
     */
    private void setStateDrawable(){
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0x7f000000));
        drawable.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        this.setBackgroundDrawable(drawable);
    }

    @Override
    public void onClick(View v) {
        // The listener is told first, so in NavigationView the bar has already started hiding
        // before any dialog or activity opens.
        change.change(position);
        if(position!=0) {
            // A dialog, when present, takes precedence over the item's own type and URL.
            NavDialogInfo navDialog = itemInfo.getDialog();
            if(navDialog==null){
                jumpByType(itemInfo.getType(), itemInfo.getWebUrl());
            }else{
                showDialog(navDialog);
            }
        }
    }

    public interface ItemChangeListener {
        void change(int position);
    }

    /**
     * Binds one NavButtonInfo to a dialog button. A null info or an empty button URL only shows
     * the TB icon again instead of navigating.
     */
    private class NavDialogClickListener implements DialogInterface.OnClickListener{

        private NavButtonInfo buttonInfo;
        private NavDialogClickListener(NavButtonInfo info){
            buttonInfo = info;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(buttonInfo==null || TextUtils.isEmpty(buttonInfo.getButton_url())){
                MyWindowManager.getInstance(context).setVisibleTBIcon();
            }else {
                jumpByType(buttonInfo.getType(), buttonInfo.getButton_url());
            }
        }
    }

    private void showDialog(final NavDialogInfo dialogInfo){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Buttons map by count. One becomes the neutral button; two become negative then positive;
        // three become negative, neutral and positive in list order. An empty list returns before
        // the dialog is created, so nothing is shown.
        int size = dialogInfo.getButton().size();
        if(size==0){
            return;
        }else if(size == 1){
            NavButtonInfo btn = dialogInfo.getButton().get(0);
            builder.setNeutralButton(btn.getButton_title(), new NavDialogClickListener(btn));
            builder.setMessage(dialogInfo.getMessage()).setTitle(dialogInfo.getTitle());
        }else if(size == 2){
            NavButtonInfo btn = dialogInfo.getButton().get(0);
            builder.setNegativeButton(btn.getButton_title(), new NavDialogClickListener(btn));
            btn = dialogInfo.getButton().get(1);
            builder.setPositiveButton(btn.getButton_title(), new NavDialogClickListener(btn));
            builder.setMessage(dialogInfo.getMessage()).setTitle(dialogInfo.getTitle());
        }else if(size == 3){
            NavButtonInfo btn = dialogInfo.getButton().get(0);
            builder.setNegativeButton(btn.getButton_title(), new NavDialogClickListener(btn));
            btn = dialogInfo.getButton().get(1);
            builder.setNeutralButton(btn.getButton_title(), new NavDialogClickListener(btn));
            btn = dialogInfo.getButton().get(2);
            builder.setPositiveButton(btn.getButton_title(), new NavDialogClickListener(btn));
            builder.setMessage(dialogInfo.getMessage()).setTitle(dialogInfo.getTitle());
        }else if(size > 3){
            builder.setItems(buttonInfoToStrings(dialogInfo.getButton()), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    NavButtonInfo btn = dialogInfo.getButton().get(which);
                    if(btn==null || TextUtils.isEmpty(btn.getButton_url())){
                        MyWindowManager.getInstance(context).setVisibleTBIcon();
                    }else {
                        jumpByType(btn.getType(), btn.getButton_url());
                    }
                }
            });
            // Title and message are joined into the title, because an AlertDialog with a message
            // set shows the message in place of the item list.
            builder.setTitle(dialogInfo.getTitle() + ": " + dialogInfo.getMessage());
        }
        AlertDialog dialog = builder.create();
        // Each branch gives the dialog's window a system overlay type so it can appear outside an
        // activity, chosen by API level. API 26 and up use TYPE_APPLICATION_OVERLAY, 25 uses
        // TYPE_PHONE, 20 to 24 use TYPE_TOAST, and 19 or lower use TYPE_PHONE; for example, API 23
        // lands in the TYPE_TOAST branch. The type is set before show().
        if (android.os.Build.VERSION.SDK_INT > 19) {
            if(android.os.Build.VERSION.SDK_INT > 24) {
                if (Build.VERSION.SDK_INT >= 26) {
                    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                }else{
                    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
                }
            } else {
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
            }
        } else {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
        }
        dialog.show();
    }

    /**
     * Type "0" opens TabActivity and "2" opens PlatformMainActivity. Type "1" asks for logout
     * confirmation and returns without starting an activity; any other type only shows the TB icon
     * again.
     */
    private void jumpByType(String type, String url) {
        // The URL extra is resolved through UrlManager.getFullUrl before the type is checked.
        // Android requires NEW_TASK when an activity is started from a context that is not an
        // Activity.
        Intent intent = new Intent();
        intent.putExtra("url", UrlManager.getFullUrl(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (NavItemInfo.NAV_ITEM_TYPE_WEB.equals(type)) {
            intent.setClass(context, TabActivity.class);
        } else if (NavItemInfo.NAV_ITEM_TYPE_SMALL_WEB.equals(type)) {
            intent.setClass(context, PlatformMainActivity.class);
        } else if (NavItemInfo.NAV_ITEM_TYPE_LOGOUT.equals(type)) {
            showLogOutConfirm();
            return;
        } else {
            MyWindowManager.getInstance(context).setVisibleTBIcon();
            return;
        }
        context.startActivity(intent);
    }

    /**
     * Titles stay in list order, so a list index maps straight back to buttons.get(index). A null
     * list yields null.
     */
    private CharSequence[] buttonInfoToStrings(ArrayList<NavButtonInfo> buttons){
        if(buttons==null){
            return null;
        }
        CharSequence[] titles = new CharSequence[buttons.size()];
        for(int i = 0; i < buttons.size(); i++){
            titles[i] = buttons.get(i).getButton_title();
        }
        return titles;
    }

    /**
     * YES runs the client logout; NO only shows the TB icon again.
     */
    private void showLogOutConfirm(){
        MyWindowManager.getInstance(context).showConfirmDialog(context, "Logout?", "YES", "NO",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                doLogout();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MyWindowManager.getInstance(context).setVisibleTBIcon();
                            }
                        });
    }

    private void doLogout(){
        LoginUtil.getInstance().clientLogout(context);
    }
}
