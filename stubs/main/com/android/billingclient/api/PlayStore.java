/*
 * Stand-in for the Google Play Billing library (billing service, not rebuilt): called members only.
 * The store's side. It knows no product and answers every purchase unpaid (the user cancels),
 * unless a test's own call adds a product or has the next purchases paid.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class PlayStore {
	static final LinkedHashMap<String, ProductDetails> sProducts = new LinkedHashMap<String, ProductDetails>();
	static final List<Purchase> sOwned = new ArrayList<Purchase>();
	static boolean sPaying = false;
	private static int sNextToken = 1;

	/** Test hook: the store sells this product. */
	public static void addProduct(String productId, String name, String formattedPrice) {
		sProducts.put(productId, new ProductDetails(productId, name, formattedPrice));
	}

	/** Test hook: purchases from now on are paid (true) or left unpaid (false). */
	public static void setPaying(boolean paying) {
		sPaying = paying;
	}

	static Purchase buy(String productId) {
		final Purchase purchase = new Purchase(productId, "token-" + sNextToken++);
		sOwned.add(purchase);
		return purchase;
	}

	static Purchase owned(String productId) {
		for (Purchase purchase : sOwned) {
			if (purchase.getProducts().contains(productId)) return purchase;
		}
		return null;
	}
}
