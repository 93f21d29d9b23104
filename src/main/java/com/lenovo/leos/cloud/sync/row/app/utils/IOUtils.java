package com.lenovo.leos.cloud.sync.row.app.utils;

import com.lenovo.leos.cloud.sync.row.common.util.StreamUtil;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers of the app module; the work is done by {@link StreamUtil}.
 */
public final class IOUtils {

    private IOUtils() {
    }

    /**
     * Closes each non-null stream quietly.
     */
    public static void cleanup(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            StreamUtil.close(closeable);
        }
    }

    /**
     * Reads length bytes, or up to the end of the stream when length is 0 or less. With readAll a
     * stream that ends before length bytes throws EOFException. The stream is not closed.
     */
    public static byte[] readFully(InputStream in, int length, boolean readAll) throws IOException {
        int limit = length > 0 ? length : Integer.MAX_VALUE;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while (out.size() < limit
                && (n = in.read(buffer, 0, Math.min(buffer.length, limit - out.size()))) != -1) {
            out.write(buffer, 0, n);
        }
        if (readAll && length > 0 && out.size() < length) {
            throw new EOFException("stream ended after " + out.size() + " of " + length + " bytes");
        }
        return out.toByteArray();
    }

    /**
     * Copies the stream into file; an existing file is replaced only when overwrite is true.
     */
    public static void write(InputStream in, File file, boolean overwrite) throws IOException {
        if (overwrite || !file.exists()) {
            StreamUtil.fromTo(in, new FileOutputStream(file));
        }
    }
}
