/*
 * Declares reads of sync settings: a default one and a list tied to a lastBackupId string.
 */
package com.lenovo.leos.cloud.sync.row.contact.dao;

import com.lenovo.leos.cloud.sync.row.contact.dao.po.SyncSettings;

import java.util.List;

public interface SettingDao {

	public SyncSettings queryDefaultSetting();

	public List<SyncSettings> queryContactSetting(String lastBackupId);

}
