/*
 * Carries one contact for sync: its raw contact id, its source id, its typed data fields, its
 * group memberships, the starred value and an op string whose values are set elsewhere.
 */
package com.lenovo.leos.cloud.sync.row.contact.manager.vo;

import com.lenovo.leos.cloud.sync.row.contact.dao.po.Group;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.field.Field;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Contact implements Serializable {
    private static final long serialVersionUID = -7277670421067527113L;

    public int _id;

    public String sourceid;

    public List<Field> fields = new ArrayList<Field>();
    public List<Group> groups = new ArrayList<Group>();       // 群组列表

    public int starred;

    public String op;

}
