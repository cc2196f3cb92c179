/*
 * Stand-in for the billing library, which is not served: only what OneTimeUpgradeActivity uses.
 * It answers as a store on a device would for an unpaid install. See BillingClient.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
	void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
