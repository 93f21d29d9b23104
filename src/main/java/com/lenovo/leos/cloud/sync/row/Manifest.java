/*
 * Holds the contacts permission-group name as a string constant.
 */
package com.lenovo.leos.cloud.sync.row;

public final class Manifest {

	public static final class permission_group {
		public static final String CONTACTS = "android.permission-group.CONTACTS";
	}
}
