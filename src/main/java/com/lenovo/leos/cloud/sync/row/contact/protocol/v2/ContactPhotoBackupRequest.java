package com.lenovo.leos.cloud.sync.row.contact.protocol.v2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device and platform of a photo backup. The photos themselves go up as multipart streams
 * (PhotoStreamUploader), so this body holds only the two ids.
 */
public class ContactPhotoBackupRequest implements Protocol {
    JSONObject requestBody = new JSONObject();

    public ContactPhotoBackupRequest(String deviceId, String pid) {
        try {
            requestBody.put(KEY_DEVICE_ID, deviceId);
            requestBody.put(KEY_PID, pid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return this.requestBody.toString();
    }

    @Override
    public byte[] toBytes() {
        return toString().getBytes();
    }
}
