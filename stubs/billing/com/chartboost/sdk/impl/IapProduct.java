// Stand-in for a product of the in-app billing service, which is not rebuilt here (see IapHelper).
package com.chartboost.sdk.impl;

public class IapProduct {
    private final String sku;
    private final String price;

    IapProduct(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
