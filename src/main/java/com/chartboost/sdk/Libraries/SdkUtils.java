/*
 * Static helpers: the SDK's private "cbPrefs" preferences, reached through the context that
 * Chartboost.onCreate stored, and a test of the app's debuggable flag. getPreferences throws
 * NullPointerException if it is called before that onCreate.
 */
package com.chartboost.sdk.Libraries;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import com.chartboost.sdk.Chartboost;

public class SdkUtils {
    public static SharedPreferences getPreferences() {
        return Chartboost.sharedChartboost().getContext().getSharedPreferences("cbPrefs", Context.MODE_PRIVATE);
    }

    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
