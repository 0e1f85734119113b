/*
 * Base for store billing: it holds the flow shared by backends and turns results into messages
 * sent to named C# functions. Public calls hand work to protected hooks that do nothing here and
 * that a subclass overrides. RequstProduct stores the id JSON and starts initialization. Once
 * setup is done, StartRequstProduct parses the stored ids on the main thread and asks the subclass
 * to query them. Purchases are likewise posted to the main thread before reaching the hook.
 */
package com.solvovan.playpinoy.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.solvovan.playpinoy.CustomUnityPlayerActivity;
import com.solvovan.playpinoy.interactive.InteractiveManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseGooglePay {

    protected Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * The error flag is ignored; every line is logged at debug level.
     */
    public void PrintLog(String text, Boolean error) {
        Log.d(LOG_TAG, text);
    }

    public void PrintLog(String text) {
        PrintLog(text, false);
    }

    //发送消息给C#
    public void SendUnityMessage(String functionName, String msg) {
        InteractiveManager.GetInstance().JavaCallCsharp(functionName, msg);
    }

    public Activity CurrentActivity() {
        return getActivity();
    }

    /**
     * Reads the static instance field on CustomUnityPlayerActivity each time it is called.
     */
    Activity getActivity() {
        return CustomUnityPlayerActivity.instance;
    }


    public static final String LOG_TAG = "GPLog";

    /**
     * 是否支持购买
     */
    public boolean IsIAPSupported() {
        // A subclass that really handles purchases overrides this to return true.
        return false;
    }

    //初始化
    protected void OnInitHandle() {
    }

    //初始化完成获取产品列表
    protected void OnRequstProduct(String[] ids) {
    }

    //购买商品
    protected void OnBuyProduct(String id, boolean consumable) {
    }

    /**
     * 本地键值缓存
     */
    protected String idsStr = null;

    /**
     * 初始化支付
     */
    public final void RequstProduct(String ids) {
        idsStr = ids;
        OnInitHandle();
    }

    /**
     * 初始化完成获取商品列表
     */
    public final void StartRequstProduct() {
        // Does nothing when no ids are pending, for example on a second setup success after the
        // ids were already used.
        if (idsStr != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {

                    String[] ids = null;
                    try {
                        JSONObject jsobj = new JSONObject(idsStr);
                        // Expects an object such as {"productIds":["a","b"]}, which yields ids =
                        // ["a","b"]. A missing key or input that is not an object leaves ids null,
                        // which is reported as a request failure.
                        JSONArray array = jsobj.getJSONArray("productIds");
                        ids = new String[array.length()];
                        for (int i = 0; i < array.length(); i++) {
                            ids[i] = array.getString(i);
                        }
                    } catch (Exception e) {
                        PrintLog("RequstProduct json error：" + e.getMessage());
                    }
                    // Cleared before the hooks run, so a later StartRequstProduct finds nothing to
                    // redo and each stored request is parsed once.
                    idsStr = null;
                    if (ids != null)
                        OnRequstProduct(ids);
                    else
                        RequestProductsFail("deal json error");
                }
            });
            }
            }


    /**
     * 购买商品 id:商品id
     */
    public final void BuyProduct(String id) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Every purchase is passed to the hook as consumable.
                    OnBuyProduct(id, true);
                } catch (Exception e) {
                    PrintLog("BuyProduct error：" + e.getMessage());
                }

            }
        });
    }

    //商品交易完成
    protected void BuyComplete(String data) {
        SendUnityMessage("ProductBuyComplete", data);
    }

    //商品交易取消
    protected void BuyCancle(String id) {
        SendUnityMessage("ProductBuyCancled", id);
    }

    //商品交易失败
    protected void BuyFail(String id, String error){
        try{
            JSONObject jsonobj = new JSONObject();
            jsonobj.put("productId", id);
            jsonobj.put("error", error);
            SendUnityMessage("ProductBuyFailed", jsonobj.toString());
        }catch (JSONException e){
            PrintLog("BuyFail："+e.getMessage());
        }
    }

    //产品请求失败
    protected void RequestProductsFail(String error) {
        SendUnityMessage("ProductRequestFail", error);
    }

    //已收到产品列表
    protected void RecieveProductInfo(ArrayList<String> invalidids) {
        // Built before the try, so if filling it fails an empty object is still sent.
        JSONObject invalid = new JSONObject();
        try {
            JSONArray list = new JSONArray();
            for (int i = 0; i < invalidids.size(); i++) {
                list.put(invalidids.get(i));
            }
            invalid.put("invalidIds", list);
        } catch (JSONException e) {
            PrintLog("Json error：" + e.getMessage());
        }
        SendUnityMessage("RecieveProductInfos", invalid.toString());
    }
}
