/*
 * Stand-in for the billing library, which is not served: only what OneTimeUpgradeActivity uses.
 * It answers as a store on a device would for an unpaid install: it connects, holds no
 * purchases, finds each product asked for, and the user leaves every billing flow without paying.
 * Its answers come after the call returns, on the main thread. Only test code changes the store's
 * state below (package-private), to make it unavailable or to give it an owned purchase.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class BillingClient {
	public static final class BillingResponseCode {
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;
		public static final int BILLING_UNAVAILABLE = 3;
		public static final int ITEM_UNAVAILABLE = 4;
		public static final int DEVELOPER_ERROR = 5;
		public static final int ITEM_ALREADY_OWNED = 7;
		public static final int ITEM_NOT_OWNED = 8;

		private BillingResponseCode() {}
	}

	public static final class SkuType {
		public static final String INAPP = "inapp";

		private SkuType() {}
	}

	/** The answer to startConnection on this device. */
	static int g_setupResponseCode = BillingResponseCode.OK;
	/** The purchases the store holds for this user. */
	static final List<Purchase> g_ownedPurchases = new ArrayList<Purchase>();

	private final PurchasesUpdatedListener listener;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private BillingClient(PurchasesUpdatedListener listener) {
		this.listener = listener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public static final class Builder {
		private PurchasesUpdatedListener listener;

		public Builder enablePendingPurchases() {
			return this;
		}

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public BillingClient build() {
			return new BillingClient(listener);
		}
	}

	public void startConnection(final BillingClientStateListener stateListener) {
		final int code = g_setupResponseCode;
		mainHandler.post(new Runnable() {
			public void run() {
				stateListener.onBillingSetupFinished(new BillingResult(code, code == BillingResponseCode.OK ? "" : "Billing service unavailable on device."));
			}
		});
	}

	public void endConnection() {
		mainHandler.removeCallbacksAndMessages(null);
	}

	public Purchase.PurchasesResult queryPurchases(String skuType) {
		synchronized (g_ownedPurchases) {
			return new Purchase.PurchasesResult(new ArrayList<Purchase>(g_ownedPurchases));
		}
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
		final List<SkuDetails> details = new ArrayList<SkuDetails>();
		for (String sku : params.skusList) {
			details.add(new SkuDetails(sku));
		}
		mainHandler.post(new Runnable() {
			public void run() {
				detailsListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details);
			}
		});
	}

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		// the user leaves the store's purchase screen without paying
		mainHandler.post(new Runnable() {
			public void run() {
				listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled."), null);
			}
		});
		return new BillingResult(BillingResponseCode.OK, "");
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener ackListener) {
		int code = BillingResponseCode.ITEM_NOT_OWNED;
		synchronized (g_ownedPurchases) {
			for (Purchase purchase : g_ownedPurchases) {
				if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
					purchase.acknowledged = true;
					code = BillingResponseCode.OK;
				}
			}
		}
		final int result = code;
		mainHandler.post(new Runnable() {
			public void run() {
				ackListener.onAcknowledgePurchaseResponse(new BillingResult(result, ""));
			}
		});
	}
}
