/*
 * Uploads contact photos as one multipart POST. Callers queue sid and stream pairs with
 * addMimeItem, and executeHttpMaker turns the queue into a UTF-8, browser-compatible multipart
 * entity with one part per item, named by its sid, and then empties the queue. The response body
 * is read and discarded.
 */
package com.lenovo.leos.cloud.sync.row.contact.task.net;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.common.compnent.httpclient.AndroidHttpClient;
import com.lenovo.leos.cloud.sync.row.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.row.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.row.common.util.StreamUtil;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;

public class PhotoStreamUploader extends NetTaskExecutor {
    private String contactPhotoBackupUrl = null;
    
    private List<MimeItem> uploadItems = new ArrayList<PhotoStreamUploader.MimeItem>();

    public PhotoStreamUploader(Context context, String uploadUrl) {
        super(context);

        this.contactPhotoBackupUrl = uploadUrl;
    }

    @Override
    protected String getBizUrl() {
        return contactPhotoBackupUrl;
    }

    @Override
    protected HttpResponse executeHttpMaker(HttpURIMaker maker) throws Exception {
        HttpResponse response = null;

        // With nothing queued no request is sent and null is returned, which execute treats as
        // done.
        if (uploadItems.size() != 0) {
            MultipartEntity entity = null;

            Charset charset = Charset.forName("UTF-8");
            entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, charset);
            synchronized (uploadItems) {
                for (MimeItem item : uploadItems) {
                    // Each stream is wrapped so its bytes are buffered and its length known, and
                    // the caller's stream is closed once that length is first computed.
                    InputStreamBody inputPart = new ByteInputStreamBody(item.inputStream, item.contactSid);
                    entity.addPart(item.contactSid, inputPart);
                }
                // Items are dropped before the request is sent, so a failed post does not leave
                // them queued for another attempt.
                uploadItems.clear();
            }
            response = BaseNetWorker.doPostResponse(context, maker, entity, this);
        }
        return response;
    }

    @Override
    protected void processResponse(HttpResponse response) throws Exception {
        try {
            InputStream is = AndroidHttpClient.getUngzippedContent(response.getEntity());
            // Errors while reading the reply are printed and swallowed, so only the status checks
            // in execute can fail the upload.
            StreamUtil.read(is);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public void addMimeItem(String contactSid, InputStream inputStream) {
        MimeItem item = new MimeItem(contactSid, inputStream);
        uploadItems.add(item);
    }
    
    public void addMimeItem(MimeItem item) {
        uploadItems.add(item);
    }

    /**
     * Pairs the part name sent to the server with the stream holding that contact's photo bytes.
     */
    public static class MimeItem {
        public String contactSid = null;
        public InputStream inputStream = null;
        
        public MimeItem() {}
        
        public MimeItem(String contactSid, InputStream inputStream) {
            this.contactSid = contactSid;
            this.inputStream = inputStream;
        }
    }
    
}
