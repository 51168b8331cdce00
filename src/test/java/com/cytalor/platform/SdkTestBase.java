package com.cytalor.platform;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.cytalor.platform.billing.CheckBillingHandler;
import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.FloatViewUtils;
import com.cytalor.platform.comm.LanguageUtil;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.UrlManager;
import com.cytalor.platform.manager.MyWindowManager;
import com.cytalor.stubs.PlatformServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in platform server, points the SDK at it and plays the game's part: a plain
 * Activity and a receiver for the status broadcast. The SDK's singletons outlive a Robolectric
 * test, so they are dropped before each one.
 */
public abstract class SdkTestBase {
	protected static final String DEVICE_ID = "device-0001";
	protected PlatformServer server;
	protected Application app;
	protected Activity game;
	protected CytalorGameSDK sdk;
	protected final List<Integer> statuses = new CopyOnWriteArrayList<>();

	@Before
	public void startGame() throws Exception {
		for (Class<?> c : new Class<?>[] { CytalorGameSDK.class, LoginUtil.class, MyWindowManager.class,
				FloatViewUtils.class, CheckBillingHandler.class }) {
			Field field = c.getDeclaredField("instance");
			field.setAccessible(true);
			field.set(null, null);
		}
		UrlManager.HTTP = "http://";
		Constants.bIsPayTest = false;
		ShadowLog.clear();
		server = PlatformServer.start(0);
		app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				statuses.add(intent.getIntExtra("status", -1));
			}
		}, new IntentFilter(app.getPackageName() + Constants.NOTICE_ACTION), Context.RECEIVER_NOT_EXPORTED);
		game = Robolectric.buildActivity(Activity.class).setup().get();
		sdk = CytalorGameSDK.getInstance();
		sdk.setEnableDebug(true);
		sdk.setDebugHost("127.0.0.1:" + server.port());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The first view of the type in the tree. */
	protected static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Runs the main looper until the condition holds, while background tasks finish. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in time");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	protected void waitForStatus(int status) {
		waitFor(() -> statuses.contains(status));
	}

	protected List<Map<String, String>> requests(String path) {
		return server.requests(path);
	}

	protected void waitForRequest(String path) {
		waitFor(() -> !server.requests(path).isEmpty());
	}

	/** The game's start: initialize, then the automatic login, which must succeed; then the strings arrive. */
	protected void loginAsGame() {
		sdk.initialize(game, "app-7", 1);
		sdk.login(game);
		waitForStatus(Constants.LOGIN_SUCCESS);
		waitFor(() -> LanguageUtil.getString(app, LanguageUtil.STRING_ID.tb_login_success).equals("Welcome back"));
	}
}
