package com.lenovo.leos.cloud.sync.row.lesafe.blacklist.dao.vo;

/**
 * An entry of the black or white list.
 * */
public class BlackListRecord {

	public String name;
	public String phone;
	/**
	 * Set only for blacklist entries; whitelist records keep 0 here.
	 */
	public int type;
	public int isupload;
	public long addtime;
}
