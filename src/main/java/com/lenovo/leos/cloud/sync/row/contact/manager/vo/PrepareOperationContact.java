package com.lenovo.leos.cloud.sync.row.contact.manager.vo;

import java.io.Serializable;

/**
 * One row of the change preview: a contact with its display name and first phone number (or
 * email). Serializable because it travels in Bundles.
 */
public class PrepareOperationContact implements Serializable {
    private static final long serialVersionUID = 3528915623708231415L;

    public int _id;
    public String display_name;
    public String phoneNum;

    public String getDisplay_name() {
        return display_name;
    }

    public String getPhoneNum() {
        return phoneNum;
    }
}
