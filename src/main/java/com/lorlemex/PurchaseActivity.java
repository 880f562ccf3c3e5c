/*
 * Bridges Google Play in-app billing to a Unity game. InitIAP builds the verifier and the billing
 * helper, with this singleton as the listener for setup, query, consume, history and verify
 * callbacks. Pay starts a purchase, and results go back to the GoogleIAP object through CallUnity.
 * A completed purchase is turned into a JSON string and parked in pendingPurchases under its SKU.
 * That entry is removed and sent as JavaCallConsumePurchase only when verification reports the
 * order valid or timed out. Product details from onQuerySuccess are cached in listSku to enrich
 * those strings, and QueryPurchases replays owned purchases through the same path.
 */
package com.lorlemex;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.yifants.sdk.purchase.GoogleBillingUtil;
import com.yifants.sdk.purchase.GooglePurchase;
import com.yifants.sdk.purchase.VerifyPurchaseUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseActivity implements GoogleBillingUtil.OnStartSetupFinishedListener, GoogleBillingUtil.OnQueryFinishedListener, GoogleBillingUtil.OnConsumeFinishedListener,
        GoogleBillingUtil.OnQueryUnConsumeOrderListener, VerifyPurchaseUtil.OnVerifyPurchaseListener, GoogleBillingUtil.OnQueryHistoryQurchaseListener {

    /**
     * Single shared instance, so every field below is state shared by all its callers. InitIAP
     * must run on it before Pay, QueryPurchases or hasBuyInApp, because they dereference
     * googleBillingUtil.
     */
    public static PurchaseActivity Instance = new PurchaseActivity();
    Context _con;
    /**
     * Replaced wholesale by each successful detail query and empty until then. While it is empty,
     * purchases are passed on as raw Play JSON rather than as a PurchaseObject.
     */
    private List<SkuDetails> listSku = new ArrayList<>();
    private List<Purchase> inappPurchaseList;
    boolean debugEnable = true;
    boolean mAutoConsumeEnabled = true;
    boolean autoVerifyAble=true;
    String[] mArrSKU=null;
    String[] subsSKUS=new String[]{};
    GoogleBillingUtil googleBillingUtil = null;
    VerifyPurchaseUtil verifyPurchaseUtil = null;
    private GooglePurchase purchaseGoogle = new GooglePurchase();
    /**
     * SKU of the last Pay call, read only when a purchase fails with code 7, to find the owned
     * purchase to consume.
     */
    private String currentPurchaseSKU="";
    /**
     * Maps each SKU to its purchase JSON while verification is awaited, and every read and write
     * is synchronized on the map itself. A second completed purchase of the same SKU overwrites
     * the first entry if it has not been delivered yet.
     */
    private final Map<String, String> pendingPurchases = new HashMap<>();

    public static void  TestFun(){
        System.out.println("PurchaseActivity::TestFun()");
    }

    /**
     * The context must be an Activity for the cast in Pay to succeed, and it is kept for showToast
     * and GetCountry. The verifier is built first because the billing helper receives it for
     * automatic verification when autoVerifyAble is true.
     */
    private void InitIAP(Context con,String[] sku,boolean isDebug){
        debugEnable = isDebug;
        _con =con;
        mArrSKU=sku;

        if(isDebug)System.out.println("PurchaseActivity::[initSDK] 初始化");

        verifyPurchaseUtil = VerifyPurchaseUtil.getInstance()
                .setMaxVerifyTime(12)
                .setOnVerifyPurchaseListener(this)
                .build(con);

        // The subscription list is empty, so only the in-app SKUs passed in are registered.
        googleBillingUtil=GoogleBillingUtil.getInstance().setDebugAble(debugEnable)
                .setAutoConsumeAsync(mAutoConsumeEnabled)
                .setAutoVerifyPurchase(autoVerifyAble?verifyPurchaseUtil:null)
                .setInAppSKUS(sku)
                .setSubsSKUS(subsSKUS)
                .setOnStartSetupFinishedListener(this)
                .setOnQueryFinishedListener(this)
                .setOnQueryUnConsumeOrderListener(this)
                .setOnPurchaseFinishedListener(onPurchaseFinishedListener)
                .setOnConsumeFinishedListener(this)
                .setOnQueryHistoryQurchaseListener(this)
                .build(con);

        // The country code is sent to Unity right after setup is requested, without waiting for
        // onSetupSuccess.
        CallUnity("GoogleIAP","JavaCallGetCountry",GetCountry());

    }

    public void Pay(String skuid){
        if(debugEnable)System.out.println("PurchaseActivity::[Pay] 发起支付"+skuid);
        currentPurchaseSKU=skuid;
        // Throws ClassCastException if the context given to InitIAP is not an Activity. The result
        // arrives through onPurchaseFinishedListener.
        googleBillingUtil.purchaseInApp((Activity) _con, skuid);
    }

    /**
     * 判断是否购买过
     * */
    private Purchase hasBuyInApp(String inappSku) {
        // Returns the first currently owned in-app purchase whose SKU equals inappSku exactly. It
        // returns null when nothing matches or the query gives null or an empty list, and it
        // refreshes inappPurchaseList as a side effect.
        inappPurchaseList = googleBillingUtil.queryPurchasesInApp();
        if (inappPurchaseList != null && inappPurchaseList.size() > 0) {
            for (Purchase purchase : inappPurchaseList) {
                if(inappSku.equals(purchase.getSku())) {
                    return purchase;
                }
            }
        }
        return null;
    }

    /**
     * 消耗商品回调
     *
     * @param purchaseToken
     */
    @Override
    public void onConsumeSuccess(String purchaseToken) {
        if(debugEnable)System.out.println("PurchaseActivity::[onConsumeSuccess] inapp消耗成功");
    }

    /**
     * 消耗失败
     *
     * @param responseCode  google play 回响应码
     * @param purchaseToken
     */
    @Override
    public void onConsumeFail(int responseCode, String purchaseToken) {
        if(debugEnable)System.out.println("PurchaseActivity::[onConsumeFail] 消耗失败");
    }

    /**
     * 重复消耗
     *
     * @param oldPurchaseToken
     */
    @Override
    public void onRepeatConsume(String oldPurchaseToken) {
        if(debugEnable)System.out.println("PurchaseActivity::[onRepeatConsume] 重复消耗");
    }

    /**
     * 查询成功
     *
     * @param productDetailsList
     */
    @Override
    public void onQuerySuccess(String skuType, List<SkuDetails> productDetailsList) {
        if(debugEnable)System.out.println("PurchaseActivity::[onQuerySuccess] 查询商品详情成功");
        if (productDetailsList != null) {
            listSku=productDetailsList;
            for(SkuDetails details:productDetailsList){
                if(debugEnable)System.out.println("PurchaseActivity::[onQuerySuccess]  sku: "+ details.getTitle()+" - "+details.getSku()+" - " +details.getPrice());

                // Each product is sent separately as sku*price; for example, a SKU coins_100
                // priced $0.99 gives coins_100*$0.99.
                CallUnity("GoogleIAP","JavaCallGetPrice",details.getSku()+"*"+details.getPrice());
            }
        }
    }

    /**
     * Builds the summary sent to Unity from the cached details whose SKU matches the purchase
     * case-insensitively, converting micros to text (990000 becomes "990000"). Returns null when
     * the list is null, empty or has no match.
     */
    private PurchaseObject getSkuPurchase(List<SkuDetails> list,Purchase purchase){
        PurchaseObject mPurchaseObject=new PurchaseObject();
        if (list != null && list.size() > 0) {
            for(SkuDetails details:list){
                if(details.getSku().equalsIgnoreCase(purchase.getSku())){
                    mPurchaseObject.setPriceCurrencyCode(details.getPriceCurrencyCode());
                    mPurchaseObject.setPrice(details.getPrice());
                    mPurchaseObject.setOrderId(purchase.getOrderId());
                    mPurchaseObject.setProductId(details.getSku());
                    mPurchaseObject.setPriceAmountMicros(details.getPriceAmountMicros()+"");
                    return mPurchaseObject;
                }
            }
        }

        return null;
    }

    /**
     * 查询失败
     *
     * @param responseCode     google play 回响应码
     * @param failProductItems
     */
    @Override
    public void onQueryFail(int responseCode, String skuType, List<SkuDetails> failProductItems) {
        if(debugEnable)System.out.println("PurchaseActivity::[onQueryFail] 查询商品详情失败"+"skuType: "+skuType+"; responseCode: "+responseCode);
    }

    /**
     * 查询过程中出现异常
     */
    @Override
    public void onQueryError() {
        if(debugEnable)System.out.println("PurchaseActivity::[onQueryError] 查询商品详情异常");
    }

    @Override
    public void onPurchaseHistoryResponse(String skuType, int responseCode, List<Purchase> purchaseList) {
        if(debugEnable)System.out.println("PurchaseActivity::[onPurchaseHistoryResponse] 从google play server查询历史购买记录");
    }

    /**
     * 从我们的服务器查询未消耗订单成功
     *
     * @param orders 待完成订单
     */
    @Override
    public void onQueryUnConsumeSuccess(int initSdkResult, List<GooglePurchase> orders) {
        if(debugEnable)System.out.println("PurchaseActivity::[onQueryUnConsumeSuccess] 从our server中查询未消耗的商品，成功");
    }

    /**
     * 从我们的服务器查询未消耗订单失败
     *
     * @param responseCode
     * @param msg
     */
    @Override
    public void onQueryUnConsumeFail(int responseCode, String msg) {
        if(debugEnable)System.out.println("PurchaseActivity::[onQueryUnConsumeFail] 从our server中查询未消耗的商品，失败"+msg);
    }

    /**
     * 以下3个方法是初始化sdk回调
     */
    @Override
    public void onSetupSuccess() {
        if(debugEnable)System.out.println("PurchaseActivity::[onSetupSuccess] sdk初始化成功");
    }

    @Override
    public void onSetupFail(int responseCode) {
        if(debugEnable)System.out.println("PurchaseActivity::[onSetupFail] SDK初始化失败");
    }

    @Override
    public void onSetupError() {
        if(debugEnable)System.out.println("PurchaseActivity::[onSetupError] SDK初始化中出现异常情况");
    }

    /**
     * 验证订单回调接口
     *
     * @param purchase 来自google play返回的订单信息
     */
    @Override
    public void onVerifyFinish(GooglePurchase purchase) {
        // State -1 leaves the pending entry in place, so a later result can still deliver it.
        // States 0 and 2 both deliver, and any other value drops the entry so it is never sent.
        if (purchase.getPurchaseState() == -1) {
            //未验证
            if(debugEnable)System.out.println("PurchaseActivity::[onVerifyFinish] 还未验证");
        } else if (purchase.getPurchaseState() == 0) {
            //订单有效
            purchaseGoogle=purchase;
            if(debugEnable)System.out.println("PurchaseActivity::[onVerifyFinish] 订单有效");
            deliverPurchase(purchase);
            if (mAutoConsumeEnabled) {
            }
        } else if (purchase.getPurchaseState() == 2) {
            //超时时伪验证
            if(debugEnable)System.out.println("PurchaseActivity::[onVerifyFinish] 超时时伪验证");
            deliverPurchase(purchase);
        } else {
            //订单无效
            if(debugEnable)System.out.println("PurchaseActivity::[onVerifyFinish] 订单无效");
            synchronized (pendingPurchases) {
                pendingPurchases.remove(purchase.getProductId());
            }
        }
    }

    private void deliverPurchase(GooglePurchase purchase) {
        // Removing the entry before sending means a second verification of the same product finds
        // nothing, so Unity is told once per stored purchase. Keys were stored with
        // Purchase.getSku(), so delivery depends on getProductId() returning the same string.
        String strPurchase;
        synchronized (pendingPurchases) {
            strPurchase = pendingPurchases.remove(purchase.getProductId());
        }
        if (strPurchase != null) {
            CallUnity("GoogleIAP","JavaCallConsumePurchase",strPurchase);
        }
    }

    /**
     * 这里是后台验证出错时的处理方法
     */
    @Override
    public void onVerifyError(int responseCode, GooglePurchase purchase) {
        if(debugEnable)System.out.println("PurchaseActivity::[onVerifyError] 订单验证出错"+" sku: "+purchase.getProductId()+"; responseCode: "+responseCode);
    }

    /**
     * 支付回调，接受成功支付，取消支付，支付失败的回调
     */
    GoogleBillingUtil.OnPurchaseFinishedListener onPurchaseFinishedListener = new GoogleBillingUtil.OnPurchaseFinishedListener() {
        @Override
        public void onPurchaseCompleted(int responseCode,  Purchase purchase) {
            if(debugEnable)System.out.println("PurchaseActivity::[onPurchaseSuccess] 购买成功 responseCode: "+responseCode);
            // When automatic verification is off, the purchase is verified by hand here, and
            // QueryPurchases relies on this so each purchase is verified once.
            if (!autoVerifyAble ) {
                //非自动验证，手动调用
                verifyPurchaseUtil.verifyPurchase(responseCode, purchase);
            }
            String mSku=purchase.getSku();
            if(debugEnable)System.out.println("PurchaseActivity::[onPurchaseSuccess]  purchase sku: "+mSku);

            System.out.println("PurchaseActivity::[onPurchaseSuccess]  purchase ALL: "+purchase.toString());

            try{
                String strPurchase= purchase.toString();
                // toString() puts a label before the JSON, and stripping it leaves the raw
                // purchase JSON. If that does not parse, JSONException skips storage, so a later
                // verification delivers nothing.
                strPurchase= strPurchase.replace("Purchase. Json: ","");
                // checks that the purchase text is valid JSON
                new JSONObject(strPurchase);

                PurchaseObject mPurchase=getSkuPurchase(listSku,purchase);

                // The enriched summary replaces the raw JSON only when product details for this
                // SKU were cached.
                if(mPurchase!=null){
                    strPurchase=JSON.toJSONString(mPurchase);
                }

                synchronized (pendingPurchases) {
                    pendingPurchases.put(mSku, strPurchase);
                }

            } catch (JSONException  e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPurchaseFailed(int responseCode) {
            if(debugEnable)System.out.println("PurchaseActivity::[onPurchaseFailed] 购买失败 responseCode: "+responseCode);

            CallUnity("GoogleIAP","JavaCallPayFailed",responseCode+"");

            // Code 7 is taken to mean the item is already owned. The owned purchase for the last
            // SKU passed to Pay is consumed so it can be bought again; Unity has already been told
            // of the failure above.
            if(responseCode==7){
                Purchase mPurchase=hasBuyInApp(currentPurchaseSKU);
                if(mPurchase!=null){
                    if(debugEnable)System.out.println("PurchaseActivity::你已经购买了本商品，开始自动消耗 ");
                    googleBillingUtil.consumeAsync(mPurchase.getPurchaseToken());
                }
            }
        }

        @Override
        public void onPurchasePending(int responseCode, Purchase purchase) {
            if(debugEnable)System.out.println("PurchaseActivity::[onPurchaseCanceled] Purchase on Pending，等待用户完成购买");
            // Pending purchases are not added to pendingPurchases, so even a successful
            // verification of one sends nothing to Unity until a completed callback stores its
            // entry.
            if (!autoVerifyAble ) {
                //非自动验证，手动调用
                verifyPurchaseUtil.verifyPurchase(responseCode, purchase);
            }
        }

        @Override
        public void onPurchaseCanceled() {
            if(debugEnable)System.out.println("PurchaseActivity::[onPurchaseCanceled] 取消购买 ");
            CallUnity("GoogleIAP","JavaCallPayCanceled","");
        }

        @Override
        public void onPurchaseError(String msg) {
            if(debugEnable){
                System.out.println("PurchaseActivity::[onPurchaseError] 购买出现异常"+msg);
            }
        }
    };

    public void showToast(String str){
        // Needs _con, so it works only after InitIAP.
        Toast.makeText(_con, str, Toast.LENGTH_SHORT).show();
    }

    void CallUnity(String strObjName, String strFunName, String strParam)
    {
        try
        {
            // Reflection lets this run without the Unity player library linked; if it is absent,
            // the ClassNotFoundException is logged and the message is dropped. UnitySendMessage is
            // static, so the class object passed as receiver is ignored.
            Class c = Class.forName("com.unity3d.player.UnityPlayer");
            Method method = c.getMethod("UnitySendMessage", String.class, String.class, String.class);
            method.invoke(c, strObjName, strFunName, strParam);
        }
        catch(IllegalAccessException e) {
            System.out.println("GoogleIAP::CallUnity(): illegal method not found");
        } catch(InvocationTargetException e) {
            System.out.println("GoogleIAP::CallUnity(): invoke method not found");
        } catch(NoSuchMethodException e) {
            System.out.println("GoogleIAP::CallUnity(): unitysendmessage method not found");
        } catch (ClassNotFoundException e) {
            System.out.println("GoogleIAP::CallUnity(): unityplayer class not found");
        }
    }

    public void QueryPurchases(){
        // Replays each owned in-app purchase as a completed purchase with code 0, so it is stored
        // in pendingPurchases. It is verified here only when auto-verify is on, since otherwise
        // onPurchaseCompleted has already verified it.
        for (Purchase purchase : googleBillingUtil.queryPurchasesInApp()) {
            onPurchaseFinishedListener.onPurchaseCompleted(0, purchase);
            if (autoVerifyAble) verifyPurchaseUtil.verifyPurchase(0, purchase);
        }
    }

    public String GetCountry(){
        // Country of the configured locale, such as "US" for en_US.
        return _con.getResources().getConfiguration().locale.getCountry();
    }
}
