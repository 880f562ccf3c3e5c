// Stand-in for Google Play Billing's Purchase, which no registry here serves: made from its JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String json;
    private final JSONObject parsed;

    public Purchase(String json) throws JSONException {
        this.json = json;
        parsed = new JSONObject(json);
    }

    public String getSku() { return parsed.optString("productId"); }
    public String getOrderId() { return parsed.optString("orderId"); }
    public String getPurchaseToken() { return parsed.optString("purchaseToken"); }

    @Override
    public String toString() { return "Purchase. Json: " + json; }
}
