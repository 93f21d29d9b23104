/*
 * Reads ICC contacts from four URIs in a fixed order and merges them into one list. The first copy
 * of a contact is kept, and later contacts equal to one already in the list are skipped.
 */
package com.lenovo.leos.cloud.sync.row.contact.icc.dao.impl;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.contact.icc.dao.IccContactDao;
import com.lenovo.leos.cloud.sync.row.contact.icc.entity.IccContact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MtkIccContactDaoImpl extends IccContactDaoAdapter implements IccContactDao {

    private static final String ICC_URI_SIM1 = "content://icc/adn1";
    private static final String ICC_URI_SIM2 = "content://icc/pbr1";
    private static final String ICC_URI_USIM1 = "content://icc/adn2";
    private static final String ICC_URI_USIM2 = "content://icc/pbr2";

    private String[] projection = new String[]{"name",
            "number",
            "emails",
            "additionalNumber",
            "index"};


    public MtkIccContactDaoImpl(Context context) {
        super(context);
    }

    @Override
    public List<IccContact> queryAll() {

        // Query order sets list order: adn1, pbr1, adn2, then pbr2.
        List<IccContact> tmp = new ArrayList<IccContact>();

        add(tmp, query(ICC_URI_SIM1, projection));
        add(tmp, query(ICC_URI_SIM2, projection));
        add(tmp, query(ICC_URI_USIM1, projection));
        add(tmp, query(ICC_URI_USIM2, projection));

        return tmp;
    }

    /**
     * contains relies on IccContact.equals, so what counts as a duplicate depends on that method.
     * Each check scans the list, so the merge is quadratic in the contact count.
     */
    private void add(Collection<IccContact> target, Collection<IccContact> source) {
        for (IccContact one : source) {

            if (!target.contains(one)) {
                target.add(one);
            }
        }
    }

}
