/*
 * Process-wide singleton that holds the application context, taken from the activity given to
 * onCreate, and one Handler on the main looper; SdkUtils reads the context for preferences and
 * HttpClient posts its results through the handler.
 */
package com.chartboost.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Chartboost {
    private static Chartboost sharedChartboost;

    private Context context;
    private Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized Chartboost sharedChartboost() {
        if (sharedChartboost == null) {
            sharedChartboost = new Chartboost();
        }

        return sharedChartboost;
    }

    public void onCreate(Activity activity) {
        context = activity.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    public Handler getHandler() {
        return handler;
    }
}
