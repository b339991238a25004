/*
 * Tests IapManager, reached through CBStore's shared store, against a billing helper whose static
 * catalogue openStore fills with two products. Each test drives the store's activity lifecycle and
 * onActivityResult by hand, then checks the support status, the prices, the purchase callbacks and
 * the requests the server receives. One callback gathers every purchase outcome into results, so
 * the order of entries follows the order of the purchases. JUnit runs StoreHarness's @Before
 * before openStore, so the products are added after IapHelper.reset has emptied the catalogue.
 */
package com.chartboost.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.impl.IapHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class IapManagerTest extends StoreHarness {
    /**
     * Both fields are needed: the purchase test expects an item that lacks either id or iap_id to
     * be refused.
     */
    private static final String GEMS = "{\"id\":\"gems\",\"iap_id\":\"gems.small\"}";

    private final List<JSONObject> results = new ArrayList<JSONObject>();
    /**
     * A failure is stored as an empty object, so a length of 0, or "{}" in results.toString(),
     * marks a failed purchase; a success keeps its receipt data.
     */
    private final IapManager.StoreResultCallback callback = (success, data) -> results.add(success ? data : new JSONObject());
    private CBStore store;
    private IapManager iap;

    private static CBStoreItem item(String json) throws Exception {
        return CBStoreItem.fromJSON(new JSONObject(json));
    }

    @Before
    public void openStore() {
        IapHelper.addProduct("gems.small", "$0.99");
        IapHelper.addProduct("gems.large", "$4.99");
        store = CBStore.sharedStore();
        iap = store.getIapManager();
    }

    @Test
    public void billingSessionsAreCountedPerActivity() throws Exception {
        // No activity has started yet, so support is still UNKNOWN.
        assertEquals(CBStore.IAPSupportStatus.UNKNOWN, iap.getSupportStatus());
        Activity second = Robolectric.buildActivity(Activity.class).create().get();
        store.onStart(activity);
        store.onStart(second);
        // Two starts and one stop leave one session open, so support is expected to stay
        // SUPPORTED.
        store.onStop(second);
        assertEquals(CBStore.IAPSupportStatus.SUPPORTED, iap.getSupportStatus());

        iap.setProductIds(new JSONArray("[\"gems.small\"]"));
        assertEquals("$0.99", iap.getProductPrice("gems.small"));
        // Stopping the last activity closes the session, so a lookup for gems.large is expected to
        // find no price.
        store.onStop(activity);
        iap.setProductIds(new JSONArray("[\"gems.large\"]"));
        assertNull(iap.getProductPrice("gems.large"));

        // Robolectric's shadow application withdraws the billing permission, so a new manager is
        // expected to report no support.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("com.android.vending.BILLING");
        assertFalse(new IapManager().isIapSupported());
    }

    @Test
    public void productPricesComeFromTheBillingCatalogue() throws Exception {
        store.onStart(activity);
        // queryInventory skips any sku missing from the catalogue, so coins.unknown gets no
        // product and its price is null.
        iap.setProductIds(new JSONArray("[\"gems.small\",\"gems.large\",\"coins.unknown\"]"));

        assertEquals("$0.99", iap.getProductPrice("gems.small"));
        assertEquals("$4.99", iap.getProductPrice("gems.large"));
        assertNull(iap.getProductPrice("coins.unknown"));
    }

    @Test
    public void purchaseIsRefusedWhenItCannotBeMade() throws Exception {
        // All five purchases are expected to fail, in this order: no product ids set yet, no id,
        // no iap_id, a sku the catalogue lacks, and no open session.
        store.onStart(activity);
        iap.purchase(item(GEMS), callback);
        iap.setProductIds(new JSONArray("[\"gems.small\"]"));
        iap.purchase(item("{\"iap_id\":\"gems.small\"}"), callback);
        iap.purchase(item("{\"id\":\"gems\"}"), callback);
        iap.purchase(item("{\"id\":\"coins\",\"iap_id\":\"coins.unknown\"}"), callback);
        store.onStop(activity);
        iap.purchase(item(GEMS), callback);

        assertEquals("[{}, {}, {}, {}, {}]", results.toString());
    }

    @Test
    public void purchaseIsPaidOnlyWhenTheBillingStandInPaysWithTheNonce() throws Exception {
        store.onStart(activity);
        iap.setProductIds(new JSONArray("[\"gems.small\"]"));
        // No purchase is pending, so the billing helper has no listener and the result is not
        // claimed.
        assertFalse(store.onActivityResult(iap.purchaseRequestCode, Activity.RESULT_OK, null));

        iap.purchase(item(GEMS), callback);
        // The test expects request code 1 not to match purchaseRequestCode, so this result is
        // passed over.
        assertFalse(store.onActivityResult(1, Activity.RESULT_OK, null));
        // The matching code is claimed; nothing was paid, so the helper reports "User canceled"
        // and the first result is empty.
        assertTrue(store.onActivityResult(iap.purchaseRequestCode, Activity.RESULT_OK, null));

        IapHelper.setPaid(true);
        iap.purchase(item(GEMS), callback);
        store.onActivityResult(iap.purchaseRequestCode, Activity.RESULT_OK, null);

        // The forged payload replaces the one IapManager passed, so the purchase's nonce no longer
        // matches and the test expects a failure.
        IapHelper.forgePayload("{\"nonce\":\"replayed\",\"item_id\":\"gems\"}");
        iap.purchase(item(GEMS), callback);
        store.onActivityResult(iap.purchaseRequestCode, Activity.RESULT_OK, null);

        // The entries are the cancelled purchase, the paid one and the forged one.
        assertEquals(3, results.size());
        assertEquals(0, results.get(0).length());
        JSONObject receipt = results.get(1);
        assertEquals("play", receipt.getString("store"));
        // The receipt's data field holds the purchase's original JSON, so its orderId must match
        // the receipt's own.
        assertEquals(receipt.getString("orderId"), new JSONObject(receipt.getString("data")).getString("orderId"));
        assertFalse(receipt.getString("signature").isEmpty());
        assertEquals(0, results.get(2).length());
    }

    @Test
    public void paidPurchaseLeftUnconsumedIsRestoredToTheServer() throws Exception {
        store.onStart(activity);
        iap.setProductIds(new JSONArray("[\"gems.small\"]"));
        IapHelper.setPaid(true);
        // No activity result is delivered, so the purchase never completes and stays in the owned
        // list without being consumed.
        iap.purchase(item(GEMS), callback);
        store.onStop(activity);

        // On the new start the inventory returns the owned purchase; the test expects it to be
        // sent to the server, and no callback to fire.
        store.onStart(activity);
        // The request arrives over HTTP from another thread, so the test polls instead of checking
        // at once.
        waitFor(() -> server.requests.size() == 1);
        JSONObject transaction = server.requests.get(0);
        assertEquals("gems", transaction.getJSONObject("item").getString("id"));
        assertEquals("play", transaction.getJSONObject("receipt").getString("store"));
        assertTrue(results.isEmpty());
    }

    @Test(expected = IllegalStateException.class)
    public void storeNeedsChartboostStartedByTheHostActivity() throws Exception {
        // Clearing the singleton that StoreHarness set up leaves no started Chartboost, which the
        // constructor is expected to reject.
        Field field = Chartboost.class.getDeclaredField("sharedChartboost");
        field.setAccessible(true);
        field.set(null, null);
        new IapManager();
    }
}
