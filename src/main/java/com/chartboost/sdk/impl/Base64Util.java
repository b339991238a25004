/*
 * Base64 through android.util.Base64 without line breaks; the URL-safe variant uses - and _ in
 * place of + and /. Decoding malformed input throws IllegalArgumentException.
 */
package com.chartboost.sdk.impl;

import android.util.Base64;

public class Base64Util {
    public static String encode(byte[] data) {
        return encode(data, false);
    }

    public static String encode(byte[] data, boolean urlSafe) {
        return Base64.encodeToString(data, urlSafe ? Base64.NO_WRAP | Base64.URL_SAFE : Base64.NO_WRAP);
    }

    public static byte[] decode(String data) {
        return Base64.decode(data, Base64.NO_WRAP);
    }

    public static byte[] decode(byte[] data) {
        return Base64.decode(data, Base64.NO_WRAP);
    }
}
