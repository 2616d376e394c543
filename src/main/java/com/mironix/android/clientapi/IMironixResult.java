package com.mironix.android.clientapi;

/**
 * The result of a purchase, read from the Mironix application's answer.
 */
public interface IMironixResult {
	/** the "result" text */
	String a();

	MironixStatus b();

	/**
	 * MironixResult answers here with its error code, and with its error detail in d().
	 */
	long c();

	int d();

	/** the message, e.g. why a payment failed */
	String e();

	/** the payment's reference */
	String f();

	/** the amount paid; 0 when none was reported */
	Double g();

	String h();

	String i();
}
