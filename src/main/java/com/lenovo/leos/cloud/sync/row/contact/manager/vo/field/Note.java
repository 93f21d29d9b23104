package com.lenovo.leos.cloud.sync.row.contact.manager.vo.field;

import com.lenovo.leos.cloud.sync.row.contact.dao.po.Data;

/**
 * A note: the text as a String in data1. Notes carry no label, so the flag is always NA_FLAG.
 */
public class Note extends Field {

    public Note() {
        mimetype = MIMETYPE_NOTES;
    }

    @Override
    protected void fetchFlagFromData(Data data) {
        flag = NA_FLAG;
    }

    @Override
    protected void flagToData(Data data) {
    }
}
