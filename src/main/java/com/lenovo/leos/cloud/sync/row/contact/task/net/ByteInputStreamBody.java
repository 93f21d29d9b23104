/*
 * Multipart body part that copies its whole input stream into a byte array the first time its
 * length is requested. Writes and fresh input streams are then served from that array, so the
 * content goes out with a known length and can be read more than once.
 */
package com.lenovo.leos.cloud.sync.row.contact.task.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.mime.content.InputStreamBody;

public class ByteInputStreamBody extends InputStreamBody {
    private static final int NET_IO_BUFFER_SIZE = 4096;
    
    private InputStream byteInput = null;
    private byte[] photoBytes = null;
    /**
     * Stays -1 until computed, and once it is positive it is returned without reading the stream
     * again.
     */
    long contentLength = -1;
    
    public ByteInputStreamBody(InputStream in, String filename) {
        super(in, filename);
        byteInput = in;
    }
    
    public void writeTo(OutputStream out) throws IOException {
        if (out == null) {
            throw new IllegalArgumentException("output stream can't be null");
        }
        
        // The array is filled only by getContentLength, so that method must run before the part is
        // written.
        if (photoBytes == null) {
            throw new IllegalArgumentException("photo input stream can't be null");
        }
        
        ByteArrayInputStream bis = new ByteArrayInputStream(photoBytes);
        try {
            byte[] bf = new byte[NET_IO_BUFFER_SIZE];
            int l = 0;
            
            while ((l = bis.read(bf)) > 0) {
                out.write(bf, 0, l);
            }
            out.flush();
        } finally {
            bis.close();
        }
    }
    
    public String getCharset() {
        return "UTF-8";    
    }

    @Override
    public InputStream getInputStream() {
          return new ByteArrayInputStream(photoBytes);
    }

    @Override
    public long getContentLength() {
        // A zero length is not cached, so each call with empty content repeats the read below.
        if (contentLength > 0) {
            return contentLength;
        }
        
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] bf = new byte[NET_IO_BUFFER_SIZE];
            int l = 0;
            
            while ((l = byteInput.read(bf)) > 0) {
                out.write(bf, 0, l);
            }
            out.flush();
            photoBytes = out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
               // The source stream is closed whether or not reading succeeded, so it can be
               // drained only once.
               byteInput.close();
               out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // If reading failed before the array was built, the length reported by the parent class is
        // used instead.
        if (photoBytes == null) {
            contentLength = super.getContentLength();
        } else {
            contentLength = photoBytes.length;
        }
        
        return contentLength;
    }
}
