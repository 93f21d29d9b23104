package com.lenovo.leos.cloud.sync.row.contact.manager;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.common.task.vo.BackupResult;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.PrepareOperationContact;

import java.util.List;
import java.util.Map;

/**
 * The user's data options returned by checkPrepareLocal are the input that getPrepareMetadata
 * expects.
 */
public interface ContactMetadataManager {
	/**
	 * 返回用户的数据选项
	 * @param context
	 * @return
	 */
	Map<String, List<Integer>> checkPrepareLocal(Context context);
	/**
	 * 
	 * 预备备份的联系人的元数据
	 * @param context
	 * @param checkPrepareLocalMap 用户的数据选项
	 * @return 
	 */
	Map<String, List<PrepareOperationContact>> getPrepareMetadata(Context context,Map<String, List<Integer>> checkPrepareLocalMap) throws Exception;
	/**
	 * 检查是否需要备份
	 * @param context
	 */
	boolean checkNeedBackup(Context context);
	/**
	 * 
	 * 备份后数据校验
	 * @param context
	 * @return
	 */
    BackupResult checkBackup(Context context);
	
}
