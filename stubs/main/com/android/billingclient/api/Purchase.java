/*
 * Stand-in for the Google Play Billing library (billing service, not rebuilt): called members only.
 */
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
	public static final class PurchaseState {
		public static final int PURCHASED = 1;
	}

	private final String productId;
	private final String purchaseToken;
	boolean acknowledged;

	Purchase(String productId, String purchaseToken) {
		this.productId = productId;
		this.purchaseToken = purchaseToken;
	}

	public List<String> getProducts() {
		return List.of(productId);
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}

	/**
	 * Always PURCHASED here; the library can also report PENDING or UNSPECIFIED_STATE.
	 */
	public int getPurchaseState() {
		return PurchaseState.PURCHASED;
	}

	public int getQuantity() {
		return 1;
	}

	public boolean isAcknowledged() {
		return acknowledged;
	}
}
