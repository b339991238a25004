/*
 * Runs the store as a host app would, under Robolectric, and prints what each step yields.
 * HostActivity passes its lifecycle on to Chartboost and CBStore, so building it gives the SDK its
 * context and starts the store session. The run sends a balance request with local offsets through
 * the BalanceManager, then loads prices and buys a product through the IapManager. Last, it stops
 * the activity with a request still pending, so that a fresh BalanceManager shows what was saved.
 */
package com.chartboost.sdk.Store;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.Libraries.SdkUtils;
import com.chartboost.sdk.impl.ApiRequest;
import com.chartboost.sdk.impl.IapHelper;
import com.chartboost.sdk.impl.StoreServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// The host app's part, under Robolectric: mvn -B -q test -Dtest=StoreExample
@RunWith(RobolectricTestRunner.class)
public class StoreExample {
    public static class HostActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Stores the application context that SdkUtils.getPreferences later reads; until this
            // runs, getContext returns null.
            Chartboost.sharedChartboost().onCreate(this);
        }

        @Override
        protected void onStart() {
            super.onStart();
            CBStore.sharedStore().onStart(this);
        }

        @Override
        protected void onPause() {
            super.onPause();
            CBStore.sharedStore().onPause(this);
        }

        @Override
        protected void onStop() {
            super.onStop();
            CBStore.sharedStore().onStop(this);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Routes every activity result to the store, which passes it on to its IapManager.
            CBStore.sharedStore().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Test
    public void run() throws Exception {
        // The system's and the services' part: the store-server and billing stand-ins, the permission grant
        final StoreServer server = new StoreServer(0);
        // Must be set before any HttpClient is built, because HttpClient reads this property once,
        // in its constructor, in place of the endpoint it is given.
        System.setProperty("chartboost.endpoint", server.getEndpoint());
        IapHelper.addProduct("gems.small", "$0.99");
        IapHelper.addProduct("gems.large", "$4.99");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.android.vending.BILLING");

        // setup() runs create, start and resume, so Chartboost has its context and the store its
        // host activity before the managers are fetched.
        final ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).setup();
        final BalanceManager balances = CBStore.sharedStore().getBalanceManager();
        final IapManager iap = CBStore.sharedStore().getIapManager();
        System.out.println("Billing support: " + iap.getSupportStatus());

        balances.addCallback(new CBStore.CBStoreBalancesCallback() {
            @Override
            public void onBalancesUpdate(CBStoreBalances update) {
                System.out.println("Balances callback: " + update);
            }
        });
        final JSONObject offsets = new JSONObject("{\"coins\":25,\"gems\":3}");
        // The same offsets go into the request body and to the manager, which shows them on the
        // balances before the server answers, as BalanceManagerTest also expects.
        balances.enqueueRequest(new ApiRequest("/balance", new JSONObject().put("offsets", offsets)), offsets);
        System.out.println("Balances with the request's offsets: " + balances.getBalances());
        // Waits until balances have been written under the CBStoreBalances preference key, the key
        // the balance tests store cached balances under.
        StoreHarness.waitFor(() -> SdkUtils.getPreferences().getString("CBStoreBalances", null) != null);
        System.out.println("Balances after the server's answer: " + balances.getBalances());

        iap.setProductIds(new JSONArray("[\"gems.small\",\"gems.large\"]"));
        System.out.println("Prices: gems.small " + iap.getProductPrice("gems.small") + ", gems.large " + iap.getProductPrice("gems.large"));

        iap.purchase(CBStoreItem.fromJSON(new JSONObject("{\"id\":\"gems\",\"iap_id\":\"gems.small\"}")), new IapManager.StoreResultCallback() {
            @Override
            public void onResult(boolean success, JSONObject data) {
                System.out.println("Purchase of gems.small: " + (success ? "paid " + data : "refused (unpaid)"));
            }
        });
        // Delivers an OK result with no data under the IapManager's purchase request code, going
        // through HostActivity.onActivityResult to the store.
        shadowOf(host.get()).callOnActivityResult(iap.purchaseRequestCode, Activity.RESULT_OK, null);

        server.stop();
        // With the server stopped this request cannot complete, so it is still queued when pause
        // and stop run the BalanceManager's onPause and onStop.
        balances.enqueueRequest(new ApiRequest("/balance", new JSONObject().put("offsets", offsets)), offsets);
        host.pause().stop();
        // A new BalanceManager reads back the saved state, so the printed balances include the
        // offsets of the pending request.
        System.out.println("Pending request saved at stop and read back at the next start: " + new BalanceManager().getBalances());
    }
}
