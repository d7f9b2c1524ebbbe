/*
 * Parses one purchase's JSON into sku, token and payload: optString makes missing fields empty
 * strings, while text that is not a JSON object throws JSONException, which BillingHelper reports
 * as result 6.
 */
package com.lanriren.engine.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase, read from the store's purchase data JSON.
 */
public class Purchase {
	private final String sku;
	private final String token;
	private final String developerPayload;

	Purchase(String purchaseData) throws JSONException {
		JSONObject json = new JSONObject(purchaseData);
		this.sku = json.optString("productId");
		this.token = json.optString("purchaseToken");
		this.developerPayload = json.optString("developerPayload");
	}

	public String getSku() {
		return sku;
	}

	String getToken() {
		return token;
	}

	@Override
	public String toString() {
		return "Purchase(sku " + sku + ", payload " + developerPayload + ")";
	}
}
