/*
 * Identity field with no label that writes nothing to the data columns. toData yields only _id
 * plus the note mimetype, because IDENTITY has no Android mapping.
 */
package com.lenovo.leos.cloud.sync.row.contact.manager.vo.field;

import com.lenovo.leos.cloud.sync.row.contact.dao.po.Data;

public class Identity extends Field {

    public Identity() {
        mimetype = MIMETYPE_IDENTITY;
    }

    @Override
    protected void fetchFlagFromData(Data data) {
        flag = NA_FLAG;
    }

    @Override
    protected void valueToData(Data data) {
    }

    @Override
    protected void flagToData(Data data) {
    }

}
