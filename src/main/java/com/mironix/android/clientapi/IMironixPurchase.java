package com.mironix.android.clientapi;

/**
 * A purchase: the application secret, the payment button and its parameters.
 */
public interface IMironixPurchase {
	/** Sets a parameter. */
	void a(PurchaseParam param, String value);

	/**
	 * Fixed when MironixPurchaseFactory.a makes the purchase.
	 */
	String getSecret();

	String getButtonId();

	/** The parameter's value, or null. */
	String getParam(PurchaseParam param);
}
