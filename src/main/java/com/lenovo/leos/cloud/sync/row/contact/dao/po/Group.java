/*
 * Carries one contact group's id, source id, title and dirty/deleted flags; the constructors
 * accept currentUser but do not store it.
 */
package com.lenovo.leos.cloud.sync.row.contact.dao.po;

public class Group {
	public int _id;
	public String sourceid;
	public String title;
	public int dirty;
	public int deleted;

	public Group() {
	}

	public Group(String currentUser, int _id, String sid) {
		this._id = _id;
		this.sourceid = sid;
	}

	public Group(String currentUser, int _id, String sid, String title) {
		this._id = _id;
		this.title = title;
		this.sourceid = sid;
	}
}
