/*
 * Shared base for the ICC contact readers. query opens a content URI, turns each cursor row into
 * an IccContact with cursorToIccContact and always closes the cursor. Subclasses supply the URIs
 * and decide how results from several URIs are merged.
 */
package com.lenovo.leos.cloud.sync.row.contact.icc.dao.impl;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.contact.icc.entity.IccContact;

import java.util.ArrayList;
import java.util.List;

public abstract class IccContactDaoAdapter {

    protected Context mContext = null;

    public IccContactDaoAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * Never returns null. A null cursor gives an empty list, and an exception partway through
     * keeps the contacts read so far.
     */
    protected List<IccContact> query(String uriStr, String[] projection) {

        Uri uri = Uri.parse(uriStr);
        Cursor iccContactCursor = null;
        List<IccContact> contacts = new ArrayList<IccContact>();

        try {
            // Called without projection, selection or sort, so the cursor carries whatever columns
            // the provider returns; cursorToIccContact copes with any subset.
            iccContactCursor = mContext.getContentResolver().query(uri, null, null, null, null);
            if (iccContactCursor == null) {
                return contacts;
            }
            while (iccContactCursor.moveToNext()) {
                IccContact iccContact = cursorToIccContact(iccContactCursor);

                //加入到集合中....
                contacts.add(iccContact);

                //记录log...
                Log.d("31", ">>>>>>phone number, " + iccContact.toString());
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            // Appending an empty string turns a null message into the text "null" instead of
            // passing null to the log.
            Log.d("IccContactDaoAdapter", e.getMessage() + "");
        } catch (Exception e) {
            ReaperUtil.traceThrowableLog(e);
        } finally {
            if (iccContactCursor != null) {
                iccContactCursor.close();
            }
        }

        return contacts;
    }

    /**
     * getColumnIndex returns -1 for a missing column, so each field is set only when its column
     * exists. An exception leaves the contact partly filled and it is still returned.
     */
    protected IccContact cursorToIccContact(Cursor iccContactCursor) {
        IccContact iccContact = new IccContact();

        try {

            //名字 name
            int nameColumn = iccContactCursor.getColumnIndex("name");
            if (nameColumn >= 0) {
                iccContact.setName(iccContactCursor.getString(nameColumn));
            }

            //自身号码
            int phoneNumberColumn = iccContactCursor.getColumnIndex("number");
            if (phoneNumberColumn >= 0) {
                iccContact.setNumber(iccContactCursor.getString(phoneNumberColumn));
            }

            //邮箱地址
            int emailAddressColumn = iccContactCursor.getColumnIndex("emails");
            if (emailAddressColumn >= 0) {
                iccContact.setEmails(iccContactCursor.getString(emailAddressColumn));
            }

            //附加的号码
            int anrs = iccContactCursor.getColumnIndex("additionalNumber");
            // number2 is set by priority. additionalNumber is read first, anrs overrides it, and
            // anr is tried only when anrs is absent. A row with additionalNumber and anr but no
            // anrs ends with the anr value.
            if (anrs >= 0) {
                iccContact.setNumber2(iccContactCursor.getString(anrs));
            }

            int anrs2 = iccContactCursor.getColumnIndex("anrs");
            if (anrs2 >= 0) {
                iccContact.setNumber2(iccContactCursor.getString(anrs2));
            } else {
                int anr = iccContactCursor.getColumnIndex("anr");
                if (anr >= 0) {
                    iccContact.setNumber2(iccContactCursor.getString(anr));
                }
            }

            //编码（索引）
            int indexColumn = iccContactCursor.getColumnIndex("index");
            if (indexColumn >= 0) {
                iccContact.setIndex(iccContactCursor.getInt(indexColumn));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return iccContact;
    }
}
