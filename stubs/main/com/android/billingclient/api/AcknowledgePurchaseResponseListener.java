/*
 * Stand-in for the Google Play Billing library (billing service, not rebuilt): called members only.
 */
package com.android.billingclient.api;

import java.util.List;

public interface AcknowledgePurchaseResponseListener {
	void onAcknowledgePurchaseResponse(BillingResult result);
}
