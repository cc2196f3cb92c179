package com.android.billingclient.api;

/**
 * Test code's hold on the billing stand-in: the one place where the store is made unavailable or
 * given an owned purchase.
 */
public class TestStore {
	public static void reset() {
		BillingClient.g_setupResponseCode = BillingClient.BillingResponseCode.OK;
		synchronized (BillingClient.g_ownedPurchases) {
			BillingClient.g_ownedPurchases.clear();
		}
	}

	public static void makeUnavailable() {
		BillingClient.g_setupResponseCode = BillingClient.BillingResponseCode.BILLING_UNAVAILABLE;
	}

	public static Purchase giveOwnedPurchase(String sku, boolean acknowledged) {
		Purchase purchase = new Purchase(sku, Purchase.PurchaseState.PURCHASED, "token-" + sku, acknowledged);
		synchronized (BillingClient.g_ownedPurchases) {
			BillingClient.g_ownedPurchases.add(purchase);
		}
		return purchase;
	}
}
