/*
 * Declares only a private static SyncSettings field, initially null.
 */
package com.lenovo.leos.cloud.sync.row.contact.util;

import com.lenovo.leos.cloud.sync.row.contact.dao.po.SyncSettings;

public class SyncSettingUtil {

	private static SyncSettings setting = null;
}
