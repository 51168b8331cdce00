/*
 * Tests the floating navigation. After login the SDK saves a navigation config in preferences, and
 * showNavigationbar adds an icon and a bar to the window manager as overlay windows. Tapping the
 * icon hides it and shows the bar, whose tab row holds one view per tab. Each tab's type picks its
 * action: start TabActivity with a URL, open the login page, show a dialog or confirm logout. The
 * helpers find the overlays through Robolectric's window manager shadow, and overlay permission is
 * granted before each test unless the test revokes it.
 */
package com.cytalor.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.avazu.lib.imageloader.widget.BasicLazyLoadImageView;
import com.cytalor.platform.bean.NavItemInfo;
import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.view.NavigationItemView;
import com.cytalor.platform.view.NavigationView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest extends SdkTestBase {

	@Before
	public void grantOverlay() {
		// Without this grant, showNavigationbar adds no windows and asks for permission instead.
		ShadowSettings.setCanDrawOverlays(true);
	}

	/** The SDK's overlay windows: the icon and the bar. */
	private List<View> windows() {
		// Views are picked by type, so other windows in the manager are ignored.
		ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		return windowManager.getViews().stream()
				.filter(v -> v instanceof NavigationView || v instanceof BasicLazyLoadImageView).collect(Collectors.toList());
	}

	private View icon() {
		return windows().stream().filter(v -> v instanceof BasicLazyLoadImageView).findFirst().orElse(null);
	}

	private NavigationView bar() {
		return (NavigationView) windows().stream().filter(v -> v instanceof NavigationView).findFirst().orElse(null);
	}

	/** The tabs in the order the bar shows them. */
	private ViewGroup tabs() {
		// The bar's first child holds the layout, and its second child is the tab row; these tests
		// depend on that index.
		ViewGroup main = (ViewGroup) bar().getChildAt(0);
		return (ViewGroup) main.getChildAt(1);
	}

	private void loginWithNavigation() {
		loginAsGame();
		// The navigation JSON is saved in the background after login, so the test waits for it
		// before showing the bar.
		waitFor(() -> !PreferenceHelper.getNavJson(app).isEmpty());
	}

	private void openBar() {
		sdk.showNavigationbar(game);
		// The icon shows first; clicking it swaps the icon for the bar.
		assertEquals(View.VISIBLE, icon().getVisibility());
		icon().performClick();
		assertEquals(View.GONE, icon().getVisibility());
		assertEquals(View.VISIBLE, bar().getVisibility());
	}

	@Test
	public void iconOpensTheBarAndAWebTabOpensTabActivity() {
		loginWithNavigation();
		assertTrue(PreferenceHelper.getTitleFrame(app).contains("Cytalor Center"));
		openBar();
		// The stub server's config yields five tabs, the first a NavigationItemView.
		assertEquals(5, tabs().getChildCount());
		assertTrue(tabs().getChildAt(0) instanceof NavigationItemView);

		tabs().getChildAt(1).performClick();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(TabActivity.class.getName(), started.getComponent().getClassName());
		// The tab's relative web_url is resolved against the local server's host and port.
		assertEquals("http://127.0.0.1:" + server.port() + "/web/tab/account", started.getStringExtra("url"));

		tabs().getChildAt(2).performClick();
		assertEquals(PlatformMainActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aTabOfAnUnknownTypeOpensNothingAndTheIconComesBack() throws Exception {
		loginWithNavigation();
		openBar();
		shadowOf(app).checkActivities(true);
		// Type "7" matches no handled tab type, so clicking it starts nothing and the icon is
		// visible again.
		NavItemInfo soon = new NavItemInfo(new JSONObject().put("position", 5).put("name", "Soon").put("type", "7")
				.put("web_url", "/web/tab/soon"));
		// The view is built on its own but given the live bar, so its click acts on the bar on
		// screen.
		new NavigationItemView(app, soon, "", bar()).performClick();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(View.VISIBLE, icon().getVisibility());
	}

	@Test
	public void theTabRowReportsItsPixelHeight() {
		loginWithNavigation();
		openBar();
		NavigationView bar = bar();
		// Exact width of 480 and unspecified height, so the bar measures to its content.
		bar.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		bar.layout(0, 0, 480, bar.getMeasuredHeight());
		// getViewHeight returns the tab row's height in pixels: 62 dp converted at the device
		// density.
		assertEquals(Tools.dip2px(app, 62), bar.getViewHeight());
	}

	@Test
	public void aBarInflatedFromALayoutStartsWithoutTabs() {
		// The attribute-set constructor builds the same layout with no config, so the tab row is
		// empty.
		NavigationView bar = new NavigationView(app, Robolectric.buildAttributeSet().build());
		assertEquals(0, ((ViewGroup) ((ViewGroup) bar.getChildAt(0)).getChildAt(1)).getChildCount());
	}

	@Test
	public void aTabWithADialogShowsItsButtons() {
		loginWithNavigation();
		openBar();
		tabs().getChildAt(3).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog tab puts its link on the negative button ("Forum") and the dismissal on the
		// positive one ("Later").
		assertEquals("Forum", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The button's action is posted to the main looper, so idling runs it before the started
		// activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://127.0.0.1:" + server.port() + "/web/tab/forum",
				shadowOf(app).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void theLogoutTabLogsOutAfterYes() {
		loginWithNavigation();
		openBar();
		tabs().getChildAt(4).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("YES", confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// Confirming logs out: EXIT_ACCOUNT is reported, the stored uid is cleared and both
		// overlay windows are removed.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForStatus(Constants.EXIT_ACCOUNT);
		assertEquals("", PreferenceHelper.getUid(app));
		assertTrue(windows().isEmpty());
	}

	@Test
	public void theBarHidesAfterFiveSecondsAndTheIconComesBack() {
		loginWithNavigation();
		openBar();
		// Six seconds of virtual time pass the bar's five-second auto hide.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(View.GONE, bar().getVisibility());
		assertEquals(View.VISIBLE, icon().getVisibility());
	}

	@Test
	public void draggingTheIconKeepsItsPlaceAndDoesNotOpenTheBar() {
		loginWithNavigation();
		sdk.showNavigationbar(game);
		View icon = icon();
		long now = SystemClock.uptimeMillis();
		icon.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// The finger moves 100 by 150 pixels, so this counts as a drag: the offset is stored as
		// the icon position and the bar is never created.
		icon.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 110, 160, 0));
		icon.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 110, 160, 0));
		assertEquals(100, PreferenceHelper.getNavX(app));
		assertEquals(150, PreferenceHelper.getNavY(app));
		assertNull(bar());

		// Down and up at the same point make a tap, which does open the bar.
		icon.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_DOWN, 110, 160, 0));
		icon.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 110, 160, 0));
		assertEquals(View.VISIBLE, bar().getVisibility());
	}

	@Test
	public void hideRemoveAndCloseTheNavigationBar() {
		loginWithNavigation();
		sdk.showNavigationbar(game);
		// Starting TabActivity hides the icon while the tab page is up.
		Robolectric.buildActivity(TabActivity.class, new Intent().putExtra("url", "http://127.0.0.1/web/tab/x")).setup();
		assertEquals(View.GONE, icon().getVisibility());

		sdk.showNavigationbar(game);
		// invisibleNavigationbar hides a shown icon; onDestoryNavigationbar then removes both
		// windows.
		sdk.invisibleNavigationbar(game);
		assertEquals(View.GONE, icon().getVisibility());

		sdk.onDestoryNavigationbar(game);
		assertTrue(windows().isEmpty());

		// After closeNavigationbar with true, showing the navigation again adds no windows.
		sdk.closeNavigationbar(game, true);
		sdk.showNavigationbar(game);
		assertTrue(windows().isEmpty());
	}

	@Test
	public void withoutOverlayPermissionTheSdkAsksForIt() {
		// Revoked before login, so the SDK shows a dialog asking for the permission instead of
		// adding windows.
		ShadowSettings.setCanDrawOverlays(false);
		loginWithNavigation();
		sdk.showNavigationbar(game);
		assertTrue(windows().isEmpty());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog's positive button starts the overlay permission settings for a result from
		// the game activity and clears the flag for showing that request again.
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(game).getNextStartedActivityForResult().intent.getAction());
		assertFalse(PreferenceHelper.getAlertPermissionShow(app));
	}

	@Test
	public void aFailedConfigFetchLeavesNoNavigation() {
		// With the first config fetch failing there is no config, so showing the navigation adds
		// no icon.
		server.failNext("/api/navigation", 1);
		loginAsGame();
		waitForRequest("/api/navigation");
		shadowOf(Looper.getMainLooper()).idle();
		sdk.showNavigationbar(game);
		assertNull(icon());
	}
}
