// Stand-in for Google Play billing's product details; the SDK only holds it in PayInfo.
package com.cytalor.android.trivialdrivesample.util;

public class SkuDetails {
}
