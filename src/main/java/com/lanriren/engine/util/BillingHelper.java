/*
 * Runs in-app purchases against the service in InAppBillingService.current. startSetup keeps that
 * service if it supports API 3 for "inapp" items. After that, queryInventoryAsync,
 * launchPurchaseFlow and consumeAsync call it synchronously and turn its Bundles into
 * BillingResult, Inventory and Purchase objects. Setup, inventory and consume results go through
 * post and reach their listeners on a later main-looper turn, while purchase results are delivered
 * directly. A purchase needs two calls: launchPurchaseFlow starts the store screen and remembers
 * the listener and request code, and the activity must pass its results to handleActivityResult.
 */
package com.lanriren.engine.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * In-app billing through the store's billing service (API v3). Listeners are called on the main
 * thread. The public key is not used here; the program checks purchases in MainActivity.verifyPurchase.
 * Calls before setup or after dispose throw IllegalStateException.
 */
public class BillingHelper {
	static final int RESULT_OK = 0;
	static final int RESULT_USER_CANCELED = 1;
	static final int RESULT_BILLING_UNAVAILABLE = 3;
	static final int RESULT_DEVELOPER_ERROR = 5;
	static final int RESULT_ERROR = 6;

	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String TAG = "BillingHelper";

	public interface SetupListener {
		void onSetupFinished(BillingResult result);
	}

	public interface InventoryListener {
		void onQueryFinished(BillingResult result, Inventory inventory);
	}

	public interface PurchaseFinishedListener {
		void onPurchaseFinished(BillingResult result, Purchase purchase);
	}

	public interface PurchaseListener {
		void onConsumeFinished(Purchase purchase, BillingResult result);
	}

	private final String packageName;
	/**
	 * Bound to the main looper, so posted listeners run on the main thread whichever thread made
	 * the call.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * These are volatile because posted runnables read them on the main thread while calls may
	 * come from another thread; service is non-null only after a successful startSetup and before
	 * dispose.
	 */
	private volatile InAppBillingService service = null;
	private volatile boolean disposed = false;
	private boolean debugLog = false;
	/**
	 * purchaseListener is non-null only while a launched store screen awaits its result; a second
	 * launch before then overwrites both fields.
	 */
	private int purchaseRequestCode;
	private PurchaseFinishedListener purchaseListener = null;

	public BillingHelper(Context context, String publicKey) {
		this.packageName = context.getPackageName();
	}

	public void enableDebugLogging(boolean enable) {
		debugLog = enable;
	}

	public void startSetup(final SetupListener listener) {
		checkNotDisposed();
		// A failed setup leaves service null, so startSetup may be called again; only a successful
		// setup blocks a repeat.
		if (service != null) throw new IllegalStateException("Billing is already set up.");
		InAppBillingService bound = InAppBillingService.current;
		final BillingResult result;
		if (bound == null) {
			result = new BillingResult(RESULT_BILLING_UNAVAILABLE, "Billing service unavailable.");
		} else {
			int response = bound.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
			// Any other code passes through unchanged, and service stays null, so later calls
			// throw IllegalStateException.
			if (response == RESULT_OK) {
				service = bound;
				result = new BillingResult(RESULT_OK, "Setup successful.");
			} else {
				result = new BillingResult(response, "Billing v3 not supported.");
			}
		}
		logDebug("Setup finished: " + result);
		post(new Runnable() {
			public void run() {
				listener.onSetupFinished(result);
			}
		});
	}

