package com.cytalor.platform.comm;

import android.text.TextUtils;

import com.cytalor.platform.CytalorGameSDK;

/**
 * Builds the platform server's URLs. The host is the SDK's debug host while debug is enabled,
 * otherwise MOBILE_HOST; setUseHttps sets the scheme and MOBILE_HOST for the whole process.
 */
public class UrlManager {
	public static String HTTP = "http://";
	public static String MOBILE_HOST = "hk.mobile.gamelink.example";

	public static String getHost() {
		CytalorGameSDK sdk = CytalorGameSDK.getInstance();
		if (sdk.isEnableDebug() && !TextUtils.isEmpty(sdk.getHost())) {
			return sdk.getHost();
		}
		return MOBILE_HOST;
	}

	private static String url(String path) {
		return HTTP + getHost() + path;
	}

	/**
	 * Relative paths from the navigation config and frame are put on the current host; absolute
	 * URLs and empty values are returned as they are.
	 */
	public static String getFullUrl(String url) {
		if (TextUtils.isEmpty(url) || url.startsWith("http://") || url.startsWith("https://")) {
			return url;
		}
		return url(url.startsWith("/") ? url : "/" + url);
	}

	public static String getHttpAutoLogin() {
		return url("/api/login/auto");
	}

	public static String getHttpLogin() {
		return url("/api/login/guest");
	}

	public static String getSilencLogin() {
		return url("/api/login/silence");
	}

	public static String reportInfo() {
		return url("/api/report/info");
	}

	public static String getLanguage() {
		return url("/api/language");
	}

	public static String getInfoBoardMsg() {
		return url("/api/info/board");
	}

	public static String getNavNew() {
		return url("/api/navigation");
	}

	public static String getEventUpload() {
		return url("/api/event/upload");
	}

	public static String getPlayInit() {
		return url("/api/play/init");
	}

	public static String getConsumHost() {
		return url("/api/event/consume");
	}

	public static String getGooglePayOrderId() {
		return url("/api/pay/google/order");
	}

	public static String getPayType() {
		return url("/api/pay/type");
	}

	public static String getHttpPostPayment() {
		return url("/api/pay/google/post");
	}

	public static String getHttpPayment() {
		return url("/api/pay/samsung/post");
	}

	public static String getWebMain() {
		return url("/web/login");
	}

	public static String getNewLogout() {
		return url("/web/logout");
	}

	public static String getWebPaymentList() {
		return url("/web/pay/list");
	}

	public static String getWebSelectPay() {
		return url("/web/pay/select");
	}
}
