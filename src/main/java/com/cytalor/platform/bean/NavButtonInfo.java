package com.cytalor.platform.bean;

import org.json.JSONObject;

/**
 * One button of a navigation tab's dialog. A missing key becomes an empty string.
 */
public class NavButtonInfo {
	private String button_title;
	private String button_url;
	private String type;

	public NavButtonInfo(JSONObject json) {
		button_title = json.optString("button_title");
		button_url = json.optString("button_url");
		type = json.optString("type");
	}

	public String getButton_title() {
		return button_title;
	}

	public String getButton_url() {
		return button_url;
	}

	public String getType() {
		return type;
	}
}
