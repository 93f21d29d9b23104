/*
 * Keeps an in-memory lookup from formatted phone number to a contact's display name and sort key,
 * read from the contacts provider. loadAllPhoneNo2DisplayNameMap reads phone and name data rows
 * grouped by raw contact id, then fills each contact's sort key from the raw contacts table. It
 * then builds a fresh map and swaps it in with one assignment. Lookups pass the number through
 * SmsUtil.formatPhone first so they match the stored keys. sortSmsConversation uses these lookups
 * to label conversations and put named ones ahead of unknown numbers.
 */
package com.lenovo.leos.cloud.sync.row.smsv2.util;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.contact.dao.impl.RawConatactDaoImpl;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.Data;
import com.lenovo.leos.cloud.sync.row.sms.dao.po.SmsConversation;
import com.lenovo.leos.cloud.sync.row.sms.util.SmsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ContactNameCache {

	/**
	 * volatile lets the double-checked locking in getInstance publish a fully built instance to
	 * other threads.
	 */
	private static volatile ContactNameCache self = null;
	/**
	 * Empty until a load runs, so every lookup returns null before that. A load replaces the whole
	 * map rather than editing it.
	 */
	private Map<String, ContactNamePinyin> contactPhone2Name = new Hashtable<String, ContactNamePinyin>();
	private Context context;
	private ContactNameCache(Context context) {
		this.context = context;
	}

	/**
	 * The context is kept only by the call that creates the instance; later calls ignore their
	 * argument until clear() drops it.
	 */
	public static ContactNameCache getInstance(Context context) {
		if (self == null) { // 单例模式
			synchronized (ContactNameCache.class) {
				if (self == null) {
					self = new ContactNameCache(context);
				}
			}
		}
		return self;
	}

	public void loadAllData() {
		loadAllPhoneNo2DisplayNameMap();
	}

	public void loadAllPhoneNo2DisplayNameMap() {
		// Keyed by raw contact id, so a contact with several numbers keeps only the last phone row
		// read. All of a contact's numbers are collected separately in rawContactPhones.
		Map<Integer, SmsConversation> phone2NameMap = new HashMap<Integer, SmsConversation>();
		// Every formatted number of each raw contact, in row order.
		Map<Integer, List<String>> rawContactPhones = new HashMap<Integer, List<String>>();
		// 查询全局联系人DATA表，取联系人手机号与名字
		String where = "mimetype = ? or mimetype = ? ";
		String[] selectArgs = new String[] { "vnd.android.cursor.item/phone_v2",
				"vnd.android.cursor.item/name", };
		Cursor c = null;
		try {
			c = context.getContentResolver().query(
							RawConatactDaoImpl.CONTENT_URI_RAWCONTACT_DATA,
							RawConatactDaoImpl.CONTACT_DATA_FIELDS, where,
							selectArgs, null);
			while (c.moveToNext()) {
				Data data = cursorToContactData(c);
				if (data != null) {
					findNameAndPhone(phone2NameMap, data);
					// Phone rows are also collected here so that no number is lost when
					// findNameAndPhone overwrites the address.
					if ("vnd.android.cursor.item/phone_v2".equals(data.mimetype)) {
						List<String> phones = rawContactPhones.get(data.raw_contact_id);
						if (phones == null) {
							phones = new ArrayList<String>();
							rawContactPhones.put(data.raw_contact_id, phones);
						}
						phones.add(SmsUtil.formatPhone(data.data1));
					}
				}
			}

		} finally {
			if (c != null) {
				c.close();
			}

		}

		// Sort keys must be set on the SmsConversation objects before they are copied into the
		// result map.
		findContactPinyin(phone2NameMap);
		Map<String, ContactNamePinyin> newMap = loadNameAndPhoneForMap(phone2NameMap);
		// Adds every number of each contact. For example, raw contact 5 with numbers A then B
		// leaves only B as its address, so the map above holds B alone, and this loop adds both A
		// and B with the same name.
		for (Map.Entry<Integer, List<String>> entry : rawContactPhones.entrySet()) {
			// Not null: each raw id here also got an entry from findNameAndPhone for the same
			// phone row.
			SmsConversation sms = phone2NameMap.get(entry.getKey());
			for (String phone : entry.getValue()) {
				newMap.put(phone, new ContactNamePinyin(sms.getName(), sms.getPinyin()));
			}
		}
		// One reference assignment, so concurrent readers see either the old map or the complete
		// new one.
		contactPhone2Name = newMap;
	}

	/**
	 * One entry per raw contact, keyed by its last-read phone number. A contact with only a name
	 * row is stored under a null key.
	 */
	private Map<String, ContactNamePinyin> loadNameAndPhoneForMap(
			Map<Integer, SmsConversation> phone2NameMap) {
		Map<String, ContactNamePinyin> phoneAndName = null;
		if (phone2NameMap == null) {
			phoneAndName = null;
		} else {
			phoneAndName = new HashMap<String, ContactNamePinyin>();
			for (SmsConversation sms : phone2NameMap.values()) {
				String name = sms.getName();
				String phone = sms.getAddress();
				String pinyin = sms.getPinyin();
				ContactNamePinyin namePinyin = new ContactNamePinyin(name,
						pinyin);
				phoneAndName.put(phone, namePinyin);
			}
		}
		return phoneAndName;

	}

	private void findContactPinyin(Map<Integer, SmsConversation> phone2NameMap) {
		// 组装WHERE，获取所有RAWCONTACT的ID
		String where = getWhereByRowContactIds(phone2NameMap.keySet());
		loadAllContactPinyi(where, phone2NameMap);
	}

	/**
	 * 组装WHERE，获取所有RAWCONTACT的ID
	 * 
	 * @param keySet
	 */
	private String getWhereByRowContactIds(Set<Integer> keySet) {

		// Example: ids {3, 7} give "_id in ( 3,7 ) ".
		StringBuilder sb = new StringBuilder();
		sb.append("_id").append(" in ( ");
		int i = 0;
		for (Integer rawContactId : keySet) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append(rawContactId);
			i++;
		}
		sb.append(" ) ");
		return sb.toString();
	}

	public void loadAllContactPinyi(String allRowIdWhere,
			Map<Integer, SmsConversation> phone2NameMap) {
		Cursor cursor = null;
		String where = allRowIdWhere;
		// Column order matters: index 0 is read as the raw contact id and index 1 as the sort key.
		String[] contactFields = { "_id", "sort_key", };
		where += " and deleted = 0 ";

		try {
			cursor = context.getContentResolver().query(
					RawConatactDaoImpl.CONTENT_URI_RAWCONTACT, contactFields,
					where, null, null);

			while (cursor.moveToNext()) {
				int rawContactId = cursor.getInt(0);
				SmsConversation conversation = phone2NameMap.get(rawContactId);
				// Rows for ids not in the map are skipped.
				if (conversation != null) {
					String sortKey = cursor.getString(1);
					// The raw contact's sort_key is stored as the pinyin used for ordering.
					conversation.pinyin = sortKey;
				}
			}

		} catch (Exception e) {
			// On any failure the error is only logged, and contacts not yet reached keep a null
			// pinyin.
			Log.w("ContactNameCache", "查询联系人的拼音时错误！ ", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	private void findNameAndPhone(
			Map<Integer, SmsConversation> phone2NameMap, Data data) {
		// One SmsConversation per raw contact gathers both its name and its number, whichever row
		// arrives first.
		int rawContactId = data.raw_contact_id;
		if (data.mimetype.equals("vnd.android.cursor.item/phone_v2")) {
			String phone = SmsUtil.formatPhone(data.data1);
			SmsConversation tempSms = phone2NameMap.get(rawContactId);
			if (tempSms == null) {
				tempSms = new SmsConversation();
			}
			// A later phone row for the same contact replaces the earlier address.
			tempSms.setAddress(phone);
			phone2NameMap.put(rawContactId, tempSms);
		}
		if (data.mimetype.equals("vnd.android.cursor.item/name")) {
			String name = data.data1;
			SmsConversation tempSms = phone2NameMap.get(rawContactId);
			if (tempSms == null) {
				tempSms = new SmsConversation();
			}
			tempSms.setName(name);
			phone2NameMap.put(rawContactId, tempSms);
		}
	}

	/**
	 * 通过Cursor获取ContactData对象
	 */
	public Data cursorToContactData(Cursor dataCursor) {
		// Columns are read by position 0 to 3, so this depends on the order of
		// CONTACT_DATA_FIELDS. A failed read returns a partly filled Data.
		Data data = new Data();
		try {
			data._id = dataCursor.getInt(0);
			data.mimetype = dataCursor.getString(1);
			data.raw_contact_id = dataCursor.getInt(2);
			data.data1 = dataCursor.getString(3);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return data;
	}

	/**
	 * Returns null for numbers not in the last load.
	 */
	public ContactNamePinyin getNameByPhone(String phone) {
		String formatPhone = SmsUtil.formatPhone(phone);
		return contactPhone2Name.get(formatPhone);
	}

	public String getPhoneAndName(String phone) {
		String formatPhone = SmsUtil.formatPhone(phone);
		ContactNamePinyin namePinyi = contactPhone2Name.get(formatPhone);
		if (namePinyi != null) {
			String name = namePinyi.getName();
			// An empty or null name falls back to the formatted number.
			if (name != null && !name.equals("")) {
				return name;
			}
		}
		return formatPhone;
	}

	public static void clear() {
		// The next getInstance builds a new instance with an empty map, so a load is needed again.
		self = null;
	}

	public List<SmsConversation> sortSmsConversation(List<SmsConversation> allSms) {
		List<SmsConversation> hasNameList = new ArrayList<SmsConversation>();
		List<SmsConversation> unNameList = new ArrayList<SmsConversation>();
		
		for (SmsConversation smsConver : allSms) {
			// Formatted here for the fallback name; getNameByPhone formats it again before the
			// lookup.
			String formatPhone = SmsUtil.formatPhone(smsConver.address);
			ContactNamePinyin namePinyi = getNameByPhone(formatPhone);
			if (namePinyi != null) {
				String name = namePinyi.getName();
				String pinyin = namePinyi.getPinyin();
				if (!TextUtils.isEmpty(pinyin)) {
					// Removes CJK ideographs in the range U+4E00 to U+9FA5 and keeps everything
					// else. For example, "Li 李 Ming 明" becomes "Li  Ming ".
					pinyin = pinyin.replaceAll("[\u4e00-\u9fa5]", "");
				}
				smsConver.pinyin = pinyin;
				// A known number with an empty name is treated like an unknown number.
				if (!TextUtils.isEmpty(name)) {
					smsConver.name = name;
					hasNameList.add(smsConver);
				} else {
					// Unnamed numbers use the number as both name and sort key, so they order by
					// number.
					smsConver.name = formatPhone;
					smsConver.pinyin = formatPhone;
					unNameList.add(smsConver);
				}
			} else {
				smsConver.name = formatPhone;
				smsConver.pinyin = formatPhone;
				unNameList.add(smsConver);
			}
		}
		// Relies on the natural ordering of SmsConversation. Each group is sorted on its own.
		Collections.sort(hasNameList);
		Collections.sort(unNameList);
		// Named conversations come first, then unknown numbers. A new list is returned, but the
		// passed-in objects have been modified.
		hasNameList.addAll(unNameList);
		
		return hasNameList;
	}

	/**
	 * Holds a display name paired with its sort key as one map value.
	 */
	public static  class ContactNamePinyin {

        public ContactNamePinyin(){
        }

        public ContactNamePinyin(String name, String pinyin) {
            this.name = name;
            this.pinyin = pinyin;
        }

		private String name;
		private String pinyin;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getPinyin() {
			return pinyin;
		}

		public void setPinyin(String pinyin) {
			this.pinyin = pinyin;
		}
	}
}
