package com.lenovo.leos.cloud.sync.row.contact.manager.vo.field;

import com.lenovo.leos.cloud.sync.row.contact.dao.po.Data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A field whose value is a JSON object with one key per data column, e.g. the parts of a name or
 * an address. getKeys()[n] is the key stored in column data{n}; a null entry is a column the
 * value does not hold (such as the type in data2). Empty parts are left out of the value.
 */
abstract class StructuredField extends Field {

    protected abstract String[] getKeys();

    @Override
    protected void fetchValueFromData(Data data) {
        JSONObject json = new JSONObject();
        String[] keys = getKeys();
        try {
            for (int n = 1; n < keys.length; n++) {
                if (keys[n] != null) {
                    putIfNotEmpty(json, keys[n], getColumn(data, n));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.value = json;
    }

    @Override
    protected void valueToData(Data data) {
        JSONObject json = getJsonValue();
        if (json == null) {
            return;
        }
        String[] keys = getKeys();
        for (int n = 1; n < keys.length; n++) {
            if (keys[n] != null) {
                setColumn(data, n, json.has(keys[n]) ? json.optString(keys[n]) : null);
            }
        }
    }

    /**
     * The value as a JSON object; JSON text is parsed. Null when there is no value or it is not
     * JSON.
     */
    protected JSONObject getJsonValue() {
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        try {
            return value == null ? null : new JSONObject(value.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    static String getColumn(Data d, int n) {
        switch (n) {
            case 1: return d.data1;
            case 2: return d.data2;
            case 3: return d.data3;
            case 4: return d.data4;
            case 5: return d.data5;
            case 6: return d.data6;
            case 7: return d.data7;
            case 8: return d.data8;
            case 9: return d.data9;
            case 10: return d.data10;
            default: throw new IllegalArgumentException("data" + n);
        }
    }

    static void setColumn(Data d, int n, String v) {
        switch (n) {
            case 1: d.data1 = v; break;
            case 2: d.data2 = v; break;
            case 3: d.data3 = v; break;
            case 4: d.data4 = v; break;
            case 5: d.data5 = v; break;
            case 6: d.data6 = v; break;
            case 7: d.data7 = v; break;
            case 8: d.data8 = v; break;
            case 9: d.data9 = v; break;
            case 10: d.data10 = v; break;
            default: throw new IllegalArgumentException("data" + n);
        }
    }
}
