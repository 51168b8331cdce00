/*
 * A mutable holder for two currency counts, a type string and a SkuDetails, set and read through
 * plain accessors with no checks.
 */
package com.cytalor.platform.bean;

import com.cytalor.android.trivialdrivesample.util.SkuDetails;

public class PayInfo {

	private int CurrencyNum;
	private int gCurrencyNum;
	private String type;
	private SkuDetails skuDetails;

	public int getCurrencyNum() {
		return CurrencyNum;
	}

	public void setCurrencyNum(int currencyNum) {
		CurrencyNum = currencyNum;
	}

	/**
	 * getGcurrencyNum and setGcurrencyNum read and write gCurrencyNum, not CurrencyNum.
	 */
	public int getGcurrencyNum() {
		return gCurrencyNum;
	}

	public void setGcurrencyNum(int gCurrencyNum) {
		this.gCurrencyNum = gCurrencyNum;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public SkuDetails getSkuDetails() {
		return skuDetails;
	}

	public void setSkuDetails(SkuDetails skuDetails) {
		this.skuDetails = skuDetails;
	}

}
