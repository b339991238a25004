/*
 * Stream helpers. readBytes copies a stream into memory in 4096-byte chunks until its end and
 * leaves closing to the caller. closeQuietly accepts null and swallows any IOException from close,
 * so it can sit in a finally block without hiding the first exception.
 */
package com.chartboost.sdk.impl;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtil {
    public static byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;

        while ((count = inputStream.read(buffer)) != -1) {
            result.write(buffer, 0, count);
        }

        return result.toByteArray();
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Ignore
            }
        }
    }
}
