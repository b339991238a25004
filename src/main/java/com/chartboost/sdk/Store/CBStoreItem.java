package com.chartboost.sdk.Store;

import org.json.JSONObject;

public class CBStoreItem {
    public static class CBStoreIAP {
        private final String iapID;

        private CBStoreIAP(String iapID) {
            this.iapID = iapID;
        }

        // The product id in the billing store
        public String getIapID() {
            return iapID;
        }
    }

    // {"id": item id, "iap_id": product id in the billing store, when the item is bought with money}
    private final JSONObject data;

    private CBStoreItem(JSONObject data) {
        this.data = data;
    }

    public static CBStoreItem fromJSON(JSONObject data) {
        return data == null ? null : new CBStoreItem(data);
    }

    public JSONObject getJSON() {
        return data;
    }

    public String getID() {
        return data.optString("id", null);
    }

    public CBStoreIAP getIap() {
        final String iapID = data.optString("iap_id", null);
        return iapID == null ? null : new CBStoreIAP(iapID);
    }
}
