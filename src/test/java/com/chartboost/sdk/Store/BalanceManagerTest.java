/*
 * Robolectric tests of BalanceManager, against the store server and the waitFor helper inherited
 * from StoreHarness, and of JsonCache. They check that balances survive a new manager and that
 * callbacks see updates. They check that request offsets show at once and that server balances
 * then replace them, along with the retry timing while the server is down and that refused answers
 * are not retried. They also check that an edited saved queue is refused and how the cache falls
 * back when a loader fails; retry delays are read from the main looper's schedule.
 */
package com.chartboost.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.Libraries.JsonEquality;
import com.chartboost.sdk.Libraries.JsonValidator;
import com.chartboost.sdk.Libraries.SdkUtils;
import com.chartboost.sdk.impl.ApiError;
import com.chartboost.sdk.impl.ApiRequest;
import com.chartboost.sdk.impl.Base64Util;
import com.chartboost.sdk.impl.FileUtil;
import com.chartboost.sdk.impl.HttpClient;
import com.chartboost.sdk.impl.StoreServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

public class BalanceManagerTest extends StoreHarness {
    private static final String OFFSETS = "{\"gold\":5,\"gems\":2}";

    private static ApiRequest request(String offsets) throws Exception {
        return new ApiRequest("/balance", new JSONObject("{\"offsets\":" + offsets + "}"));
    }

    private static double balance(BalanceManager manager, String currency) {
        return manager.getBalances().getJSON().optDouble(currency, 0);
    }

    // Milliseconds until the main looper's next delayed task; 0 or less when none is waiting
    private static long nextRetry() {
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
    }

    @Test
    public void balancesAreKeptAcrossStarts() throws Exception {
        new BalanceManager().updateBalances(new JSONObject("{\"gems\":3,\"coins\":12.5}"));

        // JsonEquality compares numbers by value, so the check passes whether 3 reads back as an
        // integer or as a double.
        assertTrue(JsonEquality.areEqual(new JSONObject("{\"gems\":3,\"coins\":12.5}"), new BalanceManager().getBalances().getJSON()));
    }

    @Test
    public void cacheDefaultsSetOnlyHeldCurrencies() throws Exception {
        SdkUtils.getPreferences().edit().putString("CBStoreBalances", "{\"gold\":5,\"gems\":1}").commit();

        // Expected: gold, stored as 5, reads as 100 and gems stays at 1; because JsonEquality also
        // compares sizes, no other currency may appear.
        assertTrue(JsonEquality.areEqual(new JSONObject("{\"gold\":100,\"gems\":1}"), new BalanceManager().getBalances().getJSON()));
    }

    @Test
    public void callbacksFollowChangesUntilRemoved() throws Exception {
        BalanceManager manager = new BalanceManager();
        final List<JSONObject> seen = new ArrayList<JSONObject>();
        CBStore.CBStoreBalancesCallback callback = balances -> seen.add(balances.getJSON());

        manager.addCallback(callback);
        manager.updateBalances(new JSONObject("{\"gems\":15,\"coins\":1}"));
        manager.updateBalances(new JSONObject("{\"gems\":15.0,\"coins\":1}"));
        // Expects two reports by the second update; the removal, re-adding and clearing that
        // follow bring only one more, three in all.
        assertEquals(2, seen.size());
        assertEquals(15, seen.get(1).getDouble("gems"), 0);

        manager.removeCallback(callback);
        manager.updateBalances(new JSONObject("{\"gems\":3}"));
        manager.addCallback(callback);
        manager.clearCallbacks();
        manager.updateBalances(new JSONObject("{\"gems\":4}"));
        assertEquals(3, seen.size());
    }

    @Test
    public void requestOffsetsShowAtOnceAndServerBalancesReplaceThem() throws Exception {
        final BalanceManager manager = new BalanceManager();
        manager.updateBalances(new JSONObject("{\"gems\":40}"));
        manager.enqueueRequest(request(OFFSETS), new JSONObject(OFFSETS));
        // The offsets show before any answer: 40 plus 2 gives 42.
        assertEquals(42, balance(manager, "gems"), 0);

        // The server's balances then replace the local sum, so gems drops from 42 to 2 and gold,
        // absent before, becomes 5.
        waitFor(() -> balance(manager, "gems") == 2);
        assertEquals(5, balance(manager, "gold"), 0);
    }

