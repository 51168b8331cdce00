package com.cytalor.platform.view;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Root layout of the SDK's web pages.
 */
public class MainLayout extends RelativeLayout {

	public MainLayout(Context context) {
		super(context);
	}

	/**
	 * Adds the page view with the layout params it carries.
	 */
	public void addWorkFrame(View view) {
		addView(view);
	}

	/**
	 * Shows the layout, hidden while a page loads, so the error page is seen.
	 */
	public void showPageError() {
		setVisibility(View.VISIBLE);
	}
}
