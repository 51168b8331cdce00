/*
 * A process-wide singleton that loads the floating navigation-bar setup and shows it. getConfig
 * starts a worker thread that posts the server reply to a Handler. The Handler parses it, falling
 * back to navigation JSON cached in preferences when the reply is null, not 200, or malformed. It
 * then stores a changed version code, gives the navigation to MyWindowManager and, unless the bar
 * is closed, shows the floating button when the SDK reports isInMyApp and the user is logged in.
 * On Android O and later it first checks overlay permission. Finally it preloads the bar's images.
 */
package com.cytalor.platform.comm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;

import com.avazu.lib.imageloader.widget.BasicLazyLoadImageView;
import com.cytalor.platform.CytalorGameSDK;
import com.cytalor.platform.bean.NavItemInfo;
import com.cytalor.platform.bean.Navigation;
import com.cytalor.platform.http.HttpTools;
import com.cytalor.platform.manager.MyWindowManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FloatViewUtils {
	/**
	 * Marks the worker-to-handler message, so handleMessage ignores any other what value.
	 */
	private static final int MSG_GET_CONFIG = 10086;

	private static volatile FloatViewUtils instance;

	private Context context;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			LogHelp.i("NavService", "handleMessage");
			if (msg.what == MSG_GET_CONFIG) {
				JSONObject result = (JSONObject) msg.obj;
				Navigation navigation = parseToolsBarConfig(result);

				// The new version code is saved only when parsing produced a navigation whose code
				// differs from the stored one.
				if (checkNavigationNew(navigation)) {
					PreferenceHelper.setVersionCode(context,
							navigation.getVersionCode());
				}

				if (navigation != null) {
					MyWindowManager.getInstance(context).setNavigation(
							navigation);
					// Images are preloaded whenever the bar is not closed, even when the button is
					// not shown because the user is logged out or permission is missing.
					if (!PreferenceHelper.isCloseNavigationBar(context)) {
						if (CytalorGameSDK.getInstance().isInMyApp(context)
								&& LoginUtil.getInstance().isLogin()) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
								// Without overlay permission, the SDK asks for it and the button
								// is not shown in this pass.
								if (Settings.canDrawOverlays(context)) {
									LogHelp.i("NavService showTbButton");
									MyWindowManager.getInstance(context)
											.showTbButton(context, navigation);
								} else {
									LogHelp.i("NavService requestSystemAlertPermisssion");
									CytalorGameSDK.getInstance()
											.requestSystemAlertPermisssion();
								}

							} else {
								LogHelp.i("NavService showTbButton");
								MyWindowManager.getInstance(context)
										.showTbButton(context, navigation);
							}

						}
						preDownloadImgs(navigation);
					}

				}

			}
		}
	};

	/**
	 * 单例
	 */
	public static FloatViewUtils get(Context context) {
		// Double-checked locking on a volatile field creates one instance. The first caller's
		// context is kept for the life of the process, and contexts passed by later calls are
		// ignored.
		if (instance == null) {
			synchronized (FloatViewUtils.class) {
				if (instance == null) {
					instance = new FloatViewUtils(context);
				}
			}
		}
		return instance;
	}

	/**
	 * 私有化方法
	 */
	private FloatViewUtils(Context context) {
		this.context = context;
	}

	public void getConfig() {
		// When the bar is closed, nothing is fetched and the Handler never runs.
		if (PreferenceHelper.isCloseNavigationBar(context)) {
			return;
		}
		fetchToolsBarConfig();
	}

	private boolean checkNavigationNew(Navigation navigation) {
		if (navigation == null) {
			return false;
		}
		String versionCode = navigation.getVersionCode();
		// This is a string comparison, so any difference counts as new, not only a higher version.
		return !versionCode.equals(PreferenceHelper.getVersionCode(context));
	}

	private void fetchToolsBarConfig() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject result;
				HashMap<String, String> map = new HashMap<String, String>();
				// The stored version code is sent along with the shared parameters from
				// Tools.appendParams.
				map.put("version_code",
						PreferenceHelper.getVersionCode(context));
				map = Tools.appendParams(map, context);
				result = HttpTools.httpPost(context, UrlManager.getNavNew(), map);

				Message msg = new Message();
				msg.what = MSG_GET_CONFIG;
				msg.obj = result;
				// The result may be null after a failed request. parseToolsBarConfig then falls
				// back to the cache.
				handler.sendMessage(msg);
			}
		}).start();

	}

	/**
	 * Rebuilds the navigation from the JSON saved by parseToolsBarConfig. It returns null when
	 * nothing is cached or the saved text is not valid JSON.
	 */
	private Navigation fromCached() {
		LogHelp.i("NavService fromCached");
		String navJson = PreferenceHelper.getNavJson(context);
		if (TextUtils.isEmpty(navJson)) {
			return null;
		}

		LogHelp.i("NavService fromCached", navJson);
		try {
			JSONObject jsonObject = new JSONObject(navJson);

			return new Navigation(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * On status 200 it saves the frame color, the navigation JSON and the title frame JSON to
	 * preferences, then returns the new navigation. A missing "data", "navigation" or "frame"
	 * throws, and the catch falls back to the cache.
	 */
	private Navigation parseToolsBarConfig(JSONObject result) {
		if (result == null) {
			return fromCached();
		}
		try {

			LogHelp.i("NavService parseToolsBarConfig", result.toString());
			int status = result.optInt("status");
			if (status == 200) {
				JSONObject object = result.optJSONObject("data");
				String webviewFrameColor = object
						.optString("web_frame_color");
				PreferenceHelper.setWebViewFrameColor(context,
						webviewFrameColor);
				JSONObject navigationJson = object
						.optJSONObject("navigation");
				Navigation navigation = new Navigation(navigationJson);

				// The navigation JSON is saved before "frame" is read. If "frame" is missing,
				// fromCached therefore returns the navigation that was just received.
				PreferenceHelper.setNavJson(context, navigationJson.toString());

				JSONObject frameObject = object.optJSONObject("frame");
				String frameJson = frameObject.toString();
				PreferenceHelper.setTitleFrame(context, frameJson);
				return navigation;
			} else {
				return fromCached();
			}
		} catch (Exception e) {
			return fromCached();
		}
	}

	/**
	 * Asks a throwaway BasicLazyLoadImageView to load the full URL of the icon, of the background
	 * and of each non-null item image. Null icon or background entries are skipped.
	 */
	private void preDownloadImgs(Navigation navigation) {
		if (navigation == null) {
			return;
		}

		if (navigation.getNavigationIcon() != null) {

			new BasicLazyLoadImageView(context)
					.requestDisplayURL(UrlManager.getFullUrl(navigation
							.getNavigationIcon().getPicUrl()));
		}

		if (navigation.getNavigationBg() != null) {
			new BasicLazyLoadImageView(context)
					.requestDisplayURL(UrlManager.getFullUrl(navigation
							.getNavigationBg().getPicUrl()));
		}

		for (NavItemInfo item : navigation.getNavigation()) {
			if (item != null) {
				new BasicLazyLoadImageView(context).requestDisplayURL(UrlManager
						.getFullUrl(item.getImageUrl()));
			}
		}
	}
}
