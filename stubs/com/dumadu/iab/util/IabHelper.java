// Stand-in for the Play billing helper. There is no store here: setup succeeds, the store account
// owns nothing until a purchase is paid, and the purchase screen is an activity started for a
// result that nothing on this machine answers, so only a test's own call can pay.
package com.dumadu.iab.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IabHelper {

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	/** The SKUs this store account owns; the account outlives one activity. */
	private static final Set<String> owned = new HashSet<String>();
	private int requestCode;
	private String sku;
	private OnIabPurchaseFinishedListener purchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
	}

	/**
	 * Calls the listener at once with success; the real helper first binds the Play billing
	 * service and answers once connected.
	 */
	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(0));
	}

	/**
	 * Answers within the call and ignores both query arguments; the real helper queries on a
	 * worker thread.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			QueryInventoryFinishedListener listener) {
		Inventory inventory = new Inventory();
		for (String ownedSku : owned) {
			inventory.purchases.put(ownedSku, new Purchase(ownedSku));
		}
		listener.onQueryInventoryFinished(new IabResult(0), inventory);
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		this.requestCode = requestCode;
		this.sku = sku;
		purchaseListener = listener;
		activity.startActivityForResult(
				new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), requestCode);
	}

	/** Takes the purchase screen's result: paid (RESULT_OK) makes the SKU owned. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (purchaseListener == null || requestCode != this.requestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		if (resultCode == Activity.RESULT_OK) {
			owned.add(sku);
			listener.onIabPurchaseFinished(new IabResult(0), new Purchase(sku));
		} else {
			listener.onIabPurchaseFinished(new IabResult(1), null);
		}
		return true;
	}
}
