/*
 * Stand-in for the Google Play Billing library (billing service, not rebuilt): called members only.
 */
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams {
	public static class ProductDetailsParams {
		final ProductDetails productDetails;

		private ProductDetailsParams(ProductDetails productDetails) {
			this.productDetails = productDetails;
		}

		public static Builder newBuilder() {
			return new Builder();
		}

		public static class Builder {
			private ProductDetails productDetails;

			public Builder setProductDetails(ProductDetails productDetails) {
				this.productDetails = productDetails;
				return this;
			}

			public ProductDetailsParams build() {
				return new ProductDetailsParams(productDetails);
			}
		}
	}

	final ProductDetails productDetails;

	private BillingFlowParams(ProductDetails productDetails) {
		this.productDetails = productDetails;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		private List<ProductDetailsParams> params;

		public Builder setProductDetailsParamsList(List<ProductDetailsParams> params) {
			this.params = params;
			return this;
		}

		/**
		 * Keeps only the first entry's product details; the library keeps the whole list it is
		 * given.
		 */
		public BillingFlowParams build() {
			return new BillingFlowParams(params.get(0).productDetails);
		}
	}
}
