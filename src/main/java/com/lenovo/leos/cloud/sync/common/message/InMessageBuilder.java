/*
 * Builds result messages for the "in" language code. It overrides the base summary so that, for
 * contact backups, the add phrase is a fixed literal instead of resource text. It also overrides
 * buildMessage so that contacts get no header. buildMessage gathers counts from the TaskInfo and
 * group counts from the Bundle, calls build for the main line, then appends merge notes. The group
 * summary is returned as the second array element.
 */
package com.lenovo.leos.cloud.sync.common.message;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.row.common.util.Devices;

import java.util.Locale;

public class InMessageBuilder extends Messagebuilder{
	
	protected InMessageBuilder(Context context) {
		super(context);
	}

	@Override
	public String build(String head, int mode1ID, int mOpType, int... counts) {
		Log.d(TAG,"mode1ID:"+mode1ID);
		Log.d(TAG,"mOpType:"+mOpType);
		String message;
		int count = 0;
		for (int i : counts) {
			count+=i;
		}
		if(count == 0){
			message = getString(R.string.result_nochange);
		}else{
			int add = counts[0];
			int edit = counts[1];
			int del = counts[2];
			StringBuffer buff = new StringBuffer();
			if (add > 0) {
				switch (mode1ID) {
				// Only mode1ID 0 with mOpType 1 takes the literal phrase; buildWithHead passes 0
				// and 0, so group summaries always use the resource text.
				case 0:
					// contacts backed up to the cloud
					if (mOpType == 1) {
						buff.append(Devices.getLocaleNum(add) + " kontak telah ditambahkan ke awan");
					} else {
						buff.append(getString(R.string.tip_insert_first_msg_3,Devices.getLocaleNum(add)));
					}
					break;

				default:
					buff.append(getString(R.string.tip_insert_first_msg_3,Devices.getLocaleNum(add)));
					break;
				}
				
			}
			if (edit > 0) {
				if (buff.length() == 0) {
					buff.append(getString(R.string.tip_update_first_msg_3, Devices.getLocaleNum(edit)));
				} else {
					buff.append(", ");
					buff.append(getString(R.string.tip_update_first_msg_3, Devices.getLocaleNum(edit)).toLowerCase(Locale.ENGLISH));
				}
			}
			if (del > 0) {
				if (buff.length() == 0) {
					buff.append(getString(R.string.tip_delete_first_msg_3, Devices.getLocaleNum(del)));
				} else {
					buff.append(", ");
					buff.append(getString(R.string.tip_delete_first_msg_3, Devices.getLocaleNum(del)).toLowerCase(Locale.ENGLISH));
				}
			}
			if (!TextUtils.isEmpty(head)) {
				buff.append(" ");
				buff.append(head);
			}
			message = format(buff);
		}
		return message;
	}

	@Override
	protected String[] buildMessage(TaskInfo info, Bundle b) {
		int result = info.result;
		int countOfAdd = info.countOfAdd;
		int countOfUpdate = info.countOfUpdate;
		int countOfDel = info.countOfDel;
		int countOfLocalMerge = info.countOfLocalMerge;
		int countOfCloudMerge = info.countOfCloudMerge;

		int taskType = info.taskType;

		int countOfGroupAdd = b.getInt("countOfGroupAdd", 0);
		int countOfGroupUpdate = b.getInt("countOfGroupUpdate", 0);
		int countOfGroupDel = b.getInt("countOfGroupDelete", 0);

		StringBuffer buff = new StringBuffer();
		StringBuffer merginBuff = new StringBuffer();
		StringBuffer groupBuff = new StringBuffer();
		if (result == 0) {
			if (countOfAdd + countOfDel + countOfUpdate > 0) {
				String head = "";
				// Contacts (taskType 0) get no header, so head stays empty and build appends
				// nothing after the counts.
				if (info.taskType != 0) {
					 head = getSuccessMessageHeader(taskType, info.operationType);
				}

				// Calls build directly rather than buildWithHead so the task and operation types
				// reach the contact-specific branch; the failed count is not passed.
				buff.append(build(head, info.taskType, info.operationType,countOfAdd, countOfUpdate, countOfDel));
			} else {
				buff.append(getDataNoChangeMessage(taskType, info.operationType));
			}

			merginBuff.append(buildMergeMessage(taskType, countOfLocalMerge,
					countOfCloudMerge));

			if (merginBuff.length() > 0) {
				if (buff.length() > 0) {
					buff.append("\n");
				}
				buff.append(merginBuff);
			}

			if (countOfGroupAdd + countOfGroupUpdate + countOfGroupDel > 0) {
				String head = getGroupSuccessMessageHeader(info.operationType);
				groupBuff.append(buildWithHead(head,countOfGroupAdd, countOfGroupUpdate, countOfGroupDel));
			}
		} else {
			buff.append(getErrorTipMessage(result, taskType, info.operationType));
		}
		return new String[] { buff.toString(), groupBuff.toString() };
	}

}
