/*
 * Reads the back, icon, font colour, background and title strings of a frame from one JSON object
 * and exposes them through getters.
 */
package com.cytalor.platform.bean;

import org.json.JSONObject;

public class Frame {
	private String back;
	private String icon;
	private String font_color;
	private String bg;
	private String title;

	/**
	 * Only keys present in the JSON are copied. An absent key leaves its field null, unlike the
	 * empty-string defaults in ButtonInfo.
	 */
	public Frame(JSONObject frame) {
		if (frame.has("back")) {
			this.back = frame.optString("back");
		}
		if (frame.has("icon")) {
			this.icon = frame.optString("icon");
		}
		if (frame.has("font_color")) {
			this.font_color = frame.optString("font_color");
		}
		if (frame.has("bg")) {
			this.bg = frame.optString("bg");
		}
		if (frame.has("title")) {
			this.title = frame.optString("title");
		}
	}

	public String getBack() {
		return back;
	}

	public String getIcon() {
		return icon;
	}

	public String getFontColor() {
		return font_color;
	}

	public String getBg() {
		return bg;
	}
	public String getTitle(){
		return title;
	}
}
