/*
 * Stand-in for the Google Play Billing library (billing service, not rebuilt): called members only.
 */
package com.android.billingclient.api;

public class QueryPurchasesParams {
	final String productType;

	private QueryPurchasesParams(String productType) {
		this.productType = productType;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		private String productType;

		public Builder setProductType(String productType) {
			this.productType = productType;
			return this;
		}

		public QueryPurchasesParams build() {
			return new QueryPurchasesParams(productType);
		}
	}
}
