/*
 * Base for the store tests; it gives each test a fresh app. Before each test it clears the static
 * singletons, resets IapHelper's static state, starts a local StoreServer and points the
 * "chartboost.endpoint" property at it. It then grants the billing permission and creates the host
 * activity through Chartboost. The server is stopped after each test.
 */
package com.chartboost.sdk.Store;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.impl.IapHelper;
import com.chartboost.sdk.impl.StoreServer;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// A new app for each test: the host's activity, the store-server stand-in and an empty billing stand-in
@RunWith(RobolectricTestRunner.class)
public abstract class StoreHarness {
    protected StoreServer server;
    protected Activity activity;

    @Before
    public void startHost() throws Exception {
        // Both fields are static, so without this a test would reuse the instances from an earlier
        // test in the same JVM.
        for (Field field : new Field[]{Chartboost.class.getDeclaredField("sharedChartboost"), CBStore.class.getDeclaredField("sharedStore")}) {
            field.setAccessible(true);
            field.set(null, null);
        }

        IapHelper.reset();
        // Port 0 lets the system pick a free port; getEndpoint reports the one that was bound.
        server = new StoreServer(0);
        System.setProperty("chartboost.endpoint", server.getEndpoint());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.android.vending.BILLING");
        activity = Robolectric.buildActivity(Activity.class).create().get();
        Chartboost.sharedChartboost().onCreate(activity);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // Runs the main looper until the condition holds; HTTP answers arrive from other threads
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 500 rounds of 10 ms, about five seconds, idling the main looper each round so
        // that posted callbacks run; the final assert fails the test if the condition never holds.
        for (int i = 0; i < 500 && !condition.call(); ++i) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(condition.call());
    }
}
