/*
 * Parses a checksum reply and exposes its result code, error text and three month-grouped arrays
 * under "s_add", "c_add" and "diff". Callers either take each array directly or walk it with a
 * Visitor, which gets every usable month with its phone list and a progress fraction.
 */
package com.lenovo.leos.cloud.sync.row.sms.protocol.v2;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChecksumResponse implements SmsProtocol {

    /**
     * Set only by the constructor, which throws on unparsable text, so it is non-null in a built
     * instance.
     */
    JSONObject root = null;

    public ChecksumResponse(String body) throws JSONException {
        root = new JSONObject(body);
    }

    /**
     * Returns -1 when the key is missing, so a reply with no result can be told apart from a sent
     * value.
     */
    public int getResult() {
        if (root != null && root.has(KEY_RESULT)) {
            return root.optInt(KEY_RESULT);
        }
        return -1;
    }

    public String getError() {
        if (root == null)
            return null;
        return root.optString(KEY_ERROR);
    }

    @Override
    public byte[] toBytes() {
        return null;
    }

    /**
     * A missing key and an empty array both count as absent; the other two has methods follow the
     * same rule.
     */
    public boolean hasSAdd() {
        JSONArray sAddArray = root.optJSONArray(KEY_S_ADD);
        return sAddArray != null && sAddArray.length() > 0;
    }

    public boolean hasCAdd() {
        JSONArray cAddArray = root.optJSONArray(KEY_C_ADD);
        return cAddArray != null && cAddArray.length() > 0;
    }

    public boolean hasDiff() {
        JSONArray diffArray = root.optJSONArray(KEY_DIFF);
        return diffArray != null && diffArray.length() > 0;
    }

    /**
     * Called once per month entry that has a non-empty month and a non-empty phone array.
     */
    public interface Visitor {
        public void onVisit(float precent, String month, String... phones);
    }

    public void traverseContactSAdd(Visitor visitor) {
        traverse(root.optJSONArray(KEY_S_ADD), visitor);
    }

    public void traverseContactDiff(Visitor visitor) {
        traverse(root.optJSONArray(KEY_DIFF), visitor);
    }

    public void traverseContactCAdd(Visitor visitor) {
        traverse(root.optJSONArray(KEY_C_ADD), visitor);
    }

    public JSONArray getSAdd() {
        return root.optJSONArray(KEY_S_ADD);
    }

    public JSONArray getCAdd() {
        return root.optJSONArray(KEY_C_ADD);
    }

    public JSONArray getDiff() {
        return root.optJSONArray(KEY_DIFF);
    }

    /**
     * Entries that are not objects, lack a month or have no phones are skipped but still count
     * toward the fraction. The fraction is the item's position over the array length: with 4
     * entries the first reports 0.25 and the last 1.0, even if entries in between were skipped.
     */
    private void traverse(JSONArray array, Visitor visitor) {
        if (array != null) {
            int len = array.length();
            for (int i = 0; i < len; i++) {
                JSONObject itm = array.optJSONObject(i);
                if (itm != null) {
                    String month = itm.optString(KEY_MONTH);
                    JSONArray arr = itm.optJSONArray(KEY_PHONE);
                    if (!TextUtils.isEmpty(month) && arr != null
                            && arr.length() != 0) {
                        String[] phones = new String[arr.length()];
                        for (int c = 0; c < phones.length; c++) {
                            phones[c] = arr.optString(c);
                        }
                        visitor.onVisit((1.0f * (i + 1)) / len, month, phones);
                    }
                }
            }
        }
    }

}
