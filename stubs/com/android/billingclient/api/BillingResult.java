/*
 * Stand-in for the billing library, which is not served: only what OneTimeUpgradeActivity uses.
 * It answers as a store on a device would for an unpaid install. See BillingClient.
 */
package com.android.billingclient.api;

public final class BillingResult {
	private final int responseCode;
	private final String debugMessage;

	BillingResult(int responseCode, String debugMessage) {
		this.responseCode = responseCode;
		this.debugMessage = debugMessage;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getDebugMessage() {
		return debugMessage;
	}
}
