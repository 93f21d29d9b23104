/*
 * A Hungarian variant of Messagebuilder. build joins the insert, update and delete counts into one
 * comma-separated sentence and appends an optional head at the end. The inserted-count wording is
 * hardcoded Hungarian for type 0 with operation 1 and for type 2 with operations 1 or 2; other
 * cases use resource templates. buildMessage reads a TaskInfo and a Bundle of group counts and
 * returns two strings: the data text, with any merge text on a new line or else the error text,
 * and the group text, which is empty when no group changed.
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

//匈牙利语
public class HuMessageBuilder extends Messagebuilder{
	 protected HuMessageBuilder(Context context){
	        super(context);
	    }
    @Override
    public String build(String head, int model, int opType, int... counts) {
        int mode1ID =model;
        int mOpType = opType;
        Log.d("Messagebuilder", "mode1ID:"+mode1ID);
        Log.d("Messagebuilder", "mOpType:"+mOpType);
        int sum = 0;
        for (int count : counts)
            sum += count;
        if (sum == 0) {
            return getString(R.string.result_nochange);
        } else {
            // Example: counts 3, 0, 1 for type 1 give the insert template with 3, then ", " and
            // the delete template with 1 in lowercase.
            int numsOfInsert = counts[0];
            int numsOfUpdate = counts[1];
            int numsOfDelete = counts[2];
            StringBuffer write = new StringBuffer();
            if (numsOfInsert > 0) {
                switch (mode1ID) {
                case 0://联系人
                    if(mOpType==1)  {
                        write.append("~ "+Devices.getLocaleNum(numsOfInsert)+" névjegy");
                    }else{
                        write.append(getString(R.string.tip_insert_first_msg_3,
                                Devices.getLocaleNum(numsOfInsert)));
                    }
                    break;
                case 2://通讯记录
                    if(mOpType==2) {
                        write.append(Devices.getLocaleNum(numsOfInsert)+" hívásselőzmény a telefon naplójába mentve");
                    }else if(mOpType==1){
                        write.append(Devices.getLocaleNum(numsOfInsert)+" hívásselőzmény biztonságba helyezve");
                    }else{
                        write.append(getString(R.string.tip_insert_first_msg_3,
                                Devices.getLocaleNum(numsOfInsert)));
                    }
                    break;
                default:
                    write.append(getString(R.string.tip_insert_first_msg_3,
                            Devices.getLocaleNum(numsOfInsert)));
                }
            }
            if (numsOfUpdate > 0) {
                if (write.length() == 0) {
                    write.append(getString(R.string.tip_update_first_msg_3,
                            Devices.getLocaleNum(numsOfUpdate)));
                } else {
                    // Clauses after the first are lowercased using English locale rules, so they
                    // read as a continuation after the comma.
                    write.append(", ");
                    write.append(
                            getString(R.string.tip_update_first_msg_3, Devices.getLocaleNum(numsOfUpdate)).toLowerCase(Locale.ENGLISH));
                }
            }

            if (numsOfDelete > 0) {
                if (write.length() == 0) {
                    write.append(getString(R.string.tip_delete_first_msg_3,
                            Devices.getLocaleNum(numsOfDelete)));
                } else {
                    write.append(", ");
                    write.append(getString(R.string.tip_delete_first_msg_3,
                            Devices.getLocaleNum(numsOfDelete)).toLowerCase(Locale.ENGLISH));
                }
            }
            // The head goes after all count clauses, separated by one space. An empty head adds
            // nothing.
            if (!TextUtils.isEmpty(head)) {
                write.append(" ");
                write.append(head);
            }
            String result = format(write);
            return result;
        }

    }
    @Override
    protected String[] buildMessage(TaskInfo taskInfo, Bundle bundle) {
        int msgType = taskInfo.result;
        int contactInsert = taskInfo.countOfAdd;
        int contactUpdate = taskInfo.countOfUpdate;
        int contactDelete = taskInfo.countOfDel;
        int contactMergeLocal = taskInfo.countOfLocalMerge;
        int contactMergeCloud = taskInfo.countOfCloudMerge;

        int mTaskType = taskInfo.taskType;
        int groupInsert = bundle.getInt("countOfGroupAdd", 0);
        int groupUpdate = bundle.getInt("countOfGroupUpdate", 0);
        int groupDelete = bundle.getInt("countOfGroupDelete", 0);

        StringBuffer contactTip = new StringBuffer();// 联系人解析框内容
        StringBuffer contactMergeTip = new StringBuffer();//合并内容
        StringBuffer groupTip = new StringBuffer();// 分组解析框内容

        // 根据状态码获取提示语
        if (msgType == 0) {
            // With no changed counts, the no-change text is used. For an unknown type code it is
            // null, and appending null to a StringBuffer adds the text "null".
            if (contactInsert + contactUpdate + contactDelete > 0) {
                String head = "";
                if (taskInfo.taskType != 0) {
                    head = getSuccessMessageHeader(mTaskType, taskInfo.operationType);
                }
                contactTip.append(build(head, taskInfo.taskType, taskInfo.operationType,
                        contactInsert, contactUpdate, contactDelete));
            } else {// 数据没有变化
                contactTip.append(getDataNoChangeMessage(mTaskType, taskInfo.operationType));
            }
            // The merge text is placed on its own line after the data text, and the newline is
            // added only when both are non-empty.
            contactMergeTip.append(buildMergeMessage(mTaskType, contactMergeLocal, contactMergeCloud));
            if(contactMergeTip.length()>0){
                if (contactTip.length() > 0) {
                    contactTip.append("\n");
                }
                contactTip.append(contactMergeTip);
            }
            // 组装分组信息
            if (groupInsert + groupUpdate + groupDelete > 0) {
                String head = getGroupSuccessMessageHeader(taskInfo.operationType);
                groupTip.append(buildWithHead(head, groupInsert, groupUpdate, groupDelete));
            }
        } else {// 有错误发生
            contactTip.append(getErrorTipMessage(msgType, mTaskType,
                    taskInfo.operationType));
        }

        return new String[] { contactTip.toString(), groupTip.toString() };
    }
}
