/*
 * Reads or writes a whole file of raw bytes. readBytes loads the entire file into memory, and
 * writeBytes replaces any existing content, since FileOutputStream truncates the file when it
 * opens it. A file that can't be opened throws before the try, so there is no stream to close.
 */
package com.chartboost.sdk.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {
    public static byte[] readBytes(File file) throws IOException {
        InputStream inputStream = new FileInputStream(file);
        try {
            return StreamUtil.readBytes(inputStream);
        } finally {
            StreamUtil.closeQuietly(inputStream);
        }
    }

    public static void writeBytes(File file, byte[] data) throws IOException {
        OutputStream outputStream = new FileOutputStream(file);
        try {
            outputStream.write(data);
        } finally {
            StreamUtil.closeQuietly(outputStream);
        }
    }
}
