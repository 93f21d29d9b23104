package com.lenovo.leos.cloud.sync.row.contact.manager.vo.field;

import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.row.contact.dao.po.Data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The name as a JSON object (givenName, familyName, prefix, middleName, suffix and the phonetic
 * parts). data1, the display name, is not written: the contacts provider builds it from the parts.
 * Names carry no label, so the flag is always NA_FLAG.
 */
public class StructuredName extends StructuredField {

    private static final String[] KEYS = {null, null, "givenName", "familyName", "prefix",
            "middleName", "suffix", "phoneticGivenName", "phoneticMiddleName", "phoneticFamilyName"};

    public StructuredName() {
        mimetype = MIMETYPE_NAME;
    }

    @Override
    protected String[] getKeys() {
        return KEYS;
    }

    /**
     * A row holding only a display name keeps it as givenName, so the name is not lost.
     */
    @Override
    protected void fetchValueFromData(Data data) {
        super.fetchValueFromData(data);
        JSONObject json = (JSONObject) value;
        if (json.length() == 0 && !TextUtils.isEmpty(data.data1)) {
            try {
                json.put("givenName", data.data1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void fetchFlagFromData(Data data) {
        flag = NA_FLAG;
    }

    @Override
    protected void flagToData(Data data) {
    }
}
