package com.cytalor.platform.bean;

/**
 * The events reported to AppsFlyer, each with its event name.
 */
public enum AppflyerEvent {
	DAILY_ACTIVE("daily_active"),
	CONSUME_EVENT("consume"),
	PURCHASE_EVENT("af_purchase");

	private final String eventString;

	AppflyerEvent(String eventString) {
		this.eventString = eventString;
	}

	public String getEventString() {
		return eventString;
	}
}
