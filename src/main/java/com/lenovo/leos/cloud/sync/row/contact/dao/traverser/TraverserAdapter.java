/*
 * Shared base for the traversers: it stores the context and user, turns the current cursor row
 * into Data and closes cursors. Subclasses implement traverseData and call cursorToContactData
 * once per row.
 */
package com.lenovo.leos.cloud.sync.row.contact.dao.traverser;

import android.content.Context;
import android.database.Cursor;

import com.lenovo.leos.cloud.sync.row.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.Data;

public  abstract class TraverserAdapter implements Traverser {
	protected Context context;
	protected String currentUser;

	public TraverserAdapter(Context context, String currentUser) {
		this.context = context;
		this.currentUser = currentUser;
	}

	/**
	 * Columns are read by position, so the query must place _id, mimetype and raw_contact_id at 0
	 * to 2, data1 to data15 at 3 to 17, and the star flag at 18.
	 */
	public Data cursorToContactData(Cursor cursor) {
		Data contactData = new Data();
		try {
			contactData._id = cursor.getInt(0);
			contactData.mimetype = cursor.getString(1);
			contactData.raw_contact_id = cursor.getInt(2);
			contactData.data1 = filterSpecialChar(cursor.getString(3));
			contactData.data2 = filterSpecialChar(cursor.getString(4));
			contactData.data3 = filterSpecialChar(cursor.getString(5));
			contactData.data4 = filterSpecialChar(cursor.getString(6));
			contactData.data5 = filterSpecialChar(cursor.getString(7));
			contactData.data6 = filterSpecialChar(cursor.getString(8));
			contactData.data7 = filterSpecialChar(cursor.getString(9));
			contactData.data8 = filterSpecialChar(cursor.getString(10));
			contactData.data9 = filterSpecialChar(cursor.getString(11));
			contactData.data10 = filterSpecialChar(cursor.getString(12));
			contactData.data11 = filterSpecialChar(cursor.getString(13));
			contactData.data12 = filterSpecialChar(cursor.getString(14));
			contactData.data13 = filterSpecialChar(cursor.getString(15));
			contactData.data14 = filterSpecialChar(cursor.getString(16));
			contactData.data15 = cursor.getBlob(17);
			contactData.stared=cursor.getInt(18);
			
			// The sid comes from a separate per-user lookup by raw contact id, so one lookup runs
			// for every row read.
			contactData.sid = PrivateContactData.getContactSid(context, contactData.raw_contact_id,currentUser);
			
		} catch (Exception ex) {
			// Any failure is printed and swallowed, so the returned Data may be only partly
			// filled, e.g. lacking the columns after the one that failed.
			ex.printStackTrace();
		}
		return contactData;
	}

	private String filterSpecialChar(final String org) {
		return org;
	}
	
	/**
	 * Closes each non-null cursor and ignores errors from close, so a failing cursor does not stop
	 * the rest from closing.
	 */
	public void close(Cursor... cursors) {
        if (cursors != null) {
            for (Cursor c : cursors) {
                if (c != null) {
                    try {
                        c.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }
}
