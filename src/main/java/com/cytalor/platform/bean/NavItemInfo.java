/*
 * Describes one navigation entry parsed from JSON: its sort position, name, web and picture URLs,
 * type code and optional dialog. Items are ordered by position.
 */
package com.cytalor.platform.bean;

import org.json.JSONObject;

public class NavItemInfo implements Comparable<NavItemInfo> {
	/**
	 * Orders items by ascending position: positions 3 and 1 compare as 3 - 1 = 2, so item 1 sorts
	 * first.
	 */
	@Override
	public int compareTo(NavItemInfo another) {
		return this.position - another.position;
	}

	public static final String NAV_ITEM_TYPE_WEB = "0";
	public static final String NAV_ITEM_TYPE_LOGOUT = "1";
	public static final String NAV_ITEM_TYPE_SMALL_WEB = "2";

	private int position;
	private String name;
	private String web_url;
	private String pic_url;
	private String type;
	private NavDialogInfo dialog;

	public NavItemInfo(JSONObject json) {
		try {
			// position stays 0 when the key is missing, and optInt also gives 0 when the value
			// cannot be read as a number.
			if (json.has("position")) {
				position = json.optInt("position");
			}
		} catch (Exception e) {

		}

		if (json.has("name")) {
			name = json.optString("name");
		}

		if (json.has("web_url")) {
			web_url = json.optString("web_url");
		}

		if (json.has("pic_url")) {
			pic_url = json.optString("pic_url");
		}

		if (json.has("type")) {
			type = json.optString("type");
		}

		// The dialog is built only when the key exists; otherwise getDialog returns null.
		if (json.has("dialog")) {
			dialog = new NavDialogInfo(json.optJSONObject("dialog"));
		}
	}

	public String getType() {
		return type;
	}

	public int getPosition() {
		return position;
	}

	public String getName() {
		return name;
	}

	public String getWebUrl() {
		return web_url;
	}

	public String getImageUrl() {
		return pic_url;
	}

	public NavDialogInfo getDialog() {
		return dialog;
	}
}
