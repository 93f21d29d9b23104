/*
 * Holds the account name and type to use, with constant defaults for a local phone account.
 */
package com.lenovo.leos.cloud.sync.row.contact.dao.po;

public class SyncSettings {
	public static final String DFT_ACCOUNT_NAME = "Phone";
	public static final String DFT_ACCOUNT_TYPE = "Local Phone Account";

	public String accountName=null;
	public String accountType=null;
}
