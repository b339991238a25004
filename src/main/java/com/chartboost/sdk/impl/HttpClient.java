/*
 * Sends an ApiRequest as a JSON POST to the endpoint plus the request's path on a new thread. It
 * turns the outcome into either the parsed answer or an ApiError and hands it to the listener on
 * the main thread through Chartboost's handler. No connection and statuses of 500 and above count
 * as recoverable. Statuses from 400 to 499, unreadable JSON and answers the validator rejects do
 * not. When secure, it also holds one NaCl key pair, made on first use and, when persistent, kept
 * in preferences under the tag.
 */
package com.chartboost.sdk.impl;

import android.content.SharedPreferences;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.Libraries.JsonValidator;
import com.chartboost.sdk.Libraries.NaCl;
import com.chartboost.sdk.Libraries.NaClKeyPair;
import com.chartboost.sdk.Libraries.SdkUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpClient {
    public interface ResponseListener {
        void onSuccess(JSONObject data, ApiRequest request);

        void onFailure(ApiRequest request, ApiError error);
    }

    public static final JsonValidator statusValue = JsonValidator.NUMBER;

    private final String endpoint;
    private final String tag;
    private boolean secure;
    private boolean persistent;
    private NaClKeyPair keyPair;

    public HttpClient(String endpoint, String tag) {
        // The system property "chartboost.endpoint", when set, takes the place of the given endpoint
        this.endpoint = System.getProperty("chartboost.endpoint", endpoint);
        this.tag = tag;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    /**
     * setSecure and setPersistent must be set before the first call, because the pair is made once
     * and then returned as it is. With persistence the stored pair is reused only when both keys
     * are present; otherwise a fresh pair is made and written over them.
     */
    public synchronized byte[] getPublicKey() {
        if (!secure) {
            return null;
        }

        if (keyPair == null) {
            final SharedPreferences preferences = SdkUtils.getPreferences();
            final String publicKey = persistent ? preferences.getString(tag + ".publicKey", null) : null;
            final String privateKey = persistent ? preferences.getString(tag + ".privateKey", null) : null;

            if (publicKey != null && privateKey != null) {
                keyPair = new NaClKeyPair();
                keyPair.publicKey = Base64Util.decode(publicKey);
                keyPair.privateKey = Base64Util.decode(privateKey);
            } else {
                keyPair = NaCl.keypair();
                if (persistent) {
                    // commit writes synchronously, so the keys are stored before the public key is
                    // returned.
                    preferences.edit()
                            .putString(tag + ".publicKey", Base64Util.encode(keyPair.publicKey))
                            .putString(tag + ".privateKey", Base64Util.encode(keyPair.privateKey))
                            .commit();
                }
            }
        }

        return keyPair.publicKey;
    }

    public void send(final ApiRequest request, final ResponseListener listener) {
        // One new thread per request: the caller returns at once and learns the outcome only
        // through the listener.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject data = null;
                ApiError error = null;

                try {
                    data = post(request);
                    // A validator that rejects the parsed answer makes the call fail as not
                    // recoverable, even though the server answered with success.
                    if (request.responseValidator != null && !request.responseValidator.validate(data)) {
                        error = new ApiError(false);
                    }
                } catch (HttpStatusException e) {
                    // Only server errors may be retried: 503 gives a recoverable error and 404
                    // does not. This catch must come before the IOException one, because
                    // HttpStatusException is a subclass of it.
                    error = new ApiError(e.status >= 500);
                } catch (IOException e) {
                    error = new ApiError(true);
                } catch (JSONException e) {
                    error = new ApiError(false);
                }

                if (error != null) {
                    Log.w(tag, "Request to " + request.path + " failed");
                }

                // Effectively final copies for the posted Runnable. The listener then runs on the
                // main thread, so tests must let the main looper run before it is called.
                final JSONObject result = data;
                final ApiError failure = error;
                Chartboost.sharedChartboost().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure == null) {
                            listener.onSuccess(result, request);
                        } else {
                            listener.onFailure(request, failure);
                        }
                    }
                });
            }
        }).start();
    }

    private JSONObject post(ApiRequest request) throws IOException, JSONException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(endpoint + request.path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");

        final OutputStream outputStream = connection.getOutputStream();
        try {
            outputStream.write(String.valueOf(request.body).getBytes("UTF-8"));
        } finally {
            StreamUtil.closeQuietly(outputStream);
        }

        final int status = connection.getResponseCode();
        // A status of 400 or above ends the call here with the status attached, and the response
        // body is not read.
        if (status >= 400) {
            connection.disconnect();
            throw new HttpStatusException(status);
        }

        final InputStream inputStream = connection.getInputStream();
        try {
            // The whole answer must be one JSON object; an array or an empty body raises
            // JSONException, which send reports as not recoverable.
            return new JSONObject(new String(StreamUtil.readBytes(inputStream), "UTF-8"));
        } finally {
            StreamUtil.closeQuietly(inputStream);
        }
    }

    private static class HttpStatusException extends IOException {
        final int status;

        HttpStatusException(int status) {
            this.status = status;
        }
    }
}
