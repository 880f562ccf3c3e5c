// Stand-in for the billing SDK's verification server: valid (0) while the billing stand-in holds the order unconsumed.
package com.yifants.sdk.purchase;

import android.content.Context;

import com.android.billingclient.api.Purchase;

public class VerifyPurchaseUtil {
    public interface OnVerifyPurchaseListener {
        void onVerifyFinish(GooglePurchase purchase);
        void onVerifyError(int responseCode, GooglePurchase purchase);
    }

    private static final VerifyPurchaseUtil instance = new VerifyPurchaseUtil();
    private OnVerifyPurchaseListener listener;

    public static VerifyPurchaseUtil getInstance() { return instance; }
    public VerifyPurchaseUtil setMaxVerifyTime(int seconds) { return this; }
    public VerifyPurchaseUtil setOnVerifyPurchaseListener(OnVerifyPurchaseListener l) { listener = l; return this; }
    public VerifyPurchaseUtil build(Context context) { return this; }

    public void verifyPurchase(int responseCode, Purchase purchase) {
        int state = 1;
        for (Purchase held : GoogleBillingUtil.getInstance().queryPurchasesInApp()) {
            if (held.getPurchaseToken().equals(purchase.getPurchaseToken())) state = 0;
        }
        listener.onVerifyFinish(new GooglePurchase(purchase.getSku(), state));
    }
}
