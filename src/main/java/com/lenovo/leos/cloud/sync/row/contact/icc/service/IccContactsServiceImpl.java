package com.lenovo.leos.cloud.sync.row.contact.icc.service;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.contact.icc.dao.IccContactDao;
import com.lenovo.leos.cloud.sync.row.contact.icc.dao.impl.StandardIccContactDaoImpl;
import com.lenovo.leos.cloud.sync.row.contact.icc.entity.IccContact;

import java.util.List;

/**
 * Reads the SIM contacts synchronously through the platform's ADN provider (content://icc/adn).
 */
public class IccContactsServiceImpl {
    private IccContactDao dao;

    public IccContactsServiceImpl(Context context) {
        this.dao = new StandardIccContactDaoImpl(context);
    }

    /**
     * Never null; empty when there is no SIM or it cannot be read.
     */
    public List<IccContact> queryAllIccContacts() {
        return dao.queryAll();
    }
}
