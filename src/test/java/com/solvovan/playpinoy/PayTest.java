/*
 * Drives MainGooglePay the way C# calls it, with SetCallbackGameObject("Shop") naming the
 * receiver, so each message reads Shop|method|payload. BillingClient answers every call by posting
 * to the main looper; sent() therefore idles the looper before it reads and clears the messages.
 * BillingClient offers a product only after giveProduct, and a billing flow ends with a purchase
 * only after answerNextPurchase. buy() calls them in that order: offer, request, purchase answer,
 * then BuyProduct.
 */
package com.solvovan.playpinoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.solvovan.playpinoy.pay.MainGooglePay;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityStart;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Purchases through MainGooglePay as C# uses it, on the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
    private MainGooglePay pay;

    @Before
    public void launch() {
        UnityStart.launch(UnityStart.launcherIntent());
        AndroidBridge.SetCallbackGameObject("Shop");
        pay = new MainGooglePay();
    }

    /** Runs what the call left on the main looper and returns the messages it sent. */
    private static List<String> sent() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> messages = new ArrayList<>(UnityPlayer.messages);
        UnityPlayer.messages.clear();
        return messages;
    }

    /** The store offers the product and the test's purchase of it ends with this code. */
    private void buy(String id, int code) throws Exception {
        // The product must be offered before RequstProduct, so the answer below lists no invalid
        // id.
        BillingClient.giveProduct(new SkuDetails("{\"productId\":\"" + id + "\"}"));
        pay.RequstProduct("{\"productIds\":[\"" + id + "\"]}");
        assertEquals("[Shop|RecieveProductInfos|{\"invalidIds\":[]}]", sent().toString());
        // purchaseState 0 reads as PURCHASED; the token "t-" + id, e.g. t-gold_100, lets the test
        // find the purchase in the report.
        BillingClient.answerNextPurchase(code, new Purchase("{\"productId\":\"" + id + "\",\"purchaseToken\":\"t-" + id + "\",\"purchaseState\":0}", "sig"));
        pay.BuyProduct(id);
    }

    @Test
    public void unpaidStoreKnowsNoProduct() {
        // launch does not clear messages, so this test clears them before its first check.
        UnityPlayer.messages.clear();
        pay.RequstProduct("{\"productIds\":[\"a\",\"b\"]}");
        assertEquals("[Shop|RecieveProductInfos|{\"invalidIds\":[\"a\",\"b\"]}]", sent().toString());
        // A product the store never answered fails at once with this error, without a billing
        // flow.
        pay.BuyProduct("a");
        assertEquals("[Shop|ProductBuyFailed|{\"productId\":\"a\",\"error\":\"Can not find SkuDetails:a\"}]", sent().toString());
        // Support is reported even though the store knows no product.
        assertTrue(pay.IsIAPSupported());
    }

    @Test
    public void badProductJsonFailsTheRequest() {
        UnityPlayer.messages.clear();
        // JSON without "productIds" fails the whole request with "deal json error".
        pay.RequstProduct("{\"ids\":[]}");
        assertEquals("[Shop|ProductRequestFail|deal json error]", sent().toString());
    }

    @Test
    public void givenProductIsBoughtConsumedAndReported() throws Exception {
        buy("gold_100", BillingClient.BillingResponseCode.OK);
        List<String> messages = sent();
        assertEquals(1, messages.size());
        // Removing the prefix leaves the JSON payload; "orijson" holds the purchase JSON and
        // "signature" the store's signature.
        JSONObject complete = new JSONObject(messages.get(0).substring("Shop|ProductBuyComplete|".length()));
        assertEquals("sig", complete.getString("signature"));
        assertEquals("t-gold_100", complete.getJSONObject("orijson").getString("purchaseToken"));
    }

    @Test
    public void cancelledPurchaseIsReported() throws Exception {
        buy("gold_200", BillingClient.BillingResponseCode.USER_CANCELED);
        assertEquals("[Shop|ProductBuyCancled|gold_200]", sent().toString());
    }

    @Test
    public void ownedPurchaseIsConsumedAndReported() throws Exception {
        // For this code BillingClient hands the listener no purchases, only marks them owned, so
        // the reported token must come from the owned purchases that queryPurchasesAsync returns.
        buy("gold_300", BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED);
        List<String> messages = sent();
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).startsWith("Shop|ProductBuyComplete|"));
        assertTrue(messages.get(0).contains("t-gold_300"));
    }
}
