/*
 * Declares the raw-contact access layer. It offers visitor-based walks over raw contacts, their
 * data rows or both, filtered by optional where clauses and selection arguments. It also maps
 * between local contact ids and sids, and looks up contacts by phone number. Builder methods
 * produce ContentProviderOperation objects for batch use. Other helpers wrap a where clause with
 * account-type conditions.
 */
package com.lenovo.leos.cloud.sync.row.contact.dao;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.lenovo.leos.cloud.sync.row.contact.dao.po.Data;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.Contact;

import java.util.ArrayList;
import java.util.List;

public interface RawContactDao {
	/**
	 * Interface fields are implicitly public, static and final, so this is a shared constant for
	 * every implementation.
	 */
	public String SIM_LOWER = "sim";

	public void traverseContactData(DataVisitor visitor,String where);

	public void traverseAllContactData(DataVisitor visitor,String where);

	public void traverseAllContact(ContactVisitor visitor);

	public void traverseContact(ContactVisitor visitor,String where,String[] selectionArgs);

	public void traverseAllVisibleContact(ContactVisitor visitor,String sort);

	public void traverseRawContacts(RawContactVisitor visitor,String where,String[] selectionArgs);

	public void fastTraverseVisibleContact(ContactVisitor visitor,String sort);

	public void fastTraverseVisibleContact(ContactVisitor visitor);

	public void traverseAllInvisibleContact(ContactVisitor visitor);

	public void traverseContact(ContactVisitor visitor,String where);
	public void traverseContactData(DataVisitor visitor,String where,String[] selectionArgs,String sortOrder);

	public String queryContactSId(int cId);

	public abstract int queryContactCId(String sid);
	public abstract List<Integer> queryAllContactCIds(String sid);

	public Data queryContactData(int cId);

	public void deleteContactGSid(int cId);

	public void updateContactGSid(RawContact contact);
	public abstract RawContact getRawContactByPhoneNo(String phoneNo);

	public abstract List<RawContact> getRawContactListByPhoneNos(String phoneNos);

	/**
	 * Callback for whole-contact walks: gets a raw contact with its data rows, its position i and
	 * the total, and returns a boolean to the walker.
	 */
	public interface ContactVisitor {
		public boolean onVisit(RawContact contact,List<Data> datas,int i,int total);
	}
	
	public interface DataVisitor {
		public boolean onVisit(Data data,int i,int total);
	}

	public interface RawContactVisitor {
		public boolean onVisit(RawContact contact,int i,int total);
	}

	//Batch Operation builders
	public void buildDeleteAllFieldsOpertions(ArrayList<ContentProviderOperation> ops, Contact contact);
	/**
	 * These builders add to the caller's ops list instead of returning one operation, so several
	 * rows for one contact can be queued into a single batch list.
	 */
	public void buildDeleteTextFieldsOpertions(ArrayList<ContentProviderOperation> ops, Contact contact);
	public void buildCreateFieldsOpertions(ArrayList<ContentProviderOperation> ops, Contact contact);
	public void buildCreateContactOpertions(ArrayList<ContentProviderOperation> ops, Contact contact);

	/**
	 * Appends to ops like the builders above, whereas the two methods below return a single
	 * operation for the caller to place.
	 */
	public void newCreateDataOperation(ArrayList<ContentProviderOperation> ops, Data data, int ref);
	public ContentProviderOperation newCreateFieldDataOperation(Data data);
	public ContentProviderOperation newDeleteFieldDataOpertion(int dataId);

	public void commitPrivateData();

	/**
	 * Both take a where clause and return a new one. PhoneRawContactDaoImpl overrides
	 * wrapAccountTypeWhere to AND in its phone-only filter. GroupDaoImpl passes every group filter
	 * through the WithoutSim variant, including a null where for a full walk.
	 */
	public abstract String wrapAccountTypeWhereWithoutSim(Context context, String where);
	public abstract String wrapAccountTypeWhere(Context context, String where);

	public ContentProviderOperation newUpdateOpertion(RawContact contact);

	public ContentProviderOperation newLogicalDeleteOpertion(int _id);

	public ContentProviderOperation newDeleteOpertion(int _id);

	public ContentProviderOperation newUpdateOpertion(RawContact contact, String... attributes);

	public int queryRawContactNumber();

	public int updateContactDirty(int cid);

	public RawContact queryRawContact(int cid);


}
