// Stand-in for the billing SDK over Google Play: sells from a catalogue that a test hands it, unpaid unless a test says so.
package com.yifants.sdk.purchase;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GoogleBillingUtil {
    public interface OnStartSetupFinishedListener {
        void onSetupSuccess();
        void onSetupFail(int responseCode);
        void onSetupError();
    }
    public interface OnQueryFinishedListener {
        void onQuerySuccess(String skuType, List<SkuDetails> productDetailsList);
        void onQueryFail(int responseCode, String skuType, List<SkuDetails> failProductItems);
        void onQueryError();
    }
    public interface OnPurchaseFinishedListener {
        void onPurchaseCompleted(int responseCode, Purchase purchase);
        void onPurchaseFailed(int responseCode);
        void onPurchasePending(int responseCode, Purchase purchase);
        void onPurchaseCanceled();
        void onPurchaseError(String msg);
    }
    public interface OnConsumeFinishedListener {
        void onConsumeSuccess(String purchaseToken);
        void onConsumeFail(int responseCode, String purchaseToken);
        void onRepeatConsume(String oldPurchaseToken);
    }
    public interface OnQueryUnConsumeOrderListener {
        void onQueryUnConsumeSuccess(int initSdkResult, List<GooglePurchase> orders);
        void onQueryUnConsumeFail(int responseCode, String msg);
    }
    public interface OnQueryHistoryQurchaseListener {
        void onPurchaseHistoryResponse(String skuType, int responseCode, List<Purchase> purchaseList);
    }

    private static final GoogleBillingUtil instance = new GoogleBillingUtil();
    private static final Map<String, SkuDetails> catalogue = new LinkedHashMap<>();
    private static boolean buyerPays;
    private final Map<String, Purchase> owned = new LinkedHashMap<>();
    private boolean autoConsume;
    private VerifyPurchaseUtil verifier;
    private String[] inAppSkus = {};
    private OnStartSetupFinishedListener setupListener;
    private OnQueryFinishedListener queryListener;
    private OnPurchaseFinishedListener purchaseListener;
    private OnConsumeFinishedListener consumeListener;

    /** Test hook: the products that the Play store sells. */
    public static void addToCatalogue(SkuDetails... details) {
        for (SkuDetails d : details) catalogue.put(d.getSku(), d);
    }

    /** Test hook: whether the buyer pays; unpaid until a test says so. */
    public static void setBuyerPays(boolean pays) { buyerPays = pays; }

    public static GoogleBillingUtil getInstance() { return instance; }
    public GoogleBillingUtil setDebugAble(boolean debugAble) { return this; }
    public GoogleBillingUtil setAutoConsumeAsync(boolean auto) { autoConsume = auto; return this; }
    public GoogleBillingUtil setAutoVerifyPurchase(VerifyPurchaseUtil util) { verifier = util; return this; }
    public GoogleBillingUtil setInAppSKUS(String[] skus) { inAppSkus = skus; return this; }
    public GoogleBillingUtil setSubsSKUS(String[] skus) { return this; }
    public GoogleBillingUtil setOnStartSetupFinishedListener(OnStartSetupFinishedListener l) { setupListener = l; return this; }
    public GoogleBillingUtil setOnQueryFinishedListener(OnQueryFinishedListener l) { queryListener = l; return this; }
    public GoogleBillingUtil setOnQueryUnConsumeOrderListener(OnQueryUnConsumeOrderListener l) { return this; }
    public GoogleBillingUtil setOnPurchaseFinishedListener(OnPurchaseFinishedListener l) { purchaseListener = l; return this; }
    public GoogleBillingUtil setOnConsumeFinishedListener(OnConsumeFinishedListener l) { consumeListener = l; return this; }
    public GoogleBillingUtil setOnQueryHistoryQurchaseListener(OnQueryHistoryQurchaseListener l) { return this; }

    /**
     * This stub reports setup success and the inapp query at once, on the calling thread, with no
     * connection to Google Play, whose billing client connects and answers asynchronously.
     */
    public GoogleBillingUtil build(Context context) {
        setupListener.onSetupSuccess();
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : inAppSkus) {
            if (catalogue.containsKey(sku)) found.add(catalogue.get(sku));
        }
        queryListener.onQuerySuccess("inapp", found);
        return this;
    }

    /**
     * Here the outcome is decided at once from the catalogue and the buyerPays switch, with no
     * Play purchase screen; on Google Play the result arrives later through the purchase listener.
     */
    public void purchaseInApp(Activity activity, String sku) {
        if (!catalogue.containsKey(sku)) {
            purchaseListener.onPurchaseFailed(4); // item unavailable
            return;
        }
        for (Purchase p : owned.values()) {
            if (p.getSku().equals(sku)) {
                purchaseListener.onPurchaseFailed(7); // item already owned
                return;
            }
        }
        if (!buyerPays) {
            purchaseListener.onPurchaseCanceled();
            return;
        }
        String token = UUID.randomUUID().toString();
        Purchase purchase;
        try {
            purchase = new Purchase("{\"orderId\":\"GPA." + token.substring(0, 8) + "\",\"productId\":\"" + sku
                    + "\",\"purchaseToken\":\"" + token + "\"}");
        } catch (JSONException e) {
            purchaseListener.onPurchaseError(e.getMessage());
            return;
        }
        owned.put(token, purchase);
        purchaseListener.onPurchaseCompleted(0, purchase);
        if (verifier != null) verifier.verifyPurchase(0, purchase);
        if (autoConsume) consumeAsync(token);
    }

    public List<Purchase> queryPurchasesInApp() { return new ArrayList<>(owned.values()); }

    /**
     * Consumption here finishes before the call returns, while Google Play's consumeAsync answers
     * later.
     */
    public void consumeAsync(String purchaseToken) {
        if (owned.remove(purchaseToken) != null) consumeListener.onConsumeSuccess(purchaseToken);
        else consumeListener.onConsumeFail(8, purchaseToken); // item not owned
    }
}
