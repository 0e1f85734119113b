/*
 * Stand-in for Google Play Billing's client (the library needs the Play Store's billing service,
 * which no machine here has): only what MainGooglePay uses. It connects, knows no product and
 * makes no purchase, so the game is answered as unpaid. Only a test's own call (giveProduct,
 * answerNextPurchase) gives it a product or a purchase. Every answer comes on the main looper.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    private static final Map<String, SkuDetails> products = new LinkedHashMap<>();
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static BillingResult nextPurchaseResult;
    private static List<Purchase> nextPurchases;

    /** For tests only: the store offers this product from now on. */
    public static void giveProduct(SkuDetails details) {
        products.put(details.getSku(), details);
    }

    /**
     * For tests only: the next billing flow ends with this code. With OK the purchases are made
     * and owned until consumed; with ITEM_ALREADY_OWNED they are owned from before; with any
     * other code none is made.
     */
    public static void answerNextPurchase(int responseCode, Purchase... purchases) {
        nextPurchaseResult = new BillingResult(responseCode, "given by a test");
        nextPurchases = responseCode == BillingResponseCode.OK ? Arrays.asList(purchases) : null;
        if (responseCode == BillingResponseCode.OK || responseCode == BillingResponseCode.ITEM_ALREADY_OWNED) {
            for (Purchase purchase : purchases) {
                owned.put(purchase.getPurchaseToken(), purchase);
            }
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here. The real builder uses it to reach the Play Store's billing
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * This build accepts a missing listener and a skipped enablePendingPurchases, while the
         * library's build throws.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            if (products.containsKey(sku)) {
                found.add(products.get(sku));
            }
        }
        main.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found));
    }

    /**
     * No purchase screen is shown. The answer set by answerNextPurchase goes straight to the
     * listener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!products.containsKey(params.getSkuDetails().getSku())) {
            return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "unknown product");
        }
        BillingResult result = nextPurchaseResult != null ? nextPurchaseResult
                : new BillingResult(BillingResponseCode.ERROR, "no purchase was made");
        List<Purchase> purchases = nextPurchases;
        nextPurchaseResult = null;
        nextPurchases = null;
        main.post(() -> listener.onPurchasesUpdated(result, purchases));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> purchases = new ArrayList<>(owned.values());
        main.post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), purchases));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        String token = params.getPurchaseToken();
        BillingResult result = owned.remove(token) != null ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "not owned");
        main.post(() -> responseListener.onConsumeResponse(result, token));
    }
}
