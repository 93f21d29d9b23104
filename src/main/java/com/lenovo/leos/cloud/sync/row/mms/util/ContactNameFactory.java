/*
 * Resolves display names for a set of phone numbers by querying the contacts data provider,
 * caching each match in a map keyed by the formatted number. Callers first pass the numbers to
 * setContactByPhoneNumSet, which builds quoted lists and runs the phone-row query; each matching
 * row then triggers a second query for the raw contact's name row, which fills the map.
 * getContactNameByAddress later reads only from that map, so it returns null until a lookup has
 * run for the address.
 */
package com.lenovo.leos.cloud.sync.row.mms.util;

import android.content.Context;
import android.database.Cursor;

import com.lenovo.leos.cloud.sync.row.contact.dao.impl.RawConatactDaoImpl;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.sync.row.sms.util.SmsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lazy singleton: the Context passed on the first getInstance call is kept for every later call
 * and query.
 */
public final class ContactNameFactory {
	private Context context;
	private static ContactNameFactory factory;

	private ContactNameFactory(Context context) {
		this.context = context;
		allContactname = new HashMap<String, String>();
	}

	/**
	 * Formatted phone number to display name; rebuilt from scratch on every
	 * setContactByPhoneNumSet call.
	 */
	private Map<String, String> allContactname;

	/**
	 * Each number goes into two comma-separated quoted lists, plain and prefixed with +86; for
	 * {"123"} they become '123' and '+86123' once the trailing comma is deleted. An empty set
	 * skips the query and leaves the map empty.
	 */
	public void setContactByPhoneNumSet(Set<String> phoneNumSet) {
		allContactname.clear();
		StringBuilder phoneNos = new StringBuilder();
		StringBuilder otherPhoneNos = new StringBuilder();
		for (String phoneAddress : phoneNumSet) {
			phoneNos.append("'");
			phoneNos.append(phoneAddress);
			phoneNos.append("'");
			phoneNos.append(",");
			otherPhoneNos.append("'");
			otherPhoneNos.append("+86");
			otherPhoneNos.append(phoneAddress);
			otherPhoneNos.append("'");
			otherPhoneNos.append(",");
		}
		if (phoneNos.length() != 0) {
			int phoneNosSize = phoneNos.length();
			phoneNos.delete(phoneNosSize - 1, phoneNosSize);
			int otherPhoneNosSize = otherPhoneNos.length();
			otherPhoneNos.delete(otherPhoneNosSize - 1, otherPhoneNosSize);
			getRawContactListByPhoneNos(new StringBuffer(phoneNos), new StringBuffer(otherPhoneNos));
		}
	}

	public String getContactNameByAddress(String address) {
		// The address goes through the same SmsUtil.formatPhone call used when the map was filled,
		// so both sides are keyed alike.
		return allContactname.get(SmsUtil.formatPhone(address));
	}

	public static ContactNameFactory getInstance(Context context) {
		if (factory == null) {
			factory = new ContactNameFactory(context);
		}
		return factory;
	}

	public List<RawContact> getRawContactListByPhoneNos(StringBuffer phoneNos,
			StringBuffer otherPhoneNos) {
		// Concatenation runs left to right, so the data1 clause gets the list as passed; reverse()
		// then flips the whole buffer in place, e.g. '123','45' becomes '54','321', and the
		// caller's buffer stays reversed.
		final Cursor c = context.getContentResolver().query(RawConatactDaoImpl.CONTENT_URI_RAWCONTACT_DATA, RawConatactDaoImpl.CONTACT_DATA_FIELDS,
                "mimetype = ? and (data1 in ( "+ phoneNos+ ")  or data4 in ( "+ otherPhoneNos+ ")  or data4 in ( "+phoneNos.reverse()+ ") )", 
                new String[] {"vnd.android.cursor.item/phone_v2"}, null);
		List<RawContact> rawContacts = new ArrayList<RawContact>();
		if (c != null) {
			while (c.moveToNext()) {
				// Positions 2 and 3 depend on the column order of CONTACT_DATA_FIELDS.
				final int raw_contact_id = c.getInt(2);
				String data1 = c.getString(3);
				RawContact rawContact = getExtendRawContactInfo(raw_contact_id,data1);
				if (rawContact != null) {
					rawContacts.add(rawContact);
				}
			}
			c.close();
		}
		return rawContacts;
	}

	/**
	 * Takes only the first name row of the raw contact; returns null and caches nothing if there
	 * is none.
	 */
	private RawContact getExtendRawContactInfo(int raw_contact_id,String phoneNo) {
		final Cursor c = context.getContentResolver().query(RawConatactDaoImpl.CONTENT_URI_RAWCONTACT_DATA, RawConatactDaoImpl.CONTACT_DATA_FIELDS, 
				"raw_contact_id = ? and mimetype = ? ", new String[]{String.valueOf(raw_contact_id), "vnd.android.cursor.item/name"}, null);
		RawContact rawContact = null;
		if (c != null) {
			if (c.moveToFirst()) {
				String data1 = c.getString(3);
				allContactname.put(SmsUtil.formatPhone(phoneNo),data1);
				rawContact = new RawContact();
				rawContact._id = raw_contact_id;
				rawContact.phoneNo = phoneNo;
				rawContact.displayName = data1;
			}
			c.close();
		}
		return rawContact;
	}
}
