/*
 * Creates purchases as anonymous objects that keep the secret and button id given here and hold
 * their parameters in an EnumMap keyed by PurchaseParam.
 */
package com.mironix.android.clientapi;

import java.util.EnumMap;
import java.util.Map;

/**
 * Makes purchases.
 */
public class MironixPurchaseFactory {
	public static IMironixPurchase a(final String secret, final String buttonId) {
		return new IMironixPurchase() {
			private final Map<PurchaseParam, String> params = new EnumMap<PurchaseParam, String>(PurchaseParam.class);

			public void a(PurchaseParam param, String value) {
				// Setting a parameter a second time replaces its value, and getParam returns null
				// for a parameter that was never set.
				params.put(param, value);
			}

			public String getSecret() {
				return secret;
			}

			public String getButtonId() {
				return buttonId;
			}

			public String getParam(PurchaseParam param) {
				return params.get(param);
			}
		};
	}
}
