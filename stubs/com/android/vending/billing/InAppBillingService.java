// Stand-in for the store's billing service (the bound AIDL IInAppBillingService); it answers unpaid.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BillingHelper takes current at startSetup, as the real helper binds the service. Nothing here
 * makes the store paid or owns an item: only a subclass (a test) can override pays or fill owned.
 */
public class InAppBillingService {
	public static InAppBillingService current = new InAppBillingService();

	/** sku -> purchase data JSON of the items the user owns. */
	protected final Map<String, String> owned = new LinkedHashMap<String, String>();

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return 0;
	}

	/** BUY_INTENT is a plain Intent here (a PendingIntent in the real store); started for result. */
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle bundle = new Bundle();
		if (owned.containsKey(sku)) {
			bundle.putInt("RESPONSE_CODE", 7);
			return bundle;
		}
		Intent intent = new Intent("com.android.vending.billing.PURCHASE");
		intent.putExtra("sku", sku);
		intent.putExtra("type", type);
		intent.putExtra("developerPayload", developerPayload);
		intent.putExtra("packageName", packageName);
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putParcelable("BUY_INTENT", intent);
		return bundle;
	}

	/**
	 * Plays the store's purchase screen for an intent from getBuyIntent. The host hands the answer
	 * to the activity that started the intent. Unpaid, the user cancels.
	 */
	public Instrumentation.ActivityResult purchaseScreen(Intent buyIntent) {
		String sku = buyIntent.getStringExtra("sku");
		Intent data = new Intent();
		if (!pays(sku)) {
			data.putExtra("RESPONSE_CODE", 1);
			return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
		}
		String purchaseData = own(sku, buyIntent.getStringExtra("developerPayload"), buyIntent.getStringExtra("packageName"));
		data.putExtra("RESPONSE_CODE", 0);
		data.putExtra("INAPP_PURCHASE_DATA", purchaseData);
		data.putExtra("INAPP_DATA_SIGNATURE", "");
		return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
	}

	/** Whether the user pays for sku on the purchase screen. Never here. */
	protected boolean pays(String sku) {
		return false;
	}

	/** Makes sku owned with a new purchase token and returns its purchase data JSON. */
	protected String own(String sku, String developerPayload, String packageName) {
		JSONObject json = new JSONObject();
		try {
			json.put("productId", sku);
			json.put("purchaseToken", UUID.randomUUID().toString());
			json.put("developerPayload", developerPayload == null ? "" : developerPayload);
			json.put("packageName", packageName == null ? "" : packageName);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		String purchaseData = json.toString();
		owned.put(sku, purchaseData);
		return purchaseData;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> items = new ArrayList<String>();
		ArrayList<String> dataList = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		if ("inapp".equals(type)) {
			for (Map.Entry<String, String> entry : owned.entrySet()) {
				items.add(entry.getKey());
				dataList.add(entry.getValue());
				signatures.add("");
			}
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", dataList);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		Iterator<String> it = owned.values().iterator();
		while (it.hasNext()) {
			String token = null;
			try {
				token = new JSONObject(it.next()).optString("purchaseToken", null);
			} catch (JSONException e) {
			}
			if (token != null && token.equals(purchaseToken)) {
				it.remove();
				return 0;
			}
		}
		return 8;
	}
}
