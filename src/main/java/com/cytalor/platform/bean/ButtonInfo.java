/*
 * Holds a button's title and callback read from JSON, with a check for whether the button carries
 * a callback.
 */
package com.cytalor.platform.bean;

import android.text.TextUtils;

import org.json.JSONObject;

public class ButtonInfo {
	public String button_title;
	public String button_callback;

	/**
	 * Absent keys become empty strings, never null.
	 */
	public ButtonInfo(JSONObject json) {
		try {
			if (json.has("button_title")) {
				button_title = json.optString("button_title");
			} else {
				button_title = "";
			}
			if (json.has("button_callback")) {
				button_callback = json.optString("button_callback");
			} else {
				button_callback = "";
			}
		} catch (Exception e) {

		}
	}
	
	/**
	 * Returns true for a null button, an empty callback, or the text null in any letter case, such
	 * as "Null".
	 */
	public static boolean isNoCallback(ButtonInfo buttonInfo) {
		if(buttonInfo == null) {
			return true;
		}
		if(TextUtils.isEmpty(buttonInfo.button_callback)) {
			return true;
		}
		if("NULL".equals(buttonInfo.button_callback.toUpperCase())) {
			return true;
		}
		return false;
	}
}
