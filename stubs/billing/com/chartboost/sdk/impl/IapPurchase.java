// Stand-in for a purchase of the in-app billing service, which is not rebuilt here (see IapHelper).
package com.chartboost.sdk.impl;

import org.json.JSONObject;

public class IapPurchase {
    private final JSONObject data;
    private final String signature;

    IapPurchase(JSONObject data, String signature) {
        this.data = data;
        this.signature = signature;
    }

    public String getOriginalJson() {
        return data.toString();
    }

    public String getSignature() {
        return signature;
    }

    public String getToken() {
        return data.optString("purchaseToken");
    }

    public String getOrderId() {
        return data.optString("orderId");
    }

    public String getDeveloperPayload() {
        return data.optString("developerPayload");
    }

    public int getPurchaseState() {
        return data.optInt("purchaseState");
    }
}
