/*
 * Reads optional up and down strings from one JSON object; an absent key makes its getter return
 * null.
 */
package com.cytalor.platform.bean;

import org.json.JSONObject;

public class Referesh {
	private String up;
	private String down;

	public Referesh(JSONObject json) {
		if (json.has("up")) {
			this.up = json.optString("up");
		}
		if (json.has("down")) {
			this.down = json.optString("down");
		}
	}

	public String getUp() {
		return up;
	}

	public String getDown() {
		return down;
	}
}
