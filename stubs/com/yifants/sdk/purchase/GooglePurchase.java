// Stand-in for the billing SDK's verified order; state -1 not verified, 0 valid, 1 invalid.
package com.yifants.sdk.purchase;

public class GooglePurchase {
    private String productId;
    private int purchaseState = -1;

    public GooglePurchase() {}

    public GooglePurchase(String productId, int purchaseState) {
        this.productId = productId;
        this.purchaseState = purchaseState;
    }

    public String getProductId() { return productId; }
    public int getPurchaseState() { return purchaseState; }
}
