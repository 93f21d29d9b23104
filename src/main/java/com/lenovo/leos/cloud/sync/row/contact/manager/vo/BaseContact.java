/*
 * Holds a contact's row id, display name and phone numbers, and decides whether two contacts look
 * like the same person. like() returns true only when the display names match ignoring case and at
 * least one non-empty number of the other contact is also in this contact's list.
 */
package com.lenovo.leos.cloud.sync.row.contact.manager.vo;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class BaseContact {
    public int _id;
    public String display_name;
    public List<String> phoneList = new ArrayList<String>();

    public boolean like(Object o) {
        // An argument that is not a BaseContact fails the cast, lands in the catch and gives
        // false.
        try {
            if (o == null) {
                return false;
            }
            BaseContact other = (BaseContact) o;
            if (!TextUtils.isEmpty(this.display_name) && this.display_name.equalsIgnoreCase(other.display_name)) {
                if ((this.phoneList != null) && (other.phoneList != null)) {
                    for (String mP : other.phoneList) {
                        if (!TextUtils.isEmpty(mP) && this.phoneList.contains(mP)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }
}
