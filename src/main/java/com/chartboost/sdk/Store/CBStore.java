/*
 * Single store object that owns one IapManager and one BalanceManager and passes the host
 * activity's lifecycle and activity results on to them. onStart records the host activity and
 * starts an IAP session, and onPause and onStop let the balance manager act. onStop also ends the
 * session and forgets the activity. A transaction's receipt travels as an ordinary queued request
 * of the balance manager.
 */
package com.chartboost.sdk.Store;

import android.app.Activity;
import android.content.Intent;

import com.chartboost.sdk.Libraries.JsonBuilder;
import com.chartboost.sdk.impl.ApiRequest;

import org.json.JSONObject;

public class CBStore {
    public enum IAPSupportStatus {
        UNKNOWN,
        SUPPORTED,
        UNSUPPORTED
    }

    public interface CBStoreCallback {
    }

    public interface CBStoreBalancesCallback extends CBStoreCallback {
        void onBalancesUpdate(CBStoreBalances balances);
    }

    /**
     * Not static, so each transaction reaches the enclosing store's balanceManager.
     */
    public class CBStoreTransaction {
        private final CBStoreItem item;

        private CBStoreTransaction(CBStoreItem item) {
            this.item = item;
        }

        // The receipt goes to the server through the balance queue, which retries it and keeps it across restarts
        public void submitReceipt(JSONObject receipt) {
            // The body pairs the item's JSON with the receipt, as {"item":{...},"receipt":{...}};
            // JsonBuilder leaves out a null receipt.
            final JSONObject body = JsonBuilder.object(JsonBuilder.pair("item", item.getJSON()), JsonBuilder.pair("receipt", receipt));
            balanceManager.enqueueRequest(new ApiRequest("/store/transaction", body), null);
        }
    }

    private static CBStore sharedStore;

    private final BalanceManager balanceManager;
    private final IapManager iapManager;
    private Activity hostActivity;

    private CBStore() {
        iapManager = new IapManager();
        balanceManager = new BalanceManager();
    }

    // Chartboost.onCreate(Activity) must have been called first
    public static synchronized CBStore sharedStore() {
        if (sharedStore == null) {
            sharedStore = new CBStore();
        }

        return sharedStore;
    }

    BalanceManager getBalanceManager() {
        return balanceManager;
    }

    IapManager getIapManager() {
        return iapManager;
    }

    public Activity getHostActivity() {
        return hostActivity;
    }

    public void onStart(Activity activity) {
        hostActivity = activity;
        iapManager.startSession(activity);
    }

    public void onPause(Activity activity) {
        balanceManager.onPause();
    }

    public void onStop(Activity activity) {
        balanceManager.onStop();
        iapManager.endSession(activity);

        // Cleared only when the stopping activity is the recorded one, so a late onStop from an
        // earlier activity does not erase a newer host that has already run onStart.
        if (hostActivity == activity) {
            hostActivity = null;
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return iapManager.onActivityResult(requestCode, resultCode, data);
    }

    public CBStoreTransaction createTransaction(CBStoreItem item, boolean userInitiated, CBStoreCallback callback) {
        return new CBStoreTransaction(item);
    }
}
