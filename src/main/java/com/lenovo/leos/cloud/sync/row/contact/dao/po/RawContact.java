/*
 * Holds one raw contact's ids, sync flags and account, plus phone and name fields. Instances come
 * either from the constructors or from build, which copies a Field's id, starred flag and sid.
 */
package com.lenovo.leos.cloud.sync.row.contact.dao.po;

import com.lenovo.leos.cloud.sync.row.contact.manager.vo.field.Field;

public class RawContact {

	public int _id;
	public int contact_id;
	public String sourceid;
	public int deleted;
	public int dirty;
	public int version;
	public int starred;
	public String sync1;
	public String sync2;
	public String sync3;
	public String sync4;
	
	public String accountType;
	public String accountName;
	
	public String phoneNo;
	public String displayName;
	
	public RawContact(){
	}
	
	/**
	 * currentUser is accepted but not stored; only _id and sourceid are set.
	 */
	public RawContact(String currentUser,int _id, String sid) {
		this._id = _id;
		this.sourceid = sid;
	}
	
	/**
	 * A numeric sid is kept as its decimal text, e.g. 12345L becomes "12345"; a null sid stays
	 * null.
	 */
	public RawContact(String currentUser,int _id, Long sid) {
		this._id = _id;
		this.sourceid = sid==null?null:String.valueOf(sid);
	}
	
	/**
	 * Dumps most fields as comma-separated name=value pairs and ends with displayName without a
	 * trailing comma; contact_id and version are left out.
	 */
	@Override
	public String toString() {
		StringBuilder builder=new StringBuilder();
		builder.append("_id=").append(_id).append(',');
		builder.append("sourceid=").append(sourceid).append(',');
		builder.append("dirty=").append(dirty).append(',');
		builder.append("deleted=").append(deleted).append(',');
		builder.append("starred=").append(starred).append(',');
		builder.append("sync1=").append(sync1).append(',');
		builder.append("sync2=").append(sync2).append(',');
		builder.append("sync3=").append(sync3).append(',');
		builder.append("sync4=").append(sync4).append(',');
		builder.append("accountType=").append(accountType).append(',');
		builder.append("accountName=").append(accountName).append(',');
		builder.append("phoneNo=").append(phoneNo).append(',');
		builder.append("displayName=").append(displayName);
		return builder.toString();
	}
	public static RawContact build(Field field){
		RawContact rawContact=new RawContact();
		rawContact._id=field.cid;
		rawContact.starred=field.stared;
		rawContact.sourceid=field.sid;
		return rawContact;		
	}
}
