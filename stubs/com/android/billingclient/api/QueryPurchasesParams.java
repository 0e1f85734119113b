/*
 * Stand-in for Google Play Billing (the library needs the Play Store's billing service, which no
 * machine here has): only what MainGooglePay uses. See BillingClient.
 */
package com.android.billingclient.api;

public final class QueryPurchasesParams {

    private QueryPurchasesParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        /** Only in-app products exist here. */
        public Builder setProductType(String productType) {
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams();
        }
    }
}
