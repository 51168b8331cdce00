/*
 * Parses a dialog's title, message and list of buttons from JSON, keeping the buttons in array
 * order.
 */
package com.cytalor.platform.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NavDialogInfo {
	private String title;
	private String message;
	private ArrayList<NavButtonInfo> buttons = new ArrayList<NavButtonInfo>();

	public NavDialogInfo(JSONObject dialog) {
		if (dialog.has("title")) {
			this.title = dialog.optString("title");
		}
		if (dialog.has("message")) {
			this.message = dialog.optString("message");
		}
		if (dialog.has("buttons")) {
			// optJSONArray returns null when buttons is not an array, and the null check then
			// leaves the list empty.
			JSONArray jsonButtons = dialog.optJSONArray("buttons");
			if (jsonButtons != null) {
				for (int i = 0; i < jsonButtons.length(); i++) {
					// A button that fails to build is skipped, so the rest are still added.
					try {
						buttons.add(new NavButtonInfo(jsonButtons.optJSONObject(i)));
					} catch (Exception e) {

					}
				}
			}
		}
	}

	/**
	 * Returns the live list, so a caller that changes it changes this dialog's buttons.
	 */
	public ArrayList<NavButtonInfo> getButton() {
		return buttons;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

}
