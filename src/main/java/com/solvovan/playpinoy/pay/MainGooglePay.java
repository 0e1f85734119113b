/*
 * Google Play Billing backend for BaseGooglePay. OnInitHandle builds a BillingClient with this
 * object as both purchase and connection listener, then connects. A successful setup runs
 * StartRequstProduct, which leads to OnRequstProduct querying in-app SKU details and caching the
 * ones found by id. OnBuyProduct launches the billing flow only for a cached SKU, and
 * onPurchasesUpdated routes the outcome; each purchased item is consumed before BuyComplete
 * reports it. Failed or dropped connections are retried after a delay that doubles up to a cap and
 * resets on success.
 */
package com.solvovan.playpinoy.pay;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MainGooglePay extends BaseGooglePay implements PurchasesUpdatedListener, BillingClientStateListener
{
    /**
     * The retry delay starts at one second.
     */
    private static final long RECONNECT_TIMER_START_MILLISECONDS = 1000L;
    /**
     * The cap is 15 × 60 × 1000 = 900000 ms, which is fifteen minutes.
     */
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 15 * 60 * 1000L;
    /**
     * A static main-looper handler, shared by all instances, that runs the delayed reconnects.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private BillingClient billingClient;
    /**
     * Filled by RecieveProducts and read by OnBuyProduct. Entries stay across queries, and an id
     * that is queried again overwrites its entry.
     */
    private Map<String, SkuDetails> skuDetailsMap = new HashMap<String, SkuDetails>();
    /**
     * Set to true when setup succeeds and back to false on disconnect.
     */
    private boolean billingSetupComplete = false;
    private long reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;

    @Override
    protected void OnInitHandle(){
        super.OnInitHandle();
        billingClient = BillingClient.newBuilder(CurrentActivity())
                .setListener(this)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(this);
    }


    private void retryBillingServiceConnectionWithExponentialBackoff() 
    {
        // Schedules startConnection after the current delay, then doubles the delay for the next
        // failure: 1000, 2000, 4000 ms and so on, stopping at 900000.
        handler.postDelayed(() -> billingClient.startConnection(this), reconnectMilliseconds);
        reconnectMilliseconds = Math.min(reconnectMilliseconds * 2, RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
    }

    /**
     * The ids of the most recent query, which RecieveProducts compares with the returned details.
     */
    private String[] cacheRequestList;

    //发起请求
    @Override
    protected void OnRequstProduct(String[] ids) {
        super.OnRequstProduct(ids);
        List<String> skuList = new ArrayList<>();
        skuList.addAll(Arrays.asList(ids));
        cacheRequestList = ids;

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(),
            new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                    int responseCode = billingResult.getResponseCode();
                    PrintLog("onSkuDetailsResponse:" + billingResult + " code:" + GetResponseText(responseCode));
                    // Process the result.
                    if (responseCode != BillingClient.BillingResponseCode.OK) {
                        RequestProductsFail("Failed to query inventory: " + billingResult.getDebugMessage());
                    } else {
                        // The list holds details only for ids the store recognised.
                        RecieveProducts(list);
                    }
                }
            });
    }


    /*-----------------------------------------------------------------------------------------------------------------------------------*/
    private void RecieveProducts(List<SkuDetails> list) {

            //无效的商品id
            ArrayList<String> invalidids = new ArrayList<String>();
            //请求的商品id
            String[] prodList = cacheRequestList;
            int prodLength = prodList.length;
            String proid;
            if (prodList != null && prodLength > 0) {
                // Each requested id is matched by a linear scan of the returned details. Blank ids
                // are skipped and reported nowhere, and unmatched ids become invalid ids. For
                // example, a request for [a, b, ""] with details for a only caches a, reports b as
                // invalid and drops "".
                for (int i = 0; i < prodLength; i++) {
                    //商品id
                    proid = prodList[i];
                    if (TextUtils.isEmpty(proid)) continue;

                    SkuDetails curSku = null;
                    String curskuid;
                    for (SkuDetails skuDetails : list) {
                        curskuid = skuDetails.getSku();
                        if (curskuid.equals(proid)) {
                            curSku = skuDetails;
                            break;
                        }
                    }

                    if (curSku == null) {
                        invalidids.add(proid);
                    } else {
                        skuDetailsMap.put(proid, curSku);
                    }
                }
            }

            // Sent even when every id matched, in which case the invalidIds array is empty.
            RecieveProductInfo(invalidids);
    }

    /*--------------------------------我是分割线--------------------------------*/

    //发起购买
    private String buyProductId;
    private boolean isConsumable;

    @Override
    protected void OnBuyProduct(String id, boolean consumable) {
        super.OnBuyProduct(id, consumable);
        SkuDetails skudetails = skuDetailsMap.get(id);
        //本地找到了商品
        if (skudetails != null) {
            // Kept for the listener callbacks, which get no product id of their own. A second
            // purchase started before the first finishes overwrites it.
            buyProductId = id;
            isConsumable = consumable;
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skudetails)
                    .build();


            // The result arrives later in onPurchasesUpdated.
            billingClient.launchBillingFlow(CurrentActivity(), flowParams);
        } else {
            // No cached details means the product was never queried or came back invalid.
            BuyFail(id, "Can not find SkuDetails:" + id);
        }
    }

    //购买后回调
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        final String debugMessage = billingResult.getDebugMessage();
        PrintLog("BillingResult [" + GetResponseText(responseCode) + "]: " + debugMessage);
        // ITEM_ALREADY_OWNED reloads the owned purchases so an unconsumed one is consumed and
        // reported. Any other code besides OK and USER_CANCELED is reported as a failure.
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                FlowFinish(true, null, purchases);
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                queryPurchases();
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                BuyCancle(buyProductId);
                break;
            default:
                FlowFinish(false, billingResult.getDebugMessage(), purchases);
        }
    }

    private  void queryPurchases()
    {
        // Passes the query on as a success whatever its result code. FlowFinish then reports a
        // failure only when the list is null or empty.
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.SkuType.INAPP)
                        .build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult,
                                                         List<Purchase> purchases)
                    {
                        FlowFinish(true, null, purchases);
                    }
                }
        );
    }

    /**
     * Each purchase in the PURCHASED state is consumed and reported on its own, so one update can
     * send several BuyComplete messages. A null or empty list, or success set to false, becomes
     * one BuyFail for buyProductId.
     */
    private void FlowFinish(Boolean success, String message, List<Purchase> purchases) {
        if (success && purchases != null && purchases.size() > 0) {
            // Grant purchased entitlement
            PrintLog("size = "+purchases.size());
            for (Purchase purchase : purchases) {
                PrintLog("state = "+purchase.getPurchaseState());
                // Purchases in other states, such as pending ones, get no message here.
                if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                {
                    final String signature  = purchase.getSignature();
                    final String oridata  = purchase.getOriginalJson();

                    ConsumeParams consumeParams =  ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();

                    // Consuming before reporting means C# only hears of a purchase after the store
                    // has consumed it, which lets the same item be bought again.
                    billingClient.consumeAsync(consumeParams,
                            (result, purchaseToken) -> {
                                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    try{
                                        JSONObject oriJson = new JSONObject(oridata);
                                        JSONObject jsonobj = new JSONObject();
                                        jsonobj.put("signature", signature);
                                        // Nested as a parsed object rather than a string, so the
                                        // C# side receives the purchase fields directly.
                                        jsonobj.put("orijson", oriJson);
                                        BuyComplete(jsonobj.toString());
                                    } catch (Exception e) {
                                        // On a JSON error only the stack trace is printed, and no
                                        // message goes to C#.
                                        e.printStackTrace();
                                    }
                                } else {
                                    CallBackBuyFail(result.getDebugMessage());
                                }
                            });
                }
            }
        } else {
            CallBackBuyFail(message);
        }

    }

    /**
     * Every failure is reported against the last product passed to OnBuyProduct.
     */
    private void CallBackBuyFail(String cause){
        BuyFail(buyProductId,cause);
    }
    /*--------------------------------我是分割线--------------------------------*/


    @Override
    public void onBillingServiceDisconnected() {

        PrintLog("onBillingServiceDisconnected");
        billingSetupComplete = false;
        // Retries using the current backoff delay, which is not reset on disconnect.
        retryBillingServiceConnectionWithExponentialBackoff();
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        final String debugMessage = billingResult.getDebugMessage();
        PrintLog("onBillingSetupFinished: " + debugMessage +
                "(" + GetResponseText(responseCode)+")",true);
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                // Reset so that a later disconnect starts again from one second.
                reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
                billingSetupComplete = true;
                // Runs any product query stored by RequstProduct; with none pending it does
                // nothing.
                StartRequstProduct();
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            // These two codes end setup with no retry, so no product query runs until some later
            // connection attempt succeeds.
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                //忽略以上错误
                PrintLog("Billing Service Unavailable:" + debugMessage,true);
                break;
            default:
                // Any other setup error is retried with backoff.
                retryBillingServiceConnectionWithExponentialBackoff();
        }
    }

    /**
     * Maps response codes to names for logging only; any code not listed becomes UnKnown.
     */
    private String GetResponseText(int responseCode) {
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                return "OK";
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return "USER_CANCELED";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return "SERVICE_UNAVAILABLE";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return "BILLING_UNAVAILABLE";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return "ITEM_UNAVAILABLE";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return "DEVELOPER_ERROR";
            case BillingClient.BillingResponseCode.ERROR:
                return "ERROR";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return "ITEM_ALREADY_OWNED";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return "ITEM_NOT_OWNED";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return "SERVICE_DISCONNECTED";
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "FEATURE_NOT_SUPPORTED";
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                return "SERVICE_TIMEOUT";
            default:
                return "UnKnown";
        }
    }

    @Override
    public boolean IsIAPSupported() {
        return true;
    }
}
