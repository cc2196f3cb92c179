/*
 * Stand-in for the billing library, which is not served: only what OneTimeUpgradeActivity uses.
 * It answers as a store on a device would for an unpaid install. See BillingClient.
 */
package com.android.billingclient.api;

import java.util.List;

/**
 * Holds one purchase built from separate fields, unlike the library's Purchase, which parses the
 * store's JSON and signature; here the JSON is assembled from those fields and no signature is
 * given.
 */
public final class Purchase {
	public static final class PurchaseState {
		public static final int UNSPECIFIED_STATE = 0;
		public static final int PURCHASED = 1;
		public static final int PENDING = 2;

		private PurchaseState() {}
	}

	private final String sku;
	private final int purchaseState;
	private final String purchaseToken;
	private final String originalJson;
	private final String signature;
	boolean acknowledged;

	Purchase(String sku, int purchaseState, String purchaseToken, boolean acknowledged) {
		this.sku = sku;
		this.purchaseState = purchaseState;
		this.purchaseToken = purchaseToken;
		this.acknowledged = acknowledged;
		this.originalJson = "{\"productId\":\"" + sku + "\",\"purchaseState\":" + purchaseState + ",\"purchaseToken\":\"" + purchaseToken + "\",\"acknowledged\":" + acknowledged + "}";
		this.signature = "";
	}

	public String getSku() {
		return sku;
	}

	public int getPurchaseState() {
		return purchaseState;
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	public boolean isAcknowledged() {
		return acknowledged;
	}

	public static final class PurchasesResult {
		private final List<Purchase> purchasesList;

		PurchasesResult(List<Purchase> purchasesList) {
			this.purchasesList = purchasesList;
		}

		public List<Purchase> getPurchasesList() {
			return purchasesList;
		}
	}
}
