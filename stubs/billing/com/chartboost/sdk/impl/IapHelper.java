/*
 * Stand-in for the in-app billing service and its helper, which are not rebuilt here. It answers at once, on the
 * caller's thread. Its catalogue (sku, price) is filled by its caller; a purchase stays unpaid (cancelled by the user)
 * unless a test's own call to setPaid(true) makes the stand-in pay. A paid purchase is signed with the stand-in's own
 * key and stays owned, for every helper, until it is consumed.
 */
package com.chartboost.sdk.impl;

import android.app.Activity;
import android.content.Intent;

import com.chartboost.sdk.Libraries.JsonBuilder;

import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class IapHelper {
    public interface SetupListener {
        void onSetupFinished(IapResult result);
    }

    public interface InventoryListener {
        void onInventoryLoaded(IapResult result, IapInventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(IapResult result, IapPurchase purchase);
    }

    public interface ConsumeListener {
        void onConsumeFinished(IapPurchase purchase, IapResult result);
    }

    private static final Map<String, String> catalogue = new LinkedHashMap<String, String>();
    private static final List<IapPurchase> owned = new ArrayList<IapPurchase>();
    private static boolean paid;
    private static String forgedPayload;
    private static PrivateKey signingKey;
    private static int orderCount;

    private boolean asyncInProgress;
    private int pendingRequestCode;
    private PurchaseListener pendingListener;
    private IapPurchase pendingPurchase;

    public IapHelper(Activity activity) {
        // The stand-in binds to no service
    }

    public static void addProduct(String sku, String price) {
        catalogue.put(sku, price);
    }

    // Test controls: pay the purchases launched from now on, with another payload than the one given when forged
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    public static void forgePayload(String payload) {
        forgedPayload = payload;
    }

    public static void reset() {
        catalogue.clear();
        owned.clear();
        paid = false;
        forgedPayload = null;
    }

    public void startSetup(SetupListener listener) {
        listener.onSetupFinished(new IapResult(0, "Setup successful."));
    }

    public boolean isAsyncInProgress() {
        return asyncInProgress;
    }

    public void endAsyncOperation() {
        asyncInProgress = false;
    }

    public void queryInventory(boolean querySkuDetails, List<String> skus, InventoryListener listener) {
        asyncInProgress = true;

        List<IapProduct> products = new ArrayList<IapProduct>();
        for (String sku : querySkuDetails ? skus : new ArrayList<String>()) {
            if (catalogue.containsKey(sku)) {
                products.add(new IapProduct(sku, catalogue.get(sku)));
            }
        }

        listener.onInventoryLoaded(new IapResult(0, "Inventory refresh successful."), new IapInventory(products, new ArrayList<IapPurchase>(owned)));
    }

    /**
     * Opens no purchase screen and ignores the activity, so the outcome is fixed here at launch by
     * the paid flag; on Android, the billing service instead shows its own purchase activity, and
     * the outcome comes back through onActivityResult.
     */
    public void launchPurchase(Activity activity, String sku, int requestCode, PurchaseListener listener, String payload) {
        asyncInProgress = true;
        pendingRequestCode = requestCode;
        pendingListener = listener;
        pendingPurchase = paid ? pay(sku, forgedPayload == null ? payload : forgedPayload) : null;
    }

    /**
     * Ignores resultCode and data and replays the outcome fixed at launch, whereas the billing
     * helper reads the purchase data and its signature from the returned Intent.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (pendingListener == null || requestCode != pendingRequestCode) {
            return false;
        }

        final PurchaseListener listener = pendingListener;
        pendingListener = null;
        asyncInProgress = false;

        if (pendingPurchase == null) {
            listener.onPurchaseFinished(new IapResult(1, "User canceled."), null);
        } else {
            listener.onPurchaseFinished(new IapResult(0, "Success"), pendingPurchase);
        }

        return true;
    }

    public void consume(IapPurchase purchase, ConsumeListener listener) {
        if (owned.remove(purchase)) {
            listener.onConsumeFinished(purchase, new IapResult(0, "Successful consume of sku"));
        } else {
            listener.onConsumeFinished(purchase, new IapResult(8, "Item not owned"));
        }
    }

    public void dispose() {
        pendingListener = null;
        asyncInProgress = false;
    }

    private static IapPurchase pay(String sku, String payload) {
        final JSONObject data = JsonBuilder.object(
                JsonBuilder.pair("orderId", "stand-in." + (++orderCount)),
                JsonBuilder.pair("productId", sku),
                JsonBuilder.pair("purchaseTime", System.currentTimeMillis()),
                JsonBuilder.pair("purchaseState", 0),
                JsonBuilder.pair("developerPayload", payload),
                JsonBuilder.pair("purchaseToken", UUID.randomUUID().toString())
        );

        try {
            if (signingKey == null) {
                signingKey = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
            }

            final Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(signingKey);
            signer.update(data.toString().getBytes("UTF-8"));

            final IapPurchase purchase = new IapPurchase(data, Base64Util.encode(signer.sign()));
            owned.add(purchase);
            return purchase;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
