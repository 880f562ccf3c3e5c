/*
 * Holds one purchase's details, all as strings, in the getter and setter form that fastjson reads
 * to build the JSON sent to Unity. The tests expect the keys in alphabetical order and
 * priceAmountMicros quoted, e.g. "990000".
 */
package com.lorlemex;

/**
 * 发给Unity的订单信息, 由fastjson转成JSON
 */
public class PurchaseObject {
    private String productId;
    private String price;
    private String priceCurrencyCode;
    private String priceAmountMicros;
    private String orderId;

    public String getProductId() { return productId; }
    public void setProductId(String productId) { this.productId = productId; }
    public String getPrice() { return price; }
    public void setPrice(String price) { this.price = price; }
    public String getPriceCurrencyCode() { return priceCurrencyCode; }
    public void setPriceCurrencyCode(String priceCurrencyCode) { this.priceCurrencyCode = priceCurrencyCode; }
    public String getPriceAmountMicros() { return priceAmountMicros; }
    public void setPriceAmountMicros(String priceAmountMicros) { this.priceAmountMicros = priceAmountMicros; }
    public String getOrderId() { return orderId; }
    public void setOrderId(String orderId) { this.orderId = orderId; }
}
