package com.lenovo.leos.cloud.sync.row.common.compnent.httpclient;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.FileBody;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * A multipart file part that sends length bytes of the file from offset, reports the progress
 * and stops with HttpCancelException when the upload is cancelled.
 */
public class FileBodyOffset extends FileBody {
    private static final int BUFFER_SIZE = 8192;

    private final long offset;
    private final long length;
    private HttpProgressListener progressListener;
    private CancelListener cancelListener;

    public FileBodyOffset(File file, String charset, long offset, long length) {
        super(file, ContentType.create(ContentType.APPLICATION_OCTET_STREAM.getMimeType(), charset),
                file.getName());
        this.offset = offset;
        this.length = length;
    }

    public void setListener(HttpProgressListener progressListener, CancelListener cancelListener) {
        this.progressListener = progressListener;
        this.cancelListener = cancelListener;
    }

    @Override
    public long getContentLength() {
        return length;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        RandomAccessFile in = new RandomAccessFile(getFile(), "r");
        try {
            in.seek(offset);
            byte[] buffer = new byte[BUFFER_SIZE];
            long sent = 0;
            while (sent < length) {
                if (cancelListener != null && cancelListener.isCanneled()) {
                    throw new HttpCancelException();
                }
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, length - sent));
                if (n == -1) {
                    throw new IOException("file ended before " + length + " bytes from " + offset);
                }
                out.write(buffer, 0, n);
                sent += n;
                if (progressListener != null) {
                    progressListener.onTransferProgress((int) sent, (int) length);
                }
            }
            out.flush();
        } finally {
            in.close();
        }
    }
}
