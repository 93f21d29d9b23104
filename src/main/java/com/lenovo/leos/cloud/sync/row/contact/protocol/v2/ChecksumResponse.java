package com.lenovo.leos.cloud.sync.row.contact.protocol.v2;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply of checksum.action. The section "ct", "cg" or "pt" (as asked) holds the lists c_add, dup,
 * diff, s_delete and s_add; each entry is an object with "cid" and/or "sid". Visitors get a Bundle
 * with "cid" (int) and "sid" (String, only when the entry has one).
 */
public class ChecksumResponse extends CommonSyncResponse {

    public ChecksumResponse(String bodyString) throws JSONException {
        super(bodyString);
    }

    /**
     * Number of contacts the server merged, 0 when absent.
     */
    public int getCloudMergeCount() {
        return root.optInt(KEY_MERGER_COUNT);
    }

    public void traverseContact_c_add(Visitor visitor) {
        traverse(KEY_CONTACT, KEY_C_ADD, visitor);
    }

    public void traverseContact_dup(Visitor visitor) {
        traverse(KEY_CONTACT, KEY_DUP, visitor);
    }

    public void traverseContact_diff(Visitor visitor) {
        traverse(KEY_CONTACT, KEY_DIFF, visitor);
    }

    public void traverseContact_s_delete(Visitor visitor) {
        traverse(KEY_CONTACT, KEY_S_DELETE, visitor);
    }

    public void traverseContact_s_add(Visitor visitor) {
        traverse(KEY_CONTACT, KEY_S_ADD, visitor);
    }

    public int contact_c_add_size() {
        return size(KEY_CONTACT, KEY_C_ADD);
    }

    public int contact_diff_size() {
        return size(KEY_CONTACT, KEY_DIFF);
    }

    public int contact_s_delete_size() {
        return size(KEY_CONTACT, KEY_S_DELETE);
    }

    public int contact_s_add_size() {
        return size(KEY_CONTACT, KEY_S_ADD);
    }

    public void traverseGroup_c_add(Visitor visitor) {
        traverse(KEY_GROUP, KEY_C_ADD, visitor);
    }

    public void traverseGroup_dup(Visitor visitor) {
        traverse(KEY_GROUP, KEY_DUP, visitor);
    }

    public void traverseGroup_diff(Visitor visitor) {
        traverse(KEY_GROUP, KEY_DIFF, visitor);
    }

    public void traverseGroup_s_delete(Visitor visitor) {
        traverse(KEY_GROUP, KEY_S_DELETE, visitor);
    }

    public void traverseGroup_s_add(Visitor visitor) {
        traverse(KEY_GROUP, KEY_S_ADD, visitor);
    }

    public void traversePortrait_diff(Visitor visitor) {
        traverse(KEY_PORTRAIT, KEY_DIFF, visitor);
    }

    public void traversePortrait_s_delete(Visitor visitor) {
        traverse(KEY_PORTRAIT, KEY_S_DELETE, visitor);
    }

    public void traversePortrait_s_add(Visitor visitor) {
        traverse(KEY_PORTRAIT, KEY_S_ADD, visitor);
    }

    /**
     * Portraits the server listed for transfer: diff, s_delete and s_add together.
     */
    public int getPortraitNumber() {
        return size(KEY_PORTRAIT, KEY_DIFF) + size(KEY_PORTRAIT, KEY_S_DELETE) + size(KEY_PORTRAIT, KEY_S_ADD);
    }

    private JSONArray getList(String section, String list) {
        JSONObject s = root.optJSONObject(section);
        return s == null ? null : s.optJSONArray(list);
    }

    private int size(String section, String list) {
        JSONArray items = getList(section, list);
        return items == null ? 0 : items.length();
    }

    /**
     * Traversal stops when the visitor returns false.
     */
    private void traverse(String section, String list, Visitor visitor) {
        JSONArray items = getList(section, list);
        if (items == null) return;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            Bundle b = new Bundle();
            b.putInt(KEY_CID, item.optInt(KEY_CID));
            if (item.has(KEY_SID)) {
                b.putString(KEY_SID, item.optString(KEY_SID));
            }
            if (!visitor.onVisit(b)) {
                return;
            }
        }
    }
}
