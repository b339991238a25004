/*
 * Loads named JSON entries through a chain of fallbacks. A loader is asked for fresh data first,
 * and what it returns is saved under the key in the app's cache directory. If the loader fails,
 * the saved file is read, and failing that, the same key inside a bundled asset file. A missing or
 * invalid asset is logged once per instance, and each missing key is logged once.
 */
package com.chartboost.sdk.Store;

import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.impl.FileUtil;
import com.chartboost.sdk.impl.StreamUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

class JsonCache {
    /**
     * provide must call the callback, because load delivers its result only through it.
     */
    protected interface CacheLoader {
        void provide(LoadCallback callback);
    }

    protected interface CacheCallback {
        void onResult(boolean success, JSONObject data);
    }

    protected interface LoadCallback {
        void onResult(boolean success, JSONObject data);
    }

    /**
     * Asset holding an object with one entry per key; null turns the asset fallback off.
     */
    private String assetFileName;
    private boolean defaultMissingLogged;
    private boolean defaultInvalidLogged;
    private Set<String> reportedMissingViews;

    protected JsonCache(String defaultFileName) {
        assetFileName = defaultFileName;
        defaultMissingLogged = false;
        defaultInvalidLogged = false;
        reportedMissingViews = new HashSet<String>();
    }

    /**
     * On success the callback gets the fresh data after it has been saved. On failure it gets the
     * saved or asset entry, or false and null when neither exists.
     */
    protected void load(final String key, final CacheLoader loader, final CacheCallback callback) {
        loader.provide(new LoadCallback() {
            @Override
            public void onResult(boolean success, JSONObject data) {
                if (success) {
                    saveToFile(key, data);
                    callback.onResult(success, data);
                } else {
                    JSONObject cachedData = getEntry(key);
                    if (cachedData == null) {
                        callback.onResult(false, null);
                    } else {
                        callback.onResult(true, cachedData);
                    }
                }
            }
        });
    }


    /**
     * getCacheFile(null) returns the folder, and the file is named by the key. Write errors are
     * ignored, so the fresh data is still delivered.
     */
    private void saveToFile(String key, JSONObject data) {
        File cachePath = getCacheFile(null);
        if (cachePath != null) {
            File cacheFile = new File(cachePath, key);
            try {
                FileUtil.writeBytes(cacheFile, data.toString().getBytes());
            } catch (IOException e) {
                // Ignore
            }
        }
    }

    /**
     * The saved file comes first; the asset is read and parsed again on every call that misses it,
     * and only the object under the key is returned.
     */
    private JSONObject getEntry(String key) {
        JSONObject result = null;
        final File cacheFile = getCacheFile(key);

        if (cacheFile != null && cacheFile.exists()) {
            result = readJsonFile(cacheFile);
        }

        if (result == null && assetFileName != null) {
            String data;
            JSONObject cache = null;

            try {
                final InputStream inputStream = Chartboost.sharedChartboost().getContext().getAssets().open(assetFileName);
                try {
                    data = new String(StreamUtil.readBytes(inputStream));
                } finally {
                    StreamUtil.closeQuietly(inputStream);
                }
                cache = new JSONObject(data);
            } catch (IOException e) {
                if (!defaultMissingLogged) {
                    Log.e("Chartboost", "Default cache file not found! You need a valid JSON file called 'CBStoreCache' in your assets directory.");
                    defaultMissingLogged = true;
                }
            } catch (JSONException e) {
                if (!defaultInvalidLogged) {
                    Log.e("Chartboost", "Default cache file not valid JSON! You need a valid JSON file called 'CBStoreCache' in your assets directory.");
                    defaultInvalidLogged = true;
                }
            }

            // A key whose value is not a JSON object also counts as missing.
            if (cache != null) {
                result = cache.optJSONObject(key);
                if (result == null && !reportedMissingViews.contains(key)) {
                    Log.e("Chartboost", "View '" + key + "' not found in default cache file! Update 'CBStoreCache' in your assets directory.");
                    reportedMissingViews.add(key);
                }
            }
        }

        return result;
    }

    /**
     * Any read or parse error gives null, which sends getEntry on to the asset.
     */
    private JSONObject readJsonFile(File file) {
        JSONObject result = null;

        try {
            result = new JSONObject(new String(FileUtil.readBytes(file)));
        } catch (Exception e) {
            // Unreadable or invalid file yields null
        }

        return result;
    }

    /**
     * Returns __chartboost/CBCommonCacheFolder in the app cache directory, creating it when
     * missing, or a file in that folder when a name is given. Returns null when there is no cache
     * directory.
     */
    private File getCacheFile(String fileName) {
        File storePath = null;
        File cacheDir = Chartboost.sharedChartboost().getContext().getCacheDir();

        if (cacheDir != null) {
            File chartboostCacheDir = new File(cacheDir, "__chartboost");
            File cbStorePath = new File(chartboostCacheDir, "CBCommonCacheFolder");

            if (!cbStorePath.exists()) {
                cbStorePath.mkdirs();
            }

            if (fileName == null) {
                storePath = cbStorePath;
            } else {
                storePath = new File(cbStorePath, fileName);
            }
        }

        return storePath;
    }
}
