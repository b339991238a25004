/*
 * Keeps the store's currency balances, both the confirmed values and a view that adds pending
 * changes on top. Balances come from shared preferences and are then overlaid from the JSON cache.
 * Each balance-changing request goes into a circular doubly linked queue with its offsets, and
 * getBalances applies those offsets to a copy of the confirmed balances. Requests are sent through
 * one HttpClient: a success removes the node, applies any returned balances and resends every
 * still-queued node, while a recoverable failure puts the node back to QUEUED and posts a retry
 * whose delay grows each time. The queue is written to a file on pause and stop, and read back in
 * the constructor, but only when the client has a public key.
 */
package com.chartboost.sdk.Store;

import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.Libraries.JsonBuilder;
import com.chartboost.sdk.Libraries.JsonEquality;
import com.chartboost.sdk.Libraries.JsonValidator;
import com.chartboost.sdk.Libraries.NaCl;
import com.chartboost.sdk.Libraries.NaClKeyPair;
import com.chartboost.sdk.Libraries.SdkUtils;
import com.chartboost.sdk.impl.ApiError;
import com.chartboost.sdk.impl.ApiRequest;
import com.chartboost.sdk.impl.Base64Util;
import com.chartboost.sdk.impl.FileUtil;
import com.chartboost.sdk.impl.HttpClient;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BalanceManager {

    /**
     * Base retry delay in seconds; currentDelay starts here and is reset to it after every
     * successful response.
     */
    private static long retryDelaySeconds = 30;

    /**
     * QUEUED nodes wait to be sent and PROCESSING nodes are in flight. ROOT_LINK marks only the
     * sentinel, and traversals stop when they reach it.
     */
    private enum NodeState {
        QUEUED,
        PROCESSING,
        ROOT_LINK
    }

    /**
     * Node of a circular list around a sentinel root. New nodes go in right after the root, so
     * walking prev from the root visits the oldest request first.
     */
    private static class BalanceQueueNode {
        BalanceQueueNode next;
        BalanceQueueNode prev;

        NodeState state;
        ApiRequest request;
        JSONObject offsets;

        /**
         * The sentinel links to itself, so an empty queue has root.next == root.prev == root.
         */
        static BalanceQueueNode createRoot() {
            BalanceQueueNode root = new BalanceQueueNode();
            root.next = root;
            root.prev = root;
            root.state = NodeState.ROOT_LINK;
            return root;
        }

        static BalanceQueueNode createNode(BalanceQueueNode root, ApiRequest request, JSONObject offsets) {
            BalanceQueueNode newNode = new BalanceQueueNode();
            newNode.state = NodeState.QUEUED;
            newNode.request = request;
            newNode.offsets = offsets;

            // Splices the node in between the root and the previous newest node. For example, with
            // root<->A, adding B gives root->B->A->root, and root.prev is still A, the oldest.
            newNode.prev = root;
            newNode.next = root.next;
            root.next.prev = newNode;
            root.next = newNode;

            return newNode;
        }

        /**
         * Walks from the oldest node toward newer ones and returns the first QUEUED node, passing
         * over nodes that are PROCESSING. Returns null when none is waiting.
         */
        static BalanceQueueNode findNextQueued(BalanceQueueNode root) {
            BalanceQueueNode node;
            BalanceQueueNode result = null;

            node = root.prev;
            while (node != root) {
                if (node.state == NodeState.ROOT_LINK) {
                    break;
                }

                if (node.state == NodeState.QUEUED) {
                    result = node;
                    break;
                }

                node = node.prev;
            }

            return result;
        }

        /**
         * Joins the node's neighbours to each other; the removed node keeps its own prev and next
         * links.
         */
        static void unlink(BalanceQueueNode node) {
            node.prev.next = node.next;
            node.next.prev = node.prev;
        }

        /**
         * Visits every non-root node from oldest to newest, whatever its state.
         */
        static void forEachNode(BalanceQueueNode root, NodeVisitor visitor) {
            BalanceQueueNode node = root.prev;

            while (node != root) {
                if (node.state == NodeState.ROOT_LINK) {
                    break;
                }

                visitor.visit(node);

                node = node.prev;
            }
        }
    }

    private interface NodeVisitor {
        void visit(BalanceQueueNode node);
    }

    /**
     * Posted by scheduleRetry. Under the manager lock it sends only the oldest queued node, and it
     * does nothing when no node is queued because processNode ignores null.
     */
    private Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (BalanceManager.this) {
                BalanceQueueNode currentNode = BalanceQueueNode.findNextQueued(queue);
                processNode(currentNode);
            }
        }
    };

    /**
     * Confirmed balances only; pending offsets are added only in the copies that getBalances
     * returns.
     */
    private CBStoreBalances balances;
    /**
     * Guarded by its own monitor rather than the manager lock.
     */
    private Set<CBStore.CBStoreBalancesCallback> balanceCallbacks;
    /**
     * Delay in seconds for the next retry; scheduleRetry multiplies it by 1.5 after each use.
     */
    private long currentDelay;
    private HttpClient apiClient;
    /**
     * Falls back to the bundled asset named here when no saved "balances" entry exists.
     */
    private JsonCache cache = new JsonCache("CBStoreCache");

    private BalanceQueueNode queue;

    protected BalanceManager() {
        // Load balances from local cache
        final String encodedStoreBalances = SdkUtils.getPreferences().getString("CBStoreBalances", null);

        // A stored value that fails to parse leaves balances null, so the empty default below is
        // used instead.
        if (encodedStoreBalances != null) {
            try {
                balances = CBStoreBalances.create(new JSONObject(encodedStoreBalances));
            } catch (Exception e) {
                // Ignore invalid cached balances
            }
        }

        if (balances == null) {
            balances = CBStoreBalances.create(null);
        }

        // Load balances from cache template
        loadBalancesFromCache();

        balanceCallbacks = new HashSet<CBStore.CBStoreBalancesCallback>();

        apiClient = new HttpClient("https://live.chartboost.com", "CBStoreBalanceManager");
        apiClient.setSecure(true);
        apiClient.setPersistent(true);

        // Starts the retry backoff at its base value.
        currentDelay = retryDelaySeconds;

        // The root must exist before loadQueue, because loadQueue links restored nodes into it.
        queue = BalanceQueueNode.createRoot();

        // A new key pair is made for each instance; saveQueue writes both keys next to the data it
        // encrypts with them.
        keyPair = NaCl.keypair();
        loadQueue();
    }

    private NaClKeyPair keyPair;


    protected void onStop() {
        saveQueue();
    }

    protected void onPause() {
        saveQueue();
    }

    /**
     * Returns early when nothing changed, which avoids a preference write and a round of
     * callbacks. Otherwise it stores the result under the same preference key the constructor
     * reads, and only then notifies.
     */
    protected void updateBalances(JSONObject data) {
        if (JsonEquality.areEqual(data, balances.getJSON())) {
            return;
        }

        balances.update(data);

        // Cache updated balances
        SdkUtils.getPreferences().edit().putString("CBStoreBalances", balances.toString()).commit();

        // Notify callbacks
        notifyCallbacks();
    }

    protected void removeCallback(CBStore.CBStoreCallback callback) {
        synchronized (balanceCallbacks) {
            if (balanceCallbacks.contains(callback)) {
                balanceCallbacks.remove(callback);
            }
        }
    }

    protected void clearCallbacks() {
        synchronized (balanceCallbacks) {
            balanceCallbacks.clear();
        }
    }

    /**
     * Hands the new callback the current balances, pending offsets included, right away. This call
     * happens outside the lock.
     */
    protected void addCallback(CBStore.CBStoreBalancesCallback callback) {
        synchronized (balanceCallbacks) {
            balanceCallbacks.add(callback);
        }

        callback.onBalancesUpdate(getBalances());
    }


    /**
     * The new node's offsets are visible to callbacks before the request is sent. The node is sent
     * at once, even when older nodes are still queued.
     */
    public synchronized void enqueueRequest(ApiRequest request, JSONObject offsets) {
        request.setClient(apiClient);

        BalanceQueueNode currentNode = BalanceQueueNode.createNode(queue, request, offsets);
        notifyCallbacks();
        processNode(currentNode);
    }

    /**
     * A null node, as syncRunnable gets from an empty queue, does nothing. Marking the node
     * PROCESSING keeps findNextQueued and resumeQueued from sending it a second time while it is
     * in flight.
     */
    private void processNode(final BalanceQueueNode currentNode) {
        if (currentNode == null) {
            return;
        }

        final ApiRequest currentRequest = currentNode.request;
        currentNode.state = NodeState.PROCESSING;

        // Rules the server response is checked against
        currentRequest.setResponseValidator(JsonValidator.object(new JsonValidator.Entry[]{
                JsonValidator.entry("status", HttpClient.statusValue),
                JsonValidator.entry("balances", JsonValidator.mapOf(StoreValidators.BALANCE))
        }));
        apiClient.send(currentRequest, new HttpClient.ResponseListener() {
            @Override
            public void onSuccess(JSONObject data, ApiRequest apiRequest) {
                // The node is unlinked before the balances are updated, so the notification that
                // follows no longer adds this node's offsets.
                removeFromQueue();

                final JSONObject balancesData = data.optJSONObject("balances");
                if (balancesData != null) {
                    updateBalances(balancesData);
                }

                // Resets the backoff and resends every node still waiting, not only the oldest
                // one.
                resumeQueued();
            }

            @Override
            public void onFailure(ApiRequest apiRequest, ApiError apiError) {
                // A null error counts as recoverable and is retried. A non-recoverable error drops
                // the request and its offsets from the queue.
                if (apiError != null && !apiError.isRecoverable()) {
                    removeFromQueue();
                } else {
                    // Back to QUEUED so that the delayed syncRunnable can pick this node up again.
                    currentNode.state = NodeState.QUEUED;
                    scheduleRetry();
                }
            }

            // Takes the manager lock, like every other change to the queue.
            private void removeFromQueue() {
                synchronized (BalanceManager.this) {
                    BalanceQueueNode.unlink(currentNode);
                }
            }
        });
    }

    /**
     * Copies the confirmed balances and applies the offsets of every node in the queue from oldest
     * to newest, whether or not the node has been sent yet.
     */
    public CBStoreBalances getBalances() {
        final CBStoreBalances copy = balances.copy();

        synchronized (BalanceManager.this) {
            BalanceQueueNode.forEachNode(queue, new NodeVisitor() {
                @Override
                public void visit(BalanceQueueNode node) {
                    copy.applyOffsets(node.offsets);
                }
            });
        }

        return copy;
    }

    /**
     * Snapshots the callback set under its lock and calls each callback outside it, so a callback
     * can add or remove callbacks without changing the set while it is being iterated.
     */
    private void notifyCallbacks() {
        final CBStoreBalances currentBalances = getBalances();
        final Set<CBStore.CBStoreBalancesCallback> callbacksCopy;

        synchronized (balanceCallbacks) {
            callbacksCopy = new HashSet<CBStore.CBStoreBalancesCallback>(balanceCallbacks);
        }

        for (CBStore.CBStoreBalancesCallback callback : callbacksCopy) {
            callback.onBalancesUpdate(currentBalances);
        }
    }

    /**
     * Skipped when the client has no public key, the same condition under which loadQueue skips.
     * Nodes are written oldest first; loadQueue inserts each one after the root, so [A, B] becomes
     * root->B->A and A stays the oldest.
     */
    private void saveQueue() {
        if (apiClient.getPublicKey() == null) {
            return;
        }

        final JSONArray queueArray = new JSONArray();
        synchronized (BalanceManager.this) {
            BalanceQueueNode.forEachNode(queue, new NodeVisitor() {
                @Override
                public void visit(BalanceQueueNode node) {
                    JSONObject element = JsonBuilder.object(
                            JsonBuilder.pair("request", node.request.toJSON()),
                            JsonBuilder.pair("offsets", node.offsets)
                    );

                    queueArray.put(element);
                }
            });
        }

        final File queueFile = getQueueFile();
        JSONObject fileData = new JSONObject();
        String balanceData = queueArray.toString();
        // A fresh 24-byte nonce is used for every save.
        byte[] nonce = NaCl.randombytes(24);
        // Encrypts the plain queue JSON with the server key and this instance's private key.
        // loadQueue recomputes this value to check the file.
        byte[] encryptedData = NaCl.encrypt(balanceData.getBytes(), nonce, apiClient.getPublicKey(), keyPair.privateKey);

        try {
            fileData.put("balanceData", balanceData);
            fileData.put("balanceDataX", Base64Util.encode(encryptedData));
            fileData.put("nonce", Base64Util.encode(nonce));
            fileData.put("keyClientPublic", Base64Util.encode(keyPair.publicKey));
            fileData.put("keyClientPrivate", Base64Util.encode(keyPair.privateKey));

            // The whole JSON object is Base64-encoded before writing, and loadQueue decodes it the
            // same way.
            FileUtil.writeBytes(queueFile, Base64Util.encode(fileData.toString().getBytes()).getBytes());
        } catch (Exception e) {
            // When any step fails, the file is not written and the queue is only logged.
            Log.e("CBStoreBalanceManager", "Error: Balance queue not serialized: " + queueArray);
        }
    }


    /**
     * Restores the queue only if recomputing the ciphertext from the stored plaintext, nonce and
     * saved private key, with the current server key, matches balanceDataX; if it does not match,
     * nothing is restored.
     */
    private void loadQueue() {
        if (apiClient.getPublicKey() == null) {
            return;
        }

        JSONArray queueArray;
        String balanceData = null;

        try {
            final JSONObject fileData = new JSONObject(new String(Base64Util.decode(FileUtil.readBytes(getQueueFile()))));
            balanceData = fileData.getString("balanceData");

            final String encryptedData = fileData.getString("balanceDataX");
            final byte[] nonce = Base64Util.decode(fileData.getString("nonce"));
            final NaClKeyPair savedKeyPair = new NaClKeyPair();

            savedKeyPair.publicKey = Base64Util.decode(fileData.getString("keyClientPublic"));
            savedKeyPair.privateKey = Base64Util.decode(fileData.getString("keyClientPrivate"));

            byte[] encrypted = NaCl.encrypt(balanceData.getBytes(), nonce, apiClient.getPublicKey(), savedKeyPair.privateKey);

            if (!encryptedData.equals(Base64Util.encode(encrypted))) {
                return;
            }
        } catch (Exception e) {
            // Ignore unreadable queue file
        }

        // No readable file leaves the queue empty.
        if (balanceData == null) {
            return;
        }

        // Queue data that is not valid JSON restores nothing.
        try {
            queueArray = new JSONArray(balanceData);
        } catch (JSONException e) {
            queueArray = new JSONArray();
        }

        synchronized (BalanceManager.this) {
            // Restored nodes start QUEUED and count at once in getBalances. They are not sent
            // here; they wait for resumeQueued or syncRunnable.
            for (int i = 0; i < queueArray.length(); ++i) {
                JSONObject element = queueArray.optJSONObject(i);
                if (element != null) {
                    JSONObject requestData = element.optJSONObject("request");
                    ApiRequest request = ApiRequest.fromJSON(requestData);
                    JSONObject offsets = element.optJSONObject("offsets");

                    BalanceQueueNode.createNode(queue, request, offsets);
                }
            }
        }
    }

    /**
     * Returns files/__chartboost/CBBalanceQueueFolder/CBStoreBalances in the app's files
     * directory, creating the folders when they are missing.
     */
    private File getQueueFile() {
        final File appFilesPath = Chartboost.sharedChartboost().getContext().getFilesDir();
        final File rootFolder = new File(appFilesPath, "__chartboost");
        final File targetFolder = new File(rootFolder, "CBBalanceQueueFolder");

        if (!targetFolder.exists()) {
            targetFolder.mkdirs();
        }

        return new File(targetFolder, "CBStoreBalances");
    }

    /**
     * After a success the next failure waits the base delay again.
     */
    private void resumeQueued() {
        currentDelay = retryDelaySeconds;

        synchronized (BalanceManager.this) {
            BalanceQueueNode.forEachNode(queue, new NodeVisitor() {
                @Override
                public void visit(BalanceQueueNode node) {
                    if (node.state == NodeState.QUEUED) {
                        processNode(node);
                    }
                }
            });
        }
    }

    /**
     * currentDelay is in seconds, hence the multiplication by 1000.
     */
    private void scheduleRetry() {
        Chartboost.sharedChartboost().getHandler().postDelayed(syncRunnable, currentDelay * 1000);

        // Increase the delay for the next time
        currentDelay *= 1.5;
    }

    /**
     * The loader always reports failure, so JsonCache returns the saved "balances" file or the
     * asset entry. Only currencies that balances already knows are overwritten, and non-numeric
     * values become 0; for example {"gold":5,"x":2} with only gold known sets gold to 5. The work
     * is done on a copy, and balances is replaced only at the end.
     */
    private void loadBalancesFromCache() {
        cache.load("balances", new JsonCache.CacheLoader() {
            @Override
            public void provide(JsonCache.LoadCallback callback) {
                callback.onResult(false, null);
            }
        }, new JsonCache.CacheCallback() {
            @Override
            public void onResult(boolean success, JSONObject data) {
                if (success) {
                    CBStoreBalances newBalances = balances.copy();
                    final JSONArray keys = data.names();
                    // names() returns null for an empty object, which counts as zero keys.
                    final int keyCount = keys == null ? 0 : keys.length();

                    for (int i = 0; i < keyCount; ++i) {
                        final String key = keys.optString(i, null);
                        if (key != null && newBalances.hasCurrency(key)) {
                            newBalances.setBalance(key, (float) data.optDouble(key, 0));
                        }
                    }

                    balances = newBalances;
                }
            }
        });
    }
}
