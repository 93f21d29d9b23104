/*
 * Stand-in for the object storage SDK's object (com.lenovo.pilot.PilotOssObjectBase): putObject
 * writes the bytes to the object's file and its callback data beside it (<name>.properties).
 */
package com.lenovo.pilot;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public class PilotOssObjectBase {

    private static final int CHUNK = 64 * 1024;

    private final File file;
    private final List<PilotOssListener> listeners = new CopyOnWriteArrayList<PilotOssListener>();

    PilotOssObjectBase(File file) {
        this.file = file;
    }

    public void registerListener(PilotOssListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(PilotOssListener listener) {
        listeners.remove(listener);
    }

    /**
     * Stores length bytes of in, from offset on, reporting the bytes written after each chunk. A
     * listener that returns false stops it: the part written is removed.
     */
    public void putObject(InputStream in, String contentType, long offset, long length, CallbackData callbackData,
            Object userData) throws PilotException {
        File dir = file.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new PilotException(-1, "cannot create " + dir);
        }
        boolean stopped = false;
        try {
            long skipped = 0;
            while (skipped < offset) {
                long n = in.skip(offset - skipped);
                if (n <= 0) {
                    break;
                }
                skipped += n;
            }
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[CHUNK];
                long written = 0;
                int n;
                while (!stopped && written < length
                        && (n = in.read(buffer, 0, (int) Math.min(CHUNK, length - written))) > 0) {
                    out.write(buffer, 0, n);
                    written += n;
                    TaskStatus status = written < length ? TaskStatus.RUNNING : TaskStatus.FINISHED;
                    for (PilotOssListener listener : listeners) {
                        stopped |= !listener.onProgress(status, written, length, userData, 0);
                    }
                }
            } finally {
                out.close();
            }
            if (!stopped) {
                writeMetadata(contentType, callbackData);
            }
        } catch (IOException e) {
            file.delete();
            throw new PilotException(-1, e.toString());
        }
        if (stopped) {
            file.delete();
            throw new PilotException(0, "stopped by the listener");
        }
    }

    private void writeMetadata(String contentType, CallbackData callbackData) throws IOException {
        Properties properties = new Properties();
        properties.setProperty("contentType", String.valueOf(contentType));
        if (callbackData != null && callbackData.getData() != null) {
            for (Map.Entry<String, String> entry : callbackData.getData().entrySet()) {
                properties.setProperty(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        OutputStream out = new FileOutputStream(new File(file.getPath() + ".properties"));
        try {
            properties.store(out, null);
        } finally {
            out.close();
        }
    }
}
