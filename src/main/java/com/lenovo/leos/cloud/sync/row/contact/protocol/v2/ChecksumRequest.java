package com.lenovo.leos.cloud.sync.row.contact.protocol.v2;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Body of checksum.action. One request covers one kind of data, named by its array key: "ct"
 * contacts (cid, sid, adler, crc), "cg" groups (cid, sid, n) or "pt" portraits (sid, len). The
 * array exists from the start, so an empty request still tells the server its kind.
 */
public class ChecksumRequest implements Protocol {
    JSONObject requestBody = new JSONObject();
    private final String kind;

    private ChecksumRequest(String deviceId, String kind) {
        this.kind = kind;
        try {
            requestBody.put(KEY_DEVICE_ID, deviceId);
            requestBody.put(kind, new JSONArray());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static ChecksumRequest newContactChecksumRequest(String deviceId) {
        return new ChecksumRequest(deviceId, KEY_CONTACT);
    }

    public static ChecksumRequest newGroupChecksumRequest(String deviceId) {
        return new ChecksumRequest(deviceId, KEY_GROUP);
    }

    public static ChecksumRequest newPortraitChecksumRequest(String deviceId) {
        return new ChecksumRequest(deviceId, KEY_PORTRAIT);
    }

    /**
     * A contact without sid has never been backed up.
     */
    public void addContact(int cid, String sid, String adler, String crc) {
        try {
            JSONObject c = newEntry(cid, sid);
            c.put(KEY_ADLER, adler);
            c.put(KEY_CRC, crc);
            requestBody.optJSONArray(kind).put(c);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addGroup(int cid, String sid, String title) {
        try {
            JSONObject g = newEntry(cid, sid);
            g.put(KEY_NAME, title);
            requestBody.optJSONArray(kind).put(g);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * length is the byte size of the contact's full photo.
     */
    public void addPortrait(String sid, int length) {
        try {
            JSONObject p = new JSONObject();
            p.put(KEY_SID, sid);
            p.put(KEY_PORTRAIT_LENGTH, length);
            requestBody.optJSONArray(kind).put(p);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private JSONObject newEntry(int cid, String sid) throws JSONException {
        JSONObject entry = new JSONObject();
        entry.put(KEY_CID, cid);
        if (!TextUtils.isEmpty(sid)) {
            entry.put(KEY_SID, sid);
        }
        return entry;
    }

    @Override
    public String toString() {
        return this.requestBody.toString();
    }

    @Override
    public byte[] toBytes() {
        try {
            return toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
