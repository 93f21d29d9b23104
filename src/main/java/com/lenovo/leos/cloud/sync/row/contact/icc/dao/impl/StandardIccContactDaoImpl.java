/*
 * Reads ICC contacts from one URI, with no merging or duplicate removal.
 */
package com.lenovo.leos.cloud.sync.row.contact.icc.dao.impl;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.contact.icc.dao.IccContactDao;
import com.lenovo.leos.cloud.sync.row.contact.icc.entity.IccContact;

import java.util.List;

public class StandardIccContactDaoImpl extends IccContactDaoAdapter implements IccContactDao {


    private static final String ICC_URI_SIM = "content://icc/adn";
    private String[] projection = new String[]{"name",
            "number",
            "emails",
            "anrs"};


    public StandardIccContactDaoImpl(Context context) {
        super(context);
    }

    @Override
    public List<IccContact> queryAll() {

        // Returns the adapter's list directly, which is empty rather than null when nothing can be
        // read.
        return query(ICC_URI_SIM, projection);
    }

}
