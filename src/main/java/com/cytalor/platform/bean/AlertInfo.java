package com.cytalor.platform.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An alert asked for by a web page: title, message and its buttons in order.
 */
public class AlertInfo {
	public String title;
	public String message;
	public ArrayList<ButtonInfo> buttons = new ArrayList<ButtonInfo>();

	public AlertInfo(JSONObject json) {
		title = json.optString("title");
		message = json.optString("message");
		JSONArray jsonButtons = json.optJSONArray("buttons");
		if (jsonButtons != null) {
			for (int i = 0; i < jsonButtons.length(); i++) {
				JSONObject button = jsonButtons.optJSONObject(i);
				if (button != null) {
					buttons.add(new ButtonInfo(button));
				}
			}
		}
	}
}
