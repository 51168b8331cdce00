/*
 * Builds dialogs for requests that come from a web page's JavaScript. createAlertFromJs turns an
 * AlertInfo's button list into a platform AlertDialog: up to three buttons use the built-in button
 * slots, and more use a list. Every click calls back into the WebView by loading a "javascript:"
 * URL. The private helpers build a custom layout with a centered title and a divider, a text
 * button that dismisses its dialog before running its listener, and the title array for the list
 * form.
 */
package com.cytalor.platform.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cytalor.platform.bean.AlertInfo;
import com.cytalor.platform.bean.ButtonInfo;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.drawable.DrawableCreater;

import java.util.ArrayList;

public class DialogCreater {

	/**
	 * Fixed view ids used as anchors for RelativeLayout rules; in createCommonLayout the divider
	 * is placed below the view carrying ID_MSG_VIEW.
	 */
	private static final int ID_VDIVIDER = 10000;
	private static final int ID_HDIVIDER = 10010;
	private static final int ID_MSG_VIEW = 10086;

	/**
	 * Only static factory methods are offered, so instances are not created.
	 */
	private DialogCreater() {
	}

	/**
	 * The button count picks the layout. One button uses the neutral slot, two use negative then
	 * positive, and three use negative, neutral, positive, following list order. More than three
	 * become a list of items. With zero buttons no branch matches, so the dialog has no title,
	 * message or buttons.
	 */
	public static Dialog createAlertFromJs(Context context, final WebView web, final AlertInfo alertInfo) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (alertInfo.buttons.size() == 1) {
			builder.setMessage(alertInfo.message);
			builder.setTitle(alertInfo.title);
			builder.setNeutralButton(alertInfo.buttons.get(0).button_title, new DialogClickListener(web, alertInfo.buttons.get(0)));
		}
		if (alertInfo.buttons.size() == 2) {
			builder.setMessage(alertInfo.message);
			builder.setTitle(alertInfo.title);
			builder.setNegativeButton(alertInfo.buttons.get(0).button_title, new DialogClickListener(web, alertInfo.buttons.get(0)));
			builder.setPositiveButton(alertInfo.buttons.get(1).button_title, new DialogClickListener(web, alertInfo.buttons.get(1)));
		}
		if (alertInfo.buttons.size() == 3) {
			builder.setMessage(alertInfo.message);
			builder.setTitle(alertInfo.title);
			builder.setNegativeButton(alertInfo.buttons.get(0).button_title, new DialogClickListener(web, alertInfo.buttons.get(0)));
			builder.setNeutralButton(alertInfo.buttons.get(1).button_title, new DialogClickListener(web, alertInfo.buttons.get(1)));
			builder.setPositiveButton(alertInfo.buttons.get(2).button_title, new DialogClickListener(web, alertInfo.buttons.get(2)));
		}
		if (alertInfo.buttons.size() > 3) {
			// setItems is used without setMessage, so the message is folded into the title, e.g.
			// title "Pay" and message "Choose one" give "Pay: Choose one".
			builder.setTitle(alertInfo.title + ": " + alertInfo.message);
			// The items come from toCharSequences in list order, so the clicked index 'which' maps
			// straight back to the matching ButtonInfo.
			builder.setItems(toCharSequences(alertInfo.buttons), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					ButtonInfo buttonInfo = alertInfo.buttons.get(which);
					// Buttons flagged as having no callback do nothing; otherwise the named page
					// function is called with no arguments, e.g. callback "onPay" loads
					// "javascript: onPay()".
					if (!ButtonInfo.isNoCallback(buttonInfo)) {
						web.loadUrl("javascript: " + buttonInfo.button_callback + "()");
					}
				}
			});
		}
		return builder.create();
	}
	
	/**
	 * Returns a layout with the dialog background and a black 16sp title, centered horizontally,
	 * with 30dp top and bottom margins and 10dp side margins. A 2dp gray full-width divider sits
	 * directly below the title, and callers add further views to it.
	 */
	private static RelativeLayout createCommonLayout(Context context, String title) {
		RelativeLayout layout = new RelativeLayout(context);
		layout.setBackgroundDrawable(DrawableCreater.createDialogBackground(context));

		// title
		TextView tvTitle = new TextView(context);
		tvTitle.setText(title);
		tvTitle.setTextColor(Color.BLACK);
		tvTitle.setTextSize(16);
		// The divider's BELOW rule refers to this id, so the title must carry it for the divider
		// to sit under the text.
		tvTitle.setId(ID_MSG_VIEW);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
		        RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.topMargin = Tools.dip2px(context, 30);
		params.bottomMargin = Tools.dip2px(context, 30);
		params.leftMargin = Tools.dip2px(context, 10);
		params.rightMargin = Tools.dip2px(context, 10);
		layout.addView(tvTitle, params);

		View line = new View(context);
		line.setBackgroundColor(0xffc8c8c8);
		line.setId(ID_HDIVIDER);
		RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
		        Tools.dip2px(context, 2));
		lineParams.addRule(RelativeLayout.BELOW, ID_MSG_VIEW);
		layout.addView(line, lineParams);
		return layout;
	}

	/**
	 * Makes a centered blue text button labelled from a string resource id. A click first
	 * dismisses the given dialog, then runs onclick; either may be null and is then skipped.
	 */
	private static TextView createButton(Context context, final Dialog dialog, int strId, final View.OnClickListener onclick) {
		TextView button = new TextView(context);
		button.setText(strId);
		button.setTextColor(0xFF0000FF);
		button.setTextSize(16);
		// Alpha is zero, so the background is fully transparent and only the text shows.
		button.setBackgroundColor(0x00FFFFFF);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (dialog != null) {
					dialog.dismiss();
				}
				if (onclick != null) {
					onclick.onClick(view);
				}
			}
		});
		button.setGravity(Gravity.CENTER);
		return button;
	}

	/**
	 * Null input gives null. Titles keep list order, so item index i is the title of
	 * buttons.get(i).
	 */
	private static CharSequence[] toCharSequences(ArrayList<ButtonInfo> buttons) {
		if (buttons == null) {
			return null;
		}
		CharSequence[] titles = new CharSequence[buttons.size()];
		for (int i = 0; i < buttons.size(); i++) {
			titles[i] = buttons.get(i).button_title;
		}
		return titles;
	}
}
