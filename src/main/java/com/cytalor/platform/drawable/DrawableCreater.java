package com.cytalor.platform.drawable;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.comm.Tools;

public class DrawableCreater {

	private DrawableCreater() {
	}

	/**
	 * Rounded background in the web frame colour stored from the navigation config; white while
	 * none is stored or it does not parse.
	 */
	public static Drawable createDialogBackground(Context context) {
		int color = Color.WHITE;
		try {
			color = Color.parseColor(PreferenceHelper.getWebViewFrameColor(context));
		} catch (Exception e) {
		}
		GradientDrawable drawable = new GradientDrawable();
		drawable.setCornerRadius(Tools.dip2px(context, 10));
		drawable.setColor(color);
		return drawable;
	}
}
