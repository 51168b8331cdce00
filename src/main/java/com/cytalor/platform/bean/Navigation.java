/*
 * Parses a navigation configuration: version code, font colour, an optional icon and background
 * picture, and a list of items sorted by position. version_code and font_color default to empty
 * strings, while icon and background stay null when their keys are absent. The nested
 * NavigationIcon and NavigationBg classes each read a single picture URL.
 */
package com.cytalor.platform.bean;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class Navigation {
	private String version_code;
	private String font_color;
	private NavigationIcon navigation_icon;
	private NavigationBg navigation_bg;
	private ArrayList<NavItemInfo> navigation = new ArrayList<NavItemInfo>();

	public Navigation(JSONObject navigation_json) {
		if (navigation_json.has("version_code")) {
			this.version_code = navigation_json.optString("version_code");
		} else {
			this.version_code = "";
		}
		if (navigation_json.has("font_color")) {
			this.font_color = navigation_json.optString("font_color");
		} else {
			this.font_color = "";
		}
		if (navigation_json.has("navigation_icon")) {
			JSONObject nav_icon_json = navigation_json.optJSONObject("navigation_icon");
			this.navigation_icon = new NavigationIcon(nav_icon_json);
		}
		if (navigation_json.has("navigation_bg")) {
			JSONObject nav_bg_json = navigation_json.optJSONObject("navigation_bg");
			this.navigation_bg = new NavigationBg(nav_bg_json);
		}

		// Items are added in array order and then sorted by NavItemInfo.compareTo, so positions 2,
		// 0, 1 end as 0, 1, 2. An exception part way through keeps the items added so far,
		// unsorted, and leaves the fields parsed above in place.
		if (navigation_json.has("navigation")) {
			try {
				JSONArray nav_arr = navigation_json.optJSONArray("navigation");
				for (int i = 0; i < nav_arr.length(); i++) {
					navigation.add(new NavItemInfo(nav_arr.optJSONObject(i)));
				}
				Collections.sort(navigation);
			} catch (Exception e) {

			}

		}

	}

	public String getVersionCode() {
		return version_code;
	}

	public String getFontColor() {
		return font_color;
	}

	public NavigationIcon getNavigationIcon() {
		return navigation_icon;
	}

	public NavigationBg getNavigationBg() {
		return navigation_bg;
	}

	public ArrayList<NavItemInfo> getNavigation() {
		return navigation;
	}

	public static class NavigationIcon {
		private String pic_url;

		/**
		 * pic_url becomes an empty string when the key is absent, in both nested classes.
		 */
		public NavigationIcon(JSONObject icon_obj) {
			if (icon_obj.has("pic_url")) {
				this.pic_url = icon_obj.optString("pic_url");
			} else {
				this.pic_url = "";
			}
		}

		public String getPicUrl() {
			return pic_url;
		}
	}

	public static class NavigationBg {
		private String pic_url;

		public NavigationBg(JSONObject bg_obj) {
			if (bg_obj.has("pic_url")) {
				this.pic_url = bg_obj.optString("pic_url");
			} else {
				this.pic_url = "";
			}
		}

		public String getPicUrl() {
			return pic_url;
		}
	}
}
