/*
 * Stand-in for Google Play Billing (the library needs the Play Store's billing service, which no
 * machine here has): only what MainGooglePay uses. See BillingClient.
 */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
