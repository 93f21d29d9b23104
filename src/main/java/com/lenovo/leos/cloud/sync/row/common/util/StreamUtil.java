package com.lenovo.leos.cloud.sync.row.common.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers. The read and copy methods consume their streams and close them when done, so
 * callers may pass streams opened inline.
 */
public final class StreamUtil {
    private static final int BUFFER_SIZE = 8192;

    private StreamUtil() {
    }

    /**
     * The whole stream as UTF-8 text.
     */
    public static String read(InputStream in) throws IOException {
        return read(in, "UTF-8");
    }

    public static String read(InputStream in, String charset) throws IOException {
        return new String(readBytes(in), charset);
    }

    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(BUFFER_SIZE);
        fromTo(in, out);
        return out.toByteArray();
    }

    /**
     * Copies to the end of in, then flushes and closes both streams.
     */
    public static void fromTo(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.flush();
        } finally {
            close(in);
            close(out);
        }
    }

    /**
     * Null-safe; an IOException on close is ignored.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing left to do with a stream that will not close
            }
        }
    }

    /**
     * Closes on another thread, for a network stream whose close may block (e.g. after a
     * download was aborted).
     */
    public static void asynchronousClose(final InputStream in) {
        if (in != null) {
            ThreadUtil.runOnNewThread(new Runnable() {
                @Override
                public void run() {
                    close(in);
                }
            });
        }
    }
}
