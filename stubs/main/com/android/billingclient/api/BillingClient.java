/*
 * Stand-in for the Google Play Billing library (billing service, not rebuilt): called members only.
 * The client talks to PlayStore and answers on the main looper, as the library does.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
	public static final class BillingResponseCode {
		public static final int SERVICE_UNAVAILABLE = 2;
		public static final int USER_CANCELED = 1;
		public static final int OK = 0;
		public static final int BILLING_UNAVAILABLE = 3;
		public static final int ITEM_UNAVAILABLE = 4;
		public static final int DEVELOPER_ERROR = 5;
		public static final int ITEM_ALREADY_OWNED = 7;
		public static final int ITEM_NOT_OWNED = 8;
	}

	public static final class ProductType {
		public static final String INAPP = "inapp";
	}

	public static class Builder {
		private PurchasesUpdatedListener listener;

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		/**
		 * In the library this turns on support for pending purchases; here it changes nothing.
		 */
		public Builder enablePendingPurchases() {
			return this;
		}

		public BillingClient build() {
			return new BillingClient(listener);
		}
	}

	private final PurchasesUpdatedListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean ready;

	private BillingClient(PurchasesUpdatedListener listener) {
		this.listener = listener;
	}

	/**
	 * The context is ignored here, while the library uses it to reach the Play service.
	 */
	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	private static BillingResult result(int code) {
		return new BillingResult(code, code == BillingResponseCode.OK ? "" : "response " + code);
	}

	/**
	 * Always reports a successful setup on the next main-looper turn. The library connects to the
	 * Play service, can report a failed setup, and calls onBillingServiceDisconnected when the
	 * connection is lost; this stub never does.
	 */
	public void startConnection(final BillingClientStateListener stateListener) {
		handler.post(() -> {
			ready = true;
			stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
		});
	}

	public void endConnection() {
		ready = false;
	}

	public boolean isReady() {
		return ready;
	}

	public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener responseListener) {
		final List<ProductDetails> details = new ArrayList<ProductDetails>();
		for (QueryProductDetailsParams.Product product : params.products) {
			if (PlayStore.sProducts.containsKey(product.productId)) details.add(PlayStore.sProducts.get(product.productId));
		}
		handler.post(() -> responseListener.onProductDetailsResponse(result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_UNAVAILABLE), details));
	}

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		if (!ready) return result(BillingResponseCode.SERVICE_UNAVAILABLE);
		final String productId = params.productDetails.getProductId();
		if (!PlayStore.sProducts.containsKey(productId)) return result(BillingResponseCode.ITEM_UNAVAILABLE);
		if (PlayStore.owned(productId) != null) return result(BillingResponseCode.ITEM_ALREADY_OWNED);
		if (PlayStore.sPaying) {
			final Purchase purchase = PlayStore.buy(productId);
			handler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK), List.of(purchase)));
		} else {
			handler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
		}
		return result(BillingResponseCode.OK);
	}

	public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener responseListener) {
		final List<Purchase> owned = new ArrayList<Purchase>(PlayStore.sOwned);
		handler.post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), owned));
	}

	public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
		handler.post(() -> {
			boolean owned = PlayStore.sOwned.removeIf(purchase -> purchase.getPurchaseToken().equals(params.purchaseToken));
			responseListener.onConsumeResponse(result(owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken);
		});
	}

	public void acknowledgePurchase(final AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
		handler.post(() -> {
			for (Purchase purchase : PlayStore.sOwned) {
				if (purchase.getPurchaseToken().equals(params.purchaseToken)) purchase.acknowledged = true;
			}
			responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK));
		});
	}
}
