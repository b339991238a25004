/*
 * Runs Google Play in-app billing through IapHelper for the store. A session count shares one
 * helper across activities, and setup records the support status and fetches product details for
 * the configured ids. purchase launches a buy flow whose developer payload carries a random nonce
 * and the item id. A finished purchase whose nonce matches is consumed, and its receipt data goes
 * to the caller's callback. Purchases found during an inventory load are consumed with no callback
 * instead, and submitted in a new transaction for the item that was cached to a file before the
 * purchase.
 */
package com.chartboost.sdk.Store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.Libraries.JsonBuilder;
import com.chartboost.sdk.Libraries.NaCl;
import com.chartboost.sdk.Libraries.SdkUtils;
import com.chartboost.sdk.impl.Base64Util;
import com.chartboost.sdk.impl.FileUtil;
import com.chartboost.sdk.impl.IapHelper;
import com.chartboost.sdk.impl.IapInventory;
import com.chartboost.sdk.impl.IapProduct;
import com.chartboost.sdk.impl.IapPurchase;
import com.chartboost.sdk.impl.IapResult;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class IapManager {
    /**
     * Receives true with the receipt data, or false with null.
     */
    protected interface StoreResultCallback {
        void onResult(boolean success, JSONObject data);
    }

    private class PurchaseCallback implements IapHelper.ConsumeListener {
        private StoreResultCallback callback;

        protected PurchaseCallback(StoreResultCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onConsumeFinished(IapPurchase purchase, IapResult result) {
            // Releases the token before reporting, whether consumption failed or not, so a later
            // consumePurchase for it is no longer skipped.
            synchronized (this) {
                pendingPurchaseTokens.remove(purchase.getToken());
            }

            if (result.isFailure()) {
                handlePurchaseError(result, callback);
            } else {
                handlePurchaseResult(purchase, callback);
            }
        }
    }

    private Set<String> consumedOrderIds = new HashSet<String>();
    /**
     * Tokens of purchases whose consumption is in progress.
     */
    private Set<String> pendingPurchaseTokens = new HashSet<String>();
    private IapHelper iapClient;
    /**
     * UNKNOWN until setup of a helper finishes.
     */
    private CBStore.IAPSupportStatus supportStatus = CBStore.IAPSupportStatus.UNKNOWN;
    /**
     * Stays null until setProductIds is called, and while it is null no fetch is started from
     * setup or from a retry.
     */
    private JSONArray productIds = null;
    /**
     * Keyed by SKU and filled by storeProducts; entries are only added.
     */
    private Map<String, IapProduct> productDetails = new HashMap<String, IapProduct>();

    /**
     * Passed to launchPurchase. onActivityResult forwards every activity result to the helper.
     */
    protected int purchaseRequestCode = 265076736;
    /**
     * Set only in the constructor, from the billing permission.
     */
    private boolean isSupported = false;
    /**
     * Number of startSession calls not yet matched by endSession while a helper exists.
     */
    private int activityRefCount = 0;
    /**
     * Limits the fallback fetch in purchase and retryFetchProducts to one attempt until
     * setProductsRequested resets it.
     */
    private boolean productsRequested = false;
    /**
     * Written by storeProducts on an inventory callback and read by purchase.
     */
    private volatile boolean productsLoaded = false;

    /**
     * Without the permission, billing stays unsupported. The constructor throws if Chartboost has
     * no context yet, and otherwise only logs a hint in debuggable builds.
     */
    protected IapManager() {
        if (hasBillingPermission()) {
            isSupported = true;
        } else {
            final Context context = Chartboost.sharedChartboost().getContext();
            if (context == null) {
                throw new IllegalStateException("You must initialize Chartboost in a host activity via the onCreate() method before accessing any store methods.");
            } else if (SdkUtils.isDebuggable(context)) {
                Log.i("Chartboost Store", "If you would like to use in-app billing, you must add the 'com.android.vending.BILLING' permission to your Android manifest.");
            }
        }
    }

    protected boolean isIapSupported() {
        return isSupported;
    }

    private static boolean hasBillingPermission() {
        final Context context = Chartboost.sharedChartboost().getContext();
        return context != null && context.checkCallingOrSelfPermission("com.android.vending.BILLING") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A missing helper resets the count, so the first session creates and sets up a helper and
     * later sessions only add to the count. For example, two activities give a count of 2, and the
     * helper is disposed when both have ended.
     */
    protected void startSession(Activity activity) {
        if (iapClient == null) {
            activityRefCount = 0;
        }

        if (activityRefCount == 0) {
            iapClient = new IapHelper(activity);
            iapClient.startSetup(new IapHelper.SetupListener() {
                @Override
                public void onSetupFinished(IapResult result) {
                    // The session may have ended before setup finished; in that case the result is
                    // ignored.
                    if (iapClient != null) {
                        if (!result.isSuccess()) {
                            supportStatus = CBStore.IAPSupportStatus.UNSUPPORTED;
                        } else {
                            supportStatus = CBStore.IAPSupportStatus.SUPPORTED;

                            // Without product ids, the fetch happens later through setProductIds.
                            if (getProductIds() != null) {
                                fetchProducts();
                            }
                        }
                    }
                }
            });
        }

        ++activityRefCount;
    }

    /**
     * Extra calls when the count is already 0 are ignored.
     */
    protected void endSession(Activity activity) {
        if (activityRefCount > 0) {
            --activityRefCount;
            if (activityRefCount == 0) {
                if (iapClient != null) {
                    iapClient.dispose();
                }

                iapClient = null;
            }
        }
    }

    /**
     * Asks only for ids not yet in productDetails. Null entries are skipped, and non-string
     * entries are turned into text, so a number 42 becomes "42".
     */
    private void fetchProducts() {
        if (isIapSupported()) {
            JSONArray productIds = getProductIds();
            List<String> productIdsToFetch = new ArrayList<String>(productIds.length());

            for (int i = 0; i < productIds.length(); ++i) {
                Object entry = productIds.opt(i);
                if (entry != null) {
                    String productId = entry.toString();
                    if (!productDetails.containsKey(productId)) {
                        productIdsToFetch.add(productId);
                    }
                }
            }

            // Without a session the products are fetched when one starts
            if (iapClient == null) {
                return;
            }

            // A fetch that comes while another async operation is running is dropped, not queued.
            synchronized (iapClient) {
                if (iapClient.isAsyncInProgress()) {
                    return;
                }

                iapClient.queryInventory(true, productIdsToFetch, new IapHelper.InventoryListener() {
                    @Override
                    public void onInventoryLoaded(IapResult result, IapInventory inventory) {
                        // The session may have ended while the query was running.
                        if (iapClient != null) {
                            synchronized (iapClient) {
                                // Marks the helper's async operation finished, matching the
                                // isAsyncInProgress check above, before the result is handled.
                                iapClient.endAsyncOperation();
                            }

                            if (result.isFailure()) {
                                retryFetchProducts(result.getMessage());
                            } else {
                                storeProducts(inventory);
                                // Products are stored first, then any purchases found in the
                                // inventory are consumed.
                                restorePurchases(inventory);
                            }
                        }
                    }
                });
            }
        } else {
            final Context context = Chartboost.sharedChartboost().getContext();
            if (context == null) {
                throw new IllegalStateException("You must initialize Chartboost in a host activity via the onCreate() method before accessing any store methods.");
            } else if (SdkUtils.isDebuggable(context)) {
                Log.i("Chartboost Store", "Skipping retrieval of in-app billing products as the 'com.android.vending.BILLING' permission has not been added to your Android manifest.");
            }
        }
    }

    /**
     * Sets productsLoaded even when the inventory returns no products.
     */
    private void storeProducts(IapInventory inventory) {
        final List<IapProduct> products = inventory.getProducts();
        for (IapProduct item : products) {
            productDetails.put(item.getSku(), item);
        }

        productsLoaded = true;
    }

    /**
     * Makes at most one more attempt, and only while productsRequested is false.
     */
    private void retryFetchProducts(String errorMessage) {
        if (getProductIds() != null && !productsRequested) {
            fetchProducts();
            productsRequested = true;
        }
    }

    /**
     * Before any products have loaded, reports failure at once and starts at most one fetch; the
     * caller has to try again later. After that it checks the item id, the IAP data, the Play
     * product and the host activity in that order, and each missing one is logged and reported as
     * failure.
     */
    protected void purchase(CBStoreItem item, StoreResultCallback callback) {
        if (!productsLoaded) {
            callback.onResult(false, null);

            if (getProductIds() != null && !productsRequested) {
                fetchProducts();
                productsRequested = true;
            }

            return;
        }

        final String itemId = item.getID();
        final CBStoreItem.CBStoreIAP iap = item.getIap();
        final IapProduct product = iap == null ? null : productDetails.get(iap.getIapID());

        if (itemId == null) {
            Log.w("Chartboost Store IAP Manager", "Attempt to purchase an item with `null` item id.");
            callback.onResult(false, null);
            return;
        }

        if (iap == null) {
            Log.w("Chartboost Store IAP Manager", "Attempt to purchase an IAP item with `null` IAP id.");
            callback.onResult(false, null);
            return;
        }

        if (product == null) {
            Log.w("Chartboost Store IAP Manager", "Attempt to purchase an IAP item not found on Google Play. This could be a result of either network issues or an incorrect IAP id.");
            callback.onResult(false, null);
            return;
        }

        final Activity activity = CBStore.sharedStore().getHostActivity();
        if (activity == null) {
            Log.w("Chartboost Store IAP Manager", "Attempt to purchase IAP item while no activity currently associated with Chartboost.");
            callback.onResult(false, null);
            return;
        }

        final String sku = product.getSku();
        final String nonce = generateNonce();
        // The payload is read back in onPurchaseFinished for the nonce and in handlePurchaseResult
        // for item_id.
        final JSONObject metadata = JsonBuilder.object(JsonBuilder.pair("nonce", nonce), JsonBuilder.pair("item_id", itemId));

        // The item is cached before launching, so a purchase later found in the inventory can
        // still be matched to its item through item_id.
        cacheItem(item);
        iapClient.launchPurchase(activity, sku, purchaseRequestCode, new PurchaseResponseListener(nonce, callback), metadata.toString());
    }

    private class PurchaseResponseListener implements IapHelper.PurchaseListener {
        private String nonce;
        private StoreResultCallback callback;

        protected PurchaseResponseListener(String nonce, StoreResultCallback callback) {
            this.nonce = nonce;
            this.callback = callback;
        }

        @Override
        public void onPurchaseFinished(IapResult response, IapPurchase purchase) {
            // After the session has ended, the result is dropped and the callback is never called.
            if (iapClient == null) {
                return;
            }

            if (!response.isFailure()) {
                String purchaseNonce = null;

                try {
                    // A payload that does not parse leaves the nonce null, and a missing key gives
                    // an empty string. Either one fails the comparison and is reported as failure
                    // with response -1003.
                    JSONObject jsonPayload = new JSONObject(purchase.getDeveloperPayload());
                    purchaseNonce = jsonPayload.optString("nonce");
                } catch (JSONException e) {
                    // Ignore
                }

                if (!nonce.equals(purchaseNonce)) {
                    handlePurchaseError(new IapResult(-1003, null), callback);
                } else {
                    consumePurchase(purchase, callback);
                }
            } else {
                handlePurchaseError(response, callback);
            }
        }
    }

    /**
     * A token that is already being consumed returns without calling the callback. The callback is
     * null for purchases restored from the inventory.
     */
    private void consumePurchase(IapPurchase purchase, StoreResultCallback callback) {
        synchronized (this) {
            if (pendingPurchaseTokens.contains(purchase.getToken())) {
                return;
            }

            pendingPurchaseTokens.add(purchase.getToken());
        }

        iapClient.consume(purchase, new PurchaseCallback(callback));
    }

    /**
     * Consumes only purchases whose state is 0. A null callback sends each result to the
     * transaction path in handlePurchaseResult.
     */
    private void restorePurchases(IapInventory inventory) {
        final List<IapPurchase> purchaseList = inventory.getPurchases();
        for (IapPurchase purchase : purchaseList) {
            if (purchase.getPurchaseState() == 0) {
                consumePurchase(purchase, null);
            }
        }
    }

    private static String generateNonce() {
        return Base64Util.encode(NaCl.randombytes(24), true);
    }

    /**
     * Returns false when no session is active.
     */
    protected boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return iapClient != null && iapClient.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * With no callback, the item is found by the payload's item_id, removed from the cache file
     * and submitted as a new transaction with the receipt data. With a callback, the receipt data
     * is passed to it.
     */
    private void handlePurchaseResult(IapPurchase purchase, StoreResultCallback callback) {
        final JSONObject purchaseData = buildPurchaseData(purchase);

        if (callback == null && purchaseData != null) {
            CBStoreItem item = null;
            try {
                JSONObject productMetadata = new JSONObject(purchase.getDeveloperPayload());
                String itemId = productMetadata.getString("item_id");
                item = removeCachedItem(itemId);
            } catch (JSONException e) {
                // Ignore
            }

            if (item != null) {
                CBStore.sharedStore().createTransaction(item, false, null).submitReceipt(purchaseData);
            }
        } else if (purchaseData != null) {
            callback.onResult(true, purchaseData);
        } else {
            callback.onResult(false, null);
        }
    }

    /**
     * Reads the cache, takes the item's entry and rewrites the file without it. Any failure leaves
     * itemData null.
     */
    private CBStoreItem removeCachedItem(String itemId) {
        final File cacheFile = getItemCacheFile();
        JSONObject itemData = null;

        try {
            JSONObject itemCache = new JSONObject(new String(Base64Util.decode(FileUtil.readBytes(cacheFile))));
            itemData = itemCache.optJSONObject(itemId);
            itemCache.remove(itemId);

            FileUtil.writeBytes(cacheFile, Base64Util.encode(itemCache.toString().getBytes()).getBytes());
        } catch (Exception e) {
            // Ignore
        }

        return CBStoreItem.fromJSON(itemData);
    }

    /**
     * Entries are keyed by item id, so a later purchase of the same item replaces the earlier
     * entry. A file that cannot be read is replaced by a cache holding only this item.
     */
    private void cacheItem(CBStoreItem item) {
        final File cacheFile = getItemCacheFile();
        JSONObject itemCache = new JSONObject();

        try {
            if (cacheFile.exists()) {
                itemCache = new JSONObject(new String(Base64Util.decode(FileUtil.readBytes(cacheFile))));
            }
        } catch (Exception e) {
            // Ignore
        }

        try {
            itemCache.put(item.getID(), item.getJSON());
            FileUtil.writeBytes(cacheFile, Base64Util.encode(itemCache.toString().getBytes()).getBytes());
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Stored as Base64-encoded JSON text in files/__chartboost/CBStoreItemCache in the app's files
     * directory.
     */
    private File getItemCacheFile() {
        final File targetFolder = new File(Chartboost.sharedChartboost().getContext().getFilesDir(), "__chartboost");

        if (!targetFolder.exists()) {
            targetFolder.mkdirs();
        }

        return new File(targetFolder, "CBStoreItemCache");
    }

    /**
     * Receipt fields that are sent as the callback's data or submitted with a transaction.
     */
    private JSONObject buildPurchaseData(IapPurchase purchase) {
        return JsonBuilder.object(
                JsonBuilder.pair("store", "play"),
                JsonBuilder.pair("data", purchase.getOriginalJson()),
                JsonBuilder.pair("orderId", purchase.getOrderId()),
                JsonBuilder.pair("signature", purchase.getSignature())
        );
    }

    private void handlePurchaseError(IapResult result, StoreResultCallback callback) {
        // Response code 1 means the user cancelled
        if (result.getResponse() != 1) {
            Log.w("Chartboost Store IAP Manager", "Purchase transaction failed: " + result.getMessage());
        }

        // With a null callback, as for restored purchases, the failure is only logged.
        if (callback != null) {
            callback.onResult(false, null);
        }
    }

    /**
     * Stores the ids under the lock and fetches at once. With no session, fetchProducts returns
     * early, and the next setup fetches instead.
     */
    protected void setProductIds(JSONArray productIds) {
        synchronized (this) {
            this.productIds = productIds;
        }

        fetchProducts();
    }

    protected synchronized JSONArray getProductIds() {
        return productIds;
    }

    /**
     * Returns null for a SKU that has not been fetched.
     */
    public String getProductPrice(String sku) {
        IapProduct item = productDetails.get(sku);
        return item == null ? null : item.getPrice();
    }

    /**
     * Resetting to false allows one more fallback fetch.
     */
    protected void setProductsRequested(boolean isRequested) {
        productsRequested = isRequested;
    }

    public CBStore.IAPSupportStatus getSupportStatus() {
        return supportStatus;
    }
}
