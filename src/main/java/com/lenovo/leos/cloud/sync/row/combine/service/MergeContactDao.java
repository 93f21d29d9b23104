/*
 * Declares the operations the merge screens rely on: grouping candidate contacts into lists keyed
 * by string, merging whole id sets or one group of fields, looking up contacts and fields by id,
 * and controlling progress reporting, cancellation and cleanup.
 */
package com.lenovo.leos.cloud.sync.row.combine.service;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.combine.service.entity.ContactSimpleInfo;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.field.Field;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface  MergeContactDao {
	/**
	 * Interface fields are implicitly public static final, so these keys are constants.
	 */
	public  static String AUTO_MERGE_LIST = "auto_merge_list";

	public static String MANUAL_MERGE_LIST = "manual_merge_list";

	/**
	 * Each map value is a list of groups, and each group is a list of ContactSimpleInfo entries.
	 */
	public Map<String, List<List<ContactSimpleInfo>>> getAllMergeContactsBySimple();
	
	public int mergeAll(ArrayList<Set<Integer>> allAndroidContactList);

	public void mergeOneGroup(List<Field> raws, List<Field> target);

	public ArrayList<Integer> getFullContactDataById(int id);
	
	public String getGroupName(String id);
	
	//设置观察类.
	public void setTaskListener(ProgressListener progressListener) ;

	/*刷新Dao:判断用户名是否更改*/
	public void refreshDaoForUsername(Context content);
	
	public void setCancel(boolean state);
	
	public ContactSimpleInfo getSimpleContactDataById(int id);
	

	/**
	 * 根据准备合并的rawContactIds来获取要合并的详细信息
	 * @param selectRawContactIds
	 * @return 所选联系人的详细信息
	 */
	public List<Field> getSelectContactByIds(List<Integer> selectRawContactIds);
	
	//根据Id查询对应的Field
	public Field getFieldByFieldId(int filedId);
	public void clear();
}
