package com.mironix.android.clientapi;

/**
 * The values of a purchase that are passed on to the Mironix application.
 */
public enum PurchaseParam {
	/**
	 * These are EnumMap keys, so the order of the constants sets the map's iteration order.
	 */
	MY_ID, PRODUCT_NAME, SERVICE_NAME, COUNTRY, EXTERNAL_UID
}
