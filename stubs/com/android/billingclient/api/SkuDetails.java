// Stand-in for Google Play Billing's SkuDetails, which no registry here serves: made from its JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject parsed;

    public SkuDetails(String json) throws JSONException { parsed = new JSONObject(json); }

    public String getSku() { return parsed.optString("productId"); }
    public String getTitle() { return parsed.optString("title"); }
    public String getPrice() { return parsed.optString("price"); }
    public String getPriceCurrencyCode() { return parsed.optString("price_currency_code"); }
    public long getPriceAmountMicros() { return parsed.optLong("price_amount_micros"); }
}
