/*
 * Group membership field with no label: reading a data row sets the flag to NA_FLAG, and toData
 * writes no type or label columns.
 */
package com.lenovo.leos.cloud.sync.row.contact.manager.vo.field;

import com.lenovo.leos.cloud.sync.row.contact.dao.po.Data;

public class GroupMembership extends Field {

    public GroupMembership() {
        mimetype = MIMETYPE_GROUP;
    }

    @Override
    protected void fetchFlagFromData(Data data) {
        flag = NA_FLAG;
    }

    @Override
    protected void flagToData(Data data) {
    }

}
