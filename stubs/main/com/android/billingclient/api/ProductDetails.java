/*
 * Stand-in for the Google Play Billing library (billing service, not rebuilt): called members only.
 */
package com.android.billingclient.api;

public class ProductDetails {
	public static class OneTimePurchaseOfferDetails {
		private final String formattedPrice;

		OneTimePurchaseOfferDetails(String formattedPrice) {
			this.formattedPrice = formattedPrice;
		}

		public String getFormattedPrice() {
			return formattedPrice;
		}
	}

	private final String productId;
	private final String name;
	private final OneTimePurchaseOfferDetails offer;

	ProductDetails(String productId, String name, String formattedPrice) {
		this.productId = productId;
		this.name = name;
		this.offer = new OneTimePurchaseOfferDetails(formattedPrice);
	}

	public String getProductId() {
		return productId;
	}

	public String getName() {
		return name;
	}

	/**
	 * Never null in this stub; the library gives null for products without a one-time offer.
	 */
	public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
		return offer;
	}
}
