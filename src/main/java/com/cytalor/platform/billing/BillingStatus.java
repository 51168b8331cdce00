package com.cytalor.platform.billing;

/**
 * The outcome of a third-party payment, from the billing status codes in Constants.
 */
public enum BillingStatus {
	SUCCESS, FAIL, CANCEL, WAIT
}
