/*
 * Stand-in for the billing library, which is not served: only what OneTimeUpgradeActivity uses.
 * It answers as a store on a device would for an unpaid install. See BillingClient.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class SkuDetailsParams {
	final List<String> skusList;
	final String skuType;

	private SkuDetailsParams(List<String> skusList, String skuType) {
		this.skusList = skusList;
		this.skuType = skuType;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private List<String> skusList = new ArrayList<String>();
		private String skuType;

		public Builder setSkusList(List<String> skusList) {
			this.skusList = new ArrayList<String>(skusList);
			return this;
		}

		public Builder setType(String skuType) {
			this.skuType = skuType;
			return this;
		}

		public SkuDetailsParams build() {
			return new SkuDetailsParams(skusList, skuType);
		}
	}
}
