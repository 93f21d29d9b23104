/*
 * Downloads contact photos in one POST, posting the body set through setRequestBody. The response
 * is a length-prefixed batch: a header named retLength gives the byte size of a leading JSON
 * array, each array entry holds a photo's sid and length, and the photo bytes follow in the same
 * order. Each photo is read in turn and passed to the PhotoReader, which must be set through
 * setListener before execute.
 */
package com.lenovo.leos.cloud.sync.row.contact.task.net;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.row.common.compnent.httpclient.AndroidHttpClient;
import com.lenovo.leos.cloud.sync.row.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.row.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.row.common.util.HttpURIMaker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoStreamDownloader extends NetTaskExecutor {
    private String photoRestoreUrl = null;
    
    private String requestBody = null;
    
    private PhotoReader listener = null;

    public PhotoStreamDownloader(Context context, String restoreUrl) {
        super(context);
        this.photoRestoreUrl = restoreUrl;
    }

    @Override
    protected String getBizUrl() {
        return photoRestoreUrl;
    }

    @Override
    protected HttpResponse executeHttpMaker(HttpURIMaker maker) throws Exception {
        return BaseNetWorker.doPostResponse(context, maker, requestBody, this);
    }

    @Override
    protected void processResponse(HttpResponse response) throws Exception {
        InputStream inStream = AndroidHttpClient.getUngzippedContent(response.getEntity());
        try {
            Header lenHeader = response.getFirstHeader("retLength");
            // A missing, empty or non-numeric retLength leaves the body unread and delivers no
            // photos.
            if (lenHeader != null) {
                String valueString = lenHeader.getValue();
                if (!TextUtils.isEmpty(valueString) && TextUtils.isDigitsOnly(valueString)) {
                    int retLength = Integer.parseInt(lenHeader.getValue());
                    // For example, a retLength of 120 reads exactly the first 120 bytes as JSON
                    // text, which leaves the stream positioned at the first photo.
                    byte[] jsonb = readByteArray(inStream, retLength);
                    JSONArray jmetas = new JSONArray(new String(jsonb));
                    for (int i = 0 ; i < jmetas.length(); i++) {
                        JSONObject meta = jmetas.optJSONObject(i);
                        processSinglePhoto(retLength, meta, inStream);
                        
                        // Cancellation is checked after each photo, so the photo in progress is
                        // always delivered before UserCancelException ends the loop.
                        if (isCanceled()) {
                            throw new UserCancelException();
                        }
                    }
                }
            }
        } finally {
            inStream.close();
        }
    }

    private void processSinglePhoto(int retLength, JSONObject meta, InputStream inStream) throws IOException {
        String sid = meta.optString("sid");
        // A missing length gives 0, which reads nothing and passes an empty array to the listener.
        int length = meta.optInt("length");
        byte[] photoBytes = readByteArray(inStream, length);
        listener.onGetPhoto(sid, photoBytes);
    }

    /**
     * Reads at most length bytes and never asks for more than the remaining count, so the next
     * photo's bytes stay in the stream; it returns fewer bytes if the stream ends early.
     */
    private byte[] readByteArray(InputStream inStream, int length) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            byte[] bf = new byte[NET_BUFFER_SIZE];
            int l = 0;
            int len = length > NET_BUFFER_SIZE ? NET_BUFFER_SIZE : length;
            int rl = 0;
            
            // For example, a length of 10000 reads chunks of up to 4096, 4096 and 1808 bytes; the
            // requested size then drops to 0, read returns 0 and the loop ends.
            while ((l = inStream.read(bf, 0, len)) > 0 && rl < length) {
                bos.write(bf, 0, l);
                rl += l;
                len = length - rl > NET_BUFFER_SIZE ? NET_BUFFER_SIZE : length - rl;
            }
            
            bos.flush();
            return bos.toByteArray();
        } finally {
            bos.close();
        }
    }

    public String getPhotoRestoreUrl() {
        return photoRestoreUrl;
    }

    public void setPhotoRestoreUrl(String photoRestoreUrl) {
        this.photoRestoreUrl = photoRestoreUrl;
    }

    public PhotoReader getListener() {
        return listener;
    }

    public void setListener(PhotoReader listener) {
        this.listener = listener;
    }

    public String getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }

    /**
     * Receives each downloaded photo's sid and raw bytes, on the thread that runs execute.
     */
    public static interface PhotoReader {
        public void onGetPhoto(String sid, byte[] photoBytes);
    }
    
}
