/*
 * Pulls PurchaseId and VerifyUrl out of a multi-line text. Call startJson after construction and
 * before reading the fields.
 */
package com.cytalor.platform.bean;

public class SansungBean {

	public String PurchaseId;

	public String VerifyUrl;

	String value;

	public SansungBean(String rValue) {
		this.value = rValue;
	}

	public void startJson() {

		// Text with fewer than two lines sets nothing. Otherwise each line that names a key yields
		// the trimmed text between its first and second colon, so "PurchaseId : abc" gives "abc".
		String[] values = value.split("\n");
		if (values.length <= 1) {
			return;
		}
		for (int i = 0; i < values.length; i++) {
			String value = values[i].trim();
			if (value.contains("PurchaseId")) {
				String[] ss = value.split(":");
				PurchaseId = ss[1].trim();
			}
			if (value.contains("VerifyUrl")) {
				String[] ss = value.split(":");
				VerifyUrl = ss[1].trim();
			}
		}
	}

}
