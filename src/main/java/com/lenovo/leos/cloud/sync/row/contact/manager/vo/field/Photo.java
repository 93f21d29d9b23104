package com.lenovo.leos.cloud.sync.row.contact.manager.vo.field;

import android.util.Base64;

import com.lenovo.leos.cloud.sync.row.contact.dao.po.Data;

/**
 * A photo: the value is the Base64 text of the image bytes held in data15, the form the SD-card
 * export and the server use. Photos carry no label, so the flag is always NA_FLAG.
 */
public class Photo extends Field {

    public Photo() {
        mimetype = MIMETYPE_PHOTO;
    }

    @Override
    protected void fetchValueFromData(Data data) {
        this.value = data.data15 == null ? null : Base64.encodeToString(data.data15, Base64.DEFAULT);
    }

    @Override
    protected void valueToData(Data data) {
        data.data15 = this.value == null ? null : Base64.decode(this.value.toString(), Base64.DEFAULT);
    }

    @Override
    protected void fetchFlagFromData(Data data) {
        flag = NA_FLAG;
    }

    @Override
    protected void flagToData(Data data) {
    }
}
