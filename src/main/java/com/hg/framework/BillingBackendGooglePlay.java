/*
 * Sells in-app products through the Play Billing client and reports each outcome to
 * BillingManager's fire methods under this module's identifier. The constructor sorts product ids
 * from the settings into a managed set and a consumable set. init builds the client and starts its
 * connection; it must run before requestItemInformation, requestPurchase,
 * requestRestoreTransactions or consumePurchase, which use mClient directly. A purchase goes from
 * requestPurchase to a product query, then to the billing flow, and its result arrives in
 * onPurchasesUpdated.
 */
package com.hg.framework;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Billing backend on Google Play Billing. The products are the settings keys that start with
 * {@link BillingManager#BACKEND_KEY_MANAGED_ITEM} or {@link BillingManager#BACKEND_KEY_CONSUMABLE_ITEM},
 * followed by a dot and the product id.
 */
public class BillingBackendGooglePlay implements BillingBackend, PurchasesUpdatedListener {

	private final String mModuleIdentifier;
	private final HashSet<String> mManagedItems = new HashSet<String>();
	private final HashSet<String> mConsumableItems = new HashSet<String>();
	private BillingClient mClient;
	/**
	 * Holds the item whose billing flow was launched. It is set just before launchBillingFlow and
	 * cleared on a failed launch or when onPurchasesUpdated runs; it names the item in failure
	 * reports, where no purchase list may arrive.
	 */
	private String mPurchasingItem;

	public BillingBackendGooglePlay(String moduleIdentifier, HashMap<String, String> settings) {
		mModuleIdentifier = moduleIdentifier;
		for (Map.Entry<String, String> entry : settings.entrySet()) {
			final String key = entry.getKey();
			if (key.startsWith(BillingManager.BACKEND_KEY_MANAGED_ITEM + ".")) {
				// For a key made of the managed prefix, a dot and "coins", the substring starts at
				// the prefix length plus one for the dot, giving "coins". Only keys are read, and
				// keys matching neither prefix are skipped.
				mManagedItems.add(key.substring(BillingManager.BACKEND_KEY_MANAGED_ITEM.length() + 1));
			} else if (key.startsWith(BillingManager.BACKEND_KEY_CONSUMABLE_ITEM + ".")) {
				mConsumableItems.add(key.substring(BillingManager.BACKEND_KEY_CONSUMABLE_ITEM.length() + 1));
			}
		}
	}

	@Override
	public void init() {
		// The backend itself is the purchases listener. Enabling pending purchases lets unpaid
		// purchases arrive in onPurchasesUpdated, which reports them as
		// BILLING_ERROR_PAYMENT_PENDING.
		mClient = BillingClient.newBuilder(FrameworkWrapper.getActivity()).setListener(this).enablePendingPurchases().build();
		// The setup result is only logged; readiness is read later through isReady, and a dropped
		// connection is not restarted here.
		mClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult result) {
				FrameworkWrapper.logDebug("BillingBackendGooglePlay(" + mModuleIdentifier + "): connected, response " + result.getResponseCode());
			}

			@Override
			public void onBillingServiceDisconnected() {
				FrameworkWrapper.logDebug("BillingBackendGooglePlay(" + mModuleIdentifier + "): disconnected");
			}
		});
	}

	@Override
	public void dispose() {
		if (mClient != null) {
			mClient.endConnection();
			mClient = null;
		}
	}

	@Override
	public void isBillingSupported() {
		// Reports false before init, after dispose (mClient null), and while the connection is not
		// ready.
		BillingManager.fireOnInAppPurchaseSupported(mModuleIdentifier, mClient != null && mClient.isReady());
	}

	private void queryProducts(List<String> productIds, final ProductsHandler handler) {
		final List<QueryProductDetailsParams.Product> products = new ArrayList<QueryProductDetailsParams.Product>();
		for (String productId : productIds) {
			products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(BillingClient.ProductType.INAPP).build());
		}
		// Any response other than OK reaches the handler as an empty list, so callers treat a
		// failed query like a query that found no products.
		mClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(),
				(result, details) -> handler.handle(result.getResponseCode() == BillingClient.BillingResponseCode.OK ? details : new ArrayList<ProductDetails>()));
	}

	private interface ProductsHandler {
		void handle(List<ProductDetails> details);
	}

	@Override
	public void requestItemInformation() {
		final List<String> productIds = new ArrayList<String>(mManagedItems);
		productIds.addAll(mConsumableItems);
		queryProducts(productIds, details -> {
			// Each returned product is reported as id, name and formatted price; products the
			// store leaves out are skipped. fireOnReceivedItemInformation follows once after the
			// loop, even when the list is empty.
			for (ProductDetails product : details) {
				BillingManager.fireCreateNativeItemInformation(mModuleIdentifier, product.getProductId(), product.getName(),
						product.getOneTimePurchaseOfferDetails().getFormattedPrice());
			}
			BillingManager.fireOnReceivedItemInformation(mModuleIdentifier);
		});
	}

	@Override
	public void requestPurchase(final String itemIdentifier) {
		// An id in neither set fails at once with ITEM_UNAVAILABLE, and the store is not queried.
		if (!mManagedItems.contains(itemIdentifier) && !mConsumableItems.contains(itemIdentifier)) {
			BillingManager.fireOnRequestPurchaseFailure(mModuleIdentifier, itemIdentifier, BillingError.BILLING_ERROR_ITEM_UNAVAILABLE);
			return;
		}
		queryProducts(List.of(itemIdentifier), details -> {
			// An empty list covers both a failed query and a product the store does not return.
			if (details.isEmpty()) {
				BillingManager.fireOnRequestPurchaseFailure(mModuleIdentifier, itemIdentifier, BillingError.BILLING_ERROR_ITEM_UNAVAILABLE);
				return;
			}
			final BillingFlowParams params = BillingFlowParams.newBuilder().setProductDetailsParamsList(List.of(
					BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details.get(0)).build())).build();
			// Set before launching so that onPurchasesUpdated, which runs after the flow, can name
			// the requested item.
			mPurchasingItem = itemIdentifier;
			final BillingResult result = mClient.launchBillingFlow(FrameworkWrapper.getActivity(), params);
			// A non-OK launch result means no flow is open, so the remembered item is cleared and
			// the code is mapped through toBillingError.
			if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
				mPurchasingItem = null;
				BillingManager.fireOnRequestPurchaseFailure(mModuleIdentifier, itemIdentifier, toBillingError(result.getResponseCode()));
			}
		});
	}

	@Override
	public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
		final String item = mPurchasingItem;
		mPurchasingItem = null;
		// A null purchase list counts as a failure too; for example, USER_CANCELED is reported as
		// BILLING_ERROR_USER_CANCELED for the remembered item.
		if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
			BillingManager.fireOnRequestPurchaseFailure(mModuleIdentifier, item, toBillingError(result.getResponseCode()));
			return;
		}
		for (Purchase purchase : purchases) {
			// Only the first product id of each purchase is reported, together with that
			// purchase's quantity.
			final String productId = purchase.getProducts().get(0);
			// A purchase not yet PURCHASED, such as a pending one, is reported as PAYMENT_PENDING
			// and is neither acknowledged nor reported as a success.
			if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
				BillingManager.fireOnRequestPurchaseFailure(mModuleIdentifier, productId, BillingError.BILLING_ERROR_PAYMENT_PENDING);
				continue;
			}
			// Managed items stay owned and must be acknowledged; consumables wait for consumePurchase.
			if (mManagedItems.contains(productId) && !purchase.isAcknowledged()) {
				mClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
						ack -> FrameworkWrapper.logDebug("BillingBackendGooglePlay(" + mModuleIdentifier + "): acknowledged " + productId + ", response " + ack.getResponseCode()));
			}
			BillingManager.fireOnRequestPurchaseSuccess(mModuleIdentifier, productId, purchase.getQuantity());
		}
	}

	@Override
	public void requestRestoreTransactions() {
		// Each managed item in PURCHASED state is reported as restored; consumables and pending
		// purchases are skipped.
		mClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), (result, purchases) -> {
			for (Purchase purchase : purchases) {
				final String productId = purchase.getProducts().get(0);
				if (mManagedItems.contains(productId) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
					BillingManager.fireOnTransactionRestored(mModuleIdentifier, productId, purchase.getQuantity());
				}
			}
		});
	}

	@Override
	public void consumePurchase(final String itemIdentifier) {
		if (!mConsumableItems.contains(itemIdentifier)) {
			FrameworkWrapper.logWarning("BillingBackendGooglePlay(" + mModuleIdentifier + "): " + itemIdentifier + " is not a consumable item");
			return;
		}
		// Every owned purchase that contains the item is consumed; the result is only logged, so
		// the game gets no callback.
		mClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), (result, purchases) -> {
			for (Purchase purchase : purchases) {
				if (purchase.getProducts().contains(itemIdentifier)) {
					mClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
							(consumed, token) -> FrameworkWrapper.logDebug("BillingBackendGooglePlay(" + mModuleIdentifier + "): consumed " + itemIdentifier + ", response " + consumed.getResponseCode()));
				}
			}
		});
	}

	/**
	 * Maps Play Billing response codes to BillingError; any code not listed becomes
	 * BILLING_ERROR_UNKNOWN. The shown callers pass only non-OK codes.
	 */
	private static BillingError toBillingError(int responseCode) {
		switch (responseCode) {
			case BillingClient.BillingResponseCode.USER_CANCELED: return BillingError.BILLING_ERROR_USER_CANCELED;
			case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE: return BillingError.BILLING_ERROR_SERVICE_UNAVAILABLE;
			case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE: return BillingError.BILLING_ERROR_BILLING_UNAVAILABLE;
			case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE: return BillingError.BILLING_ERROR_ITEM_UNAVAILABLE;
			case BillingClient.BillingResponseCode.DEVELOPER_ERROR: return BillingError.BILLING_ERROR_DEVELOPER_ERROR;
			case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: return BillingError.BILLING_ERROR_ITEM_ALREADY_OWNED;
			default: return BillingError.BILLING_ERROR_UNKNOWN;
		}
	}
}