	public void queryInventoryAsync(final InventoryListener listener) {
		InAppBillingService store = checkSetup("queryInventoryAsync");
		final Inventory inventory = new Inventory();
		BillingResult queryResult;
		Bundle owned = store.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, null);
		int response = getResponseCode(owned);
		ArrayList<String> dataList = owned == null ? null : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		// The code is checked first, so a failing code is reported as given; an OK code with no
		// list becomes 6.
		if (response != RESULT_OK) {
			queryResult = new BillingResult(response, "Error refreshing inventory.");
		} else if (dataList == null) {
			queryResult = new BillingResult(RESULT_ERROR, "Purchase list missing from the store's answer.");
		} else {
			queryResult = new BillingResult(RESULT_OK, "Inventory refresh successful.");
			// A JSONException ends the loop yet keeps earlier entries: of three entries with the
			// second malformed, the inventory holds the first and the result is 6.
			try {
				for (String data : dataList) {
					inventory.addPurchase(new Purchase(data));
				}
			} catch (JSONException e) {
				queryResult = new BillingResult(RESULT_ERROR, "Failed to parse purchase data.");
			}
		}
		final BillingResult result = queryResult;
		logDebug("Inventory query finished: " + result);
		post(new Runnable() {
			public void run() {
				listener.onQueryFinished(result, inventory);
			}
		});
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseFinishedListener listener, String payload) {
		InAppBillingService store = checkSetup("launchPurchaseFlow");
		logDebug("Buying " + sku);
		Bundle buy = store.getBuyIntent(API_VERSION, packageName, sku, ITEM_TYPE_INAPP, payload);
		int response = getResponseCode(buy);
		Intent buyIntent = buy == null ? null : (Intent) buy.getParcelable("BUY_INTENT");
		// A non-OK store code is kept, and OK without BUY_INTENT becomes 6; the listener is called
		// at once, not posted, and nothing becomes pending.
		if (response != RESULT_OK || buyIntent == null) {
			BillingResult result = new BillingResult(response != RESULT_OK ? response : RESULT_ERROR, "Unable to buy item.");
			logDebug(result.toString());
			listener.onPurchaseFinished(result, null);
			return;
		}
		// Stored before the screen starts so that handleActivityResult can match the request code
		// when the result returns.
		purchaseRequestCode = requestCode;
		purchaseListener = listener;
		activity.startActivityForResult(buyIntent, requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning false lets the activity handle other results; the listener is cleared before
		// it is called, so one purchase is finished at most once.
		if (purchaseListener == null || requestCode != purchaseRequestCode) return false;
		PurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		BillingResult result;
		Purchase purchase = null;
		// With data present, a missing RESPONSE_CODE counts as OK: RESULT_CANCELED without a code
		// gives 1, and with code 7 gives 7. Any result code besides OK and CANCELED gives 6.
		int response = data == null ? RESULT_ERROR : data.getIntExtra("RESPONSE_CODE", RESULT_OK);
		if (data == null) {
			result = new BillingResult(RESULT_ERROR, "No data in purchase result.");
		} else if (resultCode == Activity.RESULT_OK && response == RESULT_OK) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			try {
				if (purchaseData == null) throw new JSONException("no INAPP_PURCHASE_DATA");
				purchase = new Purchase(purchaseData);
				result = new BillingResult(RESULT_OK, "Purchase successful.");
			} catch (JSONException e) {
				result = new BillingResult(RESULT_ERROR, "Failed to parse purchase data.");
			}
		} else if (resultCode == Activity.RESULT_OK) {
			result = new BillingResult(response, "Problem purchasing item.");
		} else if (resultCode == Activity.RESULT_CANCELED) {
			result = new BillingResult(response != RESULT_OK ? response : RESULT_USER_CANCELED, "Purchase canceled.");
		} else {
			result = new BillingResult(RESULT_ERROR, "Unknown purchase result code " + resultCode + ".");
		}
		logDebug("Purchase finished: " + result + ", " + purchase);
		listener.onPurchaseFinished(result, purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final PurchaseListener listener) {
		InAppBillingService store = checkSetup("consumeAsync");
		String token = purchase.getToken();
		// Purchase turns an absent purchaseToken into an empty string, which is answered with 5
		// without calling the store.
		int response = token.length() == 0 ? RESULT_DEVELOPER_ERROR
				: store.consumePurchase(API_VERSION, packageName, token);
		final BillingResult result = new BillingResult(response,
				response == RESULT_OK ? "Consumed " + purchase.getSku() + "." : "Error consuming " + purchase.getSku() + ".");
		logDebug(result.toString());
		post(new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	public void dispose() {
		logDebug("Disposing.");
		disposed = true;
		service = null;
		// After this, calls that need setup throw, and handleActivityResult returns false.
		purchaseListener = null;
	}

	private void checkNotDisposed() {
		if (disposed) throw new IllegalStateException("BillingHelper was disposed of.");
	}

	private InAppBillingService checkSetup(String operation) {
		checkNotDisposed();
		// Read once, so a concurrent dispose cannot turn it null between the check and the use.
		InAppBillingService store = service;
		if (store == null) throw new IllegalStateException("Billing is not set up; cannot call " + operation + ".");
		return store;
	}

	private int getResponseCode(Bundle bundle) {
		if (bundle == null) return RESULT_ERROR;
		return bundle.getInt("RESPONSE_CODE", RESULT_OK);
	}

	/** Listeners run on the main thread, and not at all once the helper is disposed. */
	private void post(final Runnable callback) {
		handler.post(new Runnable() {
			public void run() {
				// Checked at run time, so a result posted just before dispose is dropped.
				if (!disposed) callback.run();
			}
		});
	}

	private void logDebug(String message) {
		if (debugLog) Log.d(TAG, message);
	}
}
