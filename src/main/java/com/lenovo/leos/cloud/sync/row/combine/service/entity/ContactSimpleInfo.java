/*
 * Carries the small set of values shown for one raw contact: its id, photo id, display name and a
 * combined phone number string.
 */
package com.lenovo.leos.cloud.sync.row.combine.service.entity;

public class ContactSimpleInfo {
	/**
	 * Stays null until set. The other fields start at -1 or the empty string, so toString prints
	 * no null for them unless a setter passes null.
	 */
	private Integer rawContactId ;		
	private Integer photoId = -1;
	private String name = "";   //联系人的名字
	private String allPhoneNumber=""; //联系人的所有电话号码
	
	public ContactSimpleInfo() {
	}

	public Integer getRawContactId() {
		return rawContactId;
	}

	public void setRawContactId(Integer rawContactId) {
		this.rawContactId = rawContactId;
	}

	public Integer getPhotoId() {
		return photoId;
	}

	public void setPhotoId(Integer photoId) {
		this.photoId = photoId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAllPhoneNumber() {
		return allPhoneNumber;
	}

	public void setAllPhoneNumber(String allPhoneNumber) {
		this.allPhoneNumber = allPhoneNumber;
	}

	@Override
	public String toString() {
		return "ContactSimpleInfo [rawContactId=" + rawContactId
				+ ", photoId=" + photoId + ", name=" + name
				+ ", allPhoneNumber=" + allPhoneNumber
				+"]";
	}
}
