/*
 * Reads ICC contacts from two URIs and merges them. A contact from the second URI is added only if
 * no equal contact came from the first.
 */
package com.lenovo.leos.cloud.sync.row.contact.icc.dao.impl;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.contact.icc.dao.IccContactDao;
import com.lenovo.leos.cloud.sync.row.contact.icc.entity.IccContact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class QualcommIccContactDaoImpl extends IccContactDaoAdapter implements IccContactDao {

    private static final String ICC_URI_SIM1 = "content://iccmsim/adn";
    private static final String ICC_URI_SIM2 = "content://iccmsim/adn_sub2";

    private String[] projection = new String[]{"name",
            "number",
            "emails",
            "arns"};

    public QualcommIccContactDaoImpl(Context context) {
        super(context);
    }

    @Override
    public List<IccContact> queryAll() {
        List<IccContact> tmp = new ArrayList<IccContact>();

        // The adn results come first, followed by those from adn_sub2 that are not duplicates.
        add(tmp, query(ICC_URI_SIM1, projection));
        add(tmp, query(ICC_URI_SIM2, projection));

        return tmp;
    }

    /**
     * Duplicate detection goes through IccContact.equals via contains, and the first occurrence
     * wins.
     */
    private void add(Collection<IccContact> target, Collection<IccContact> source) {
        for (IccContact one : source) {

            if (!target.contains(one)) {
                target.add(one);
            }
        }
    }
}