    @Test
    public void unreachableServerIsRetriedAfter30ThenAfter45Seconds() throws Exception {
        final ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Keeps the port, the digits after the endpoint's last colon, so that a new server can
        // take the same address later.
        final int port = Integer.parseInt(server.getEndpoint().replaceAll(".*:", ""));
        server.stop();

        final BalanceManager manager = new BalanceManager();
        manager.enqueueRequest(request(OFFSETS), new JSONObject(OFFSETS));
        waitFor(() -> nextRetry() > 0);
        // The first retry delay is 30000 ms; when that retry fails, the next delay is 45000 ms,
        // and the gold offset stays shown in the meantime.
        assertEquals(30000, nextRetry());

        looper.idleFor(Duration.ofSeconds(30));
        waitFor(() -> nextRetry() > 0);
        assertEquals(45000, nextRetry());
        assertEquals(5, balance(manager, "gold"), 0);

        server = new StoreServer(port);
        looper.idleFor(Duration.ofSeconds(45));
        // Done when the restarted server has had exactly one request and no delayed task is left,
        // so no further retry was scheduled.
        waitFor(() -> server.requests.size() == 1 && looper.getNextScheduledTaskTime().toMillis() == 0);
        assertEquals(5, balance(manager, "gold"), 0);
    }

    @Test
    public void refusedOrInvalidAnswersAreNotRetried() throws Exception {
        final BalanceManager manager = new BalanceManager();
        // Asks the server for a non-numeric gold offset while 3 is shown locally; the test expects
        // gold to vanish once the answer comes, with no retry queued (next task time 0).
        manager.enqueueRequest(request("{\"gold\":\"lots\"}"), new JSONObject("{\"gold\":3}"));
        waitFor(() -> !manager.getBalances().hasCurrency("gold"));
        assertEquals(0, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());

        final ApiError[] error = new ApiError[1];
        ApiRequest answerLacksField = request(OFFSETS);
        // The validator needs a numeric "missing" key; opt returns null for it, NUMBER fails, and
        // send reports ApiError(false).
        answerLacksField.setResponseValidator(JsonValidator.object(new JsonValidator.Entry[]{JsonValidator.entry("missing", HttpClient.statusValue)}));
        new HttpClient(server.getEndpoint(), "test").send(answerLacksField, new HttpClient.ResponseListener() {
            public void onSuccess(JSONObject data, ApiRequest apiRequest) {
            }

            public void onFailure(ApiRequest apiRequest, ApiError apiError) {
                error[0] = apiError;
            }
        });
        waitFor(() -> error[0] != null);
        assertFalse(error[0].isRecoverable());
    }

    @Test
    public void pendingQueueIsReadBackOnlyWhenItsSealMatches() throws Exception {
        server.stop();
        BalanceManager manager = new BalanceManager();
        manager.enqueueRequest(request(OFFSETS), new JSONObject(OFFSETS));
        waitFor(() -> nextRetry() > 0);
        // Pausing while a retry is still pending saves the queue, so a new manager shows gems as 0
        // plus the offset 2.
        manager.onPause();

        assertEquals(2, balance(new BalanceManager(), "gems"), 0);

        File queueFile = new File(Chartboost.sharedChartboost().getContext().getFilesDir(), "__chartboost/CBBalanceQueueFolder/CBStoreBalances");
        JSONObject fileData = new JSONObject(new String(Base64Util.decode(FileUtil.readBytes(queueFile))));
        // Raises gems to 200 inside balanceData only and leaves the rest of the file as saved; the
        // test expects the whole saved state to be refused, so gems is absent.
        fileData.put("balanceData", fileData.getString("balanceData").replace("\"gems\":2", "\"gems\":200"));
        FileUtil.writeBytes(queueFile, Base64Util.encode(fileData.toString().getBytes()).getBytes());

        assertFalse(new BalanceManager().getBalances().hasCurrency("gems"));
    }

    @Test
    public void cacheLoaderDataIsKeptForWhenTheLoaderFails() throws Exception {
        final JsonCache cache = new JsonCache("CBStoreCache");
        final JSONObject[] result = new JSONObject[1];
        JsonCache.CacheCallback keep = (success, data) -> result[0] = success ? data : null;

        // Expects a failing loader with nothing loaded yet to yield the cache's own data (gold
        // 100). After a successful load of gold 9, a later failure yields 9 again, and a key with
        // no data, views, yields a failure.
        cache.load("balances", callback -> callback.onResult(false, null), keep);
        assertEquals(100, result[0].getInt("gold"));
        final JSONObject loaded = new JSONObject("{\"gold\":9}");
        cache.load("balances", callback -> callback.onResult(true, loaded), keep);
        cache.load("balances", callback -> callback.onResult(false, null), keep);
        assertEquals(9, result[0].getInt("gold"));
        cache.load("views", callback -> callback.onResult(false, null), keep);
        assertNull(result[0]);
    }

    @Test
    public void missingOrInvalidAssetIsLoggedOnce() throws Exception {
        for (String asset : new String[]{"NoSuchAsset", "CBStoreCacheInvalid"}) {
            JsonCache cache = new JsonCache(asset);
            for (int i = 0; i < 2; ++i) {
                // Every load fails, for a missing source and an invalid one alike, yet only two
                // lines are logged under the Chartboost tag: one per cache, not one per load.
                cache.load("balances", callback -> callback.onResult(false, null), (success, data) -> assertFalse(success));
            }
        }

        assertEquals(2, ShadowLog.getLogsForTag("Chartboost").size());
    }
}
