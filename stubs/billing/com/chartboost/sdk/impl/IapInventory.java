// Stand-in for the inventory of the in-app billing service, which is not rebuilt here (see IapHelper).
package com.chartboost.sdk.impl;

import java.util.List;

public class IapInventory {
    private final List<IapProduct> products;
    private final List<IapPurchase> purchases;

    IapInventory(List<IapProduct> products, List<IapPurchase> purchases) {
        this.products = products;
        this.purchases = purchases;
    }

    public List<IapProduct> getProducts() {
        return products;
    }

    // Owned and not consumed
    public List<IapPurchase> getPurchases() {
        return purchases;
    }
}
