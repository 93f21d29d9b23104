/*
 * Declares the single call an ICC contact source must provide: read every contact into a list.
 */
package com.lenovo.leos.cloud.sync.row.contact.icc.dao;

import com.lenovo.leos.cloud.sync.row.contact.icc.entity.IccContact;

import java.util.List;

public interface IccContactDao {
    List<IccContact> queryAll();

}
