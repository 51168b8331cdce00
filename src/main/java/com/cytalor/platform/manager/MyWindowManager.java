package com.cytalor.platform.manager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.avazu.lib.imageloader.widget.BasicLazyLoadImageView;
import com.cytalor.platform.bean.Navigation;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;
import com.cytalor.platform.view.NavigationView;

/**
 * The floating "TB" icon and the navigation bar, each in an overlay window of the application.
 * The icon can be dragged, and its place is kept in NavX/NavY; a tap opens the bar in its place.
 */
public class MyWindowManager {
	private static MyWindowManager instance;

	private final Context context;
	private final WindowManager windowManager;
	private Navigation navigation;
	private BasicLazyLoadImageView tbButton;
	private WindowManager.LayoutParams tbParams;
	private NavigationView navigationView;

	private MyWindowManager(Context context) {
		this.context = context;
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

	public static synchronized MyWindowManager getInstance(Context context) {
		if (instance == null) {
			instance = new MyWindowManager(context.getApplicationContext());
		}
		return instance;
	}

	private static int overlayType() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
				: WindowManager.LayoutParams.TYPE_PHONE;
	}

	private static WindowManager.LayoutParams overlayParams(int width, int height, int x, int y) {
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height, overlayType(),
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.x = x;
		params.y = y;
		return params;
	}

	public void setNavigation(Navigation navigation) {
		this.navigation = navigation;
	}

	public void showTbButton(Context context, Navigation navigation) {
		this.navigation = navigation;
		if (tbButton != null) {
			tbButton.setVisibility(View.VISIBLE);
			return;
		}
		tbButton = new BasicLazyLoadImageView(this.context);
		if (navigation.getNavigationIcon() != null) {
			tbButton.requestDisplayURL(UrlManager.getFullUrl(navigation.getNavigationIcon().getPicUrl()));
		}
		int size = Tools.dip2px(this.context, 50);
		tbParams = overlayParams(size, size, PreferenceHelper.getNavX(this.context), PreferenceHelper.getNavY(this.context));
		tbButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNavigationBar();
			}
		});
		tbButton.setOnTouchListener(new View.OnTouchListener() {
			private final int touchSlop = ViewConfiguration.get(MyWindowManager.this.context).getScaledTouchSlop();
			private float downX, downY;
			private int startX, startY;
			private boolean dragging;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					downX = event.getRawX();
					downY = event.getRawY();
					startX = tbParams.x;
					startY = tbParams.y;
					dragging = false;
					break;
				case MotionEvent.ACTION_MOVE:
					float dx = event.getRawX() - downX;
					float dy = event.getRawY() - downY;
					if (dragging || Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
						dragging = true;
						tbParams.x = startX + (int) dx;
						tbParams.y = startY + (int) dy;
						windowManager.updateViewLayout(v, tbParams);
					}
					break;
				case MotionEvent.ACTION_UP:
					if (dragging) {
						PreferenceHelper.setNavX(MyWindowManager.this.context, tbParams.x);
						PreferenceHelper.setNavY(MyWindowManager.this.context, tbParams.y);
					} else {
						v.performClick();
					}
					break;
				}
				return true;
			}
		});
		windowManager.addView(tbButton, tbParams);
	}

	/**
	 * Hides the icon and slides the navigation bar out at the icon's height.
	 */
	private void showNavigationBar() {
		if (navigation == null) {
			return;
		}
		dismisTbButton();
		if (navigationView == null) {
			navigationView = new NavigationView(context, navigation);
			windowManager.addView(navigationView, overlayParams(WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.WRAP_CONTENT, 0, tbParams == null ? 0 : tbParams.y));
		}
		navigationView.setVisibility(View.VISIBLE);
		navigationView.scrollOut();
	}

	/**
	 * Shows the icon again for the navigation kept from the config.
	 */
	public void setVisibleTBIcon() {
		if (navigation != null) {
			showTbButton(context, navigation);
		}
	}

	public void dismisTbButton() {
		if (tbButton != null) {
			tbButton.setVisibility(View.GONE);
		}
	}

	public void dismissNavigationBar() {
		if (navigationView != null) {
			navigationView.setVisibility(View.GONE);
		}
	}

	public void destoryTbButton() {
		if (tbButton != null) {
			windowManager.removeView(tbButton);
			tbButton = null;
		}
	}

	public void destoryNavigationBar() {
		if (navigationView != null) {
			navigationView.ResourceDestory();
			windowManager.removeView(navigationView);
			navigationView = null;
		}
	}

	/**
	 * Hides both windows while one of the SDK's pages shows.
	 */
	public void invisibleNavigationbar() {
		dismisTbButton();
		dismissNavigationBar();
	}

	/**
	 * Removes both windows and forgets the navigation.
	 */
	public void release() {
		destoryTbButton();
		destoryNavigationBar();
		navigation = null;
	}

	public void showConfirmDialog(Context context, String title, String yes, String no,
			DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
		AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setPositiveButton(yes, yesListener)
				.setNegativeButton(no, noListener).create();
		dialog.getWindow().setType(overlayType());
		dialog.show();
	}
}
