/*
 * Builds the result text shown after a sync task, using a few literal phrases in place of some
 * resource strings. buildMessage reads item counts from the TaskInfo and group counts from the
 * result bundle, then calls build once for items and once for groups. It returns two strings: the
 * item message, with any merge line added on a new line, and the group message. build sums the
 * counters and returns the no-change text when the sum is zero. Otherwise it joins the add, update
 * and delete phrases with ", ", adds the tip and passes the result through the inherited format.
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

public class SlMessageBuilder extends Messagebuilder {

    protected SlMessageBuilder(Context context) {
        super(context);
    }

    @Override
    public String build(String tip, int model1, int mOpType, int... counter) {
        Log.d("Messagebuilder", "mode1ID:" + model1);
        Log.d("Messagebuilder", "mOpType:" + mOpType);
        int sum = 0;
        for (int a : counter) {
            sum += a;
        }
        String string;
        // Zero is reached when every counter is zero, or when the values cancel out.
        if (sum == 0) {
            string = getString(R.string.result_nochange);
        } else {
            int countOfAdd = counter[0];
            int countOfUpdate = counter[1];
            int countOfDel = counter[2];
            StringBuffer sb = new StringBuffer();
            if (countOfAdd > 0) {
                // Only task type 0 gets literal phrases. Operation type 2 selects one pair and 1
                // selects another, and any other type falls back to the insert resource.
                switch (model1) {
                    case 0:
                        if (mOpType == 2) {
                            // When the tip equals the group header resource, the group phrasing is
                            // used and the tip is cleared so the header is not appended again at
                            // the end.
                            if (getString(R.string.tip_group_phone_3).equals(tip)) {
                                sb.append("Skupine dodane v telefon: " + Devices.getLocaleNum(countOfAdd));
                                tip = null;
                            } else {
                                sb.append("Stiki dodani v telefon: " + Devices.getLocaleNum(countOfAdd));
                            }
                        } else if (mOpType == 1) {
                            if (getString(R.string.tip_group_cloud_3).equals(tip)) {
                                sb.append("Supinek dodane v oblak: " + Devices.getLocaleNum(countOfAdd));
                                tip = null;
                            } else {
                                sb.append("Stiki dodani v oblak: " + Devices.getLocaleNum(countOfAdd));
                            }
                        } else {
                            sb.append(getString(R.string.tip_insert_first_msg_3, Devices.getLocaleNum(countOfAdd)));
                        }
                        break;
                    default:
                        sb.append(getString(R.string.tip_insert_first_msg_3, Devices.getLocaleNum(countOfAdd)));
                        break;
                }
            }
            if (countOfUpdate > 0) {
                // Only the first phrase keeps its resource casing. Later ones are lowercased with
                // Locale.ENGLISH and follow ", ", so add=2, update=1 gives "<add phrase>, <update
                // phrase lowercased>".
                if (sb.length() == 0) {
                    sb.append(getString(R.string.tip_update_first_msg_3, Devices.getLocaleNum(countOfUpdate)));
                } else {
                    sb.append(", ");
                    sb.append(getString(R.string.tip_update_first_msg_3, Devices.getLocaleNum(countOfUpdate)).toLowerCase(Locale.ENGLISH));
                }
            }
            if (countOfDel > 0) {
                if (sb.length() == 0) {
                    sb.append(getString(R.string.tip_delete_first_msg_3, Devices.getLocaleNum(countOfDel)));
                } else {
                    sb.append(", ");
                    sb.append(getString(R.string.tip_delete_first_msg_3, Devices.getLocaleNum(countOfDel)).toLowerCase(Locale.ENGLISH));
                }
            }
            // A tip left non-empty, such as the success header, goes after a single space. A tip
            // cleared above is skipped.
            if (!TextUtils.isEmpty(tip)) {
                sb.append(" ");
                sb.append(tip);
            }
            string = format(sb);
        }
        return string;
    }

    @Override
    protected String[] buildMessage(TaskInfo taskInfo, Bundle resultBundle) {
        int result = taskInfo.result;
        int countOfAdd = taskInfo.countOfAdd;
        int countOfUpdate = taskInfo.countOfUpdate;
        int countOfDel = taskInfo.countOfDel;
        int countOfLocalMerge = taskInfo.countOfLocalMerge;
        int countOfCloudMerge = taskInfo.countOfCloudMerge;
        int taskType = taskInfo.taskType;

        // Keys missing from the bundle give 0, so that group work simply counts as none.
        int groupAdd = resultBundle.getInt("countOfGroupAdd", 0);
        int groupUpdate = resultBundle.getInt("countOfGroupUpdate", 0);
        int groupDelete = resultBundle.getInt("countOfGroupDelete", 0);

        StringBuffer sb = new StringBuffer();

        StringBuffer merginsb = new StringBuffer();
        StringBuffer groupSb = new StringBuffer();

        // A result of 0 is the success path. Any other value yields only the error tip, and
        // groupSb stays empty.
        if (result == 0) {
            if (countOfAdd + countOfDel + countOfUpdate > 0) {
                String tip = "";
                // Task type 0 keeps the empty tip, so build picks its item phrasing and appends
                // nothing after it.
                if (taskInfo.taskType != 0) {
                    tip = getSuccessMessageHeader(taskType, taskInfo.operationType);
                }
                sb.append(build(tip, taskInfo.taskType, taskInfo.operationType, countOfAdd, countOfUpdate, countOfDel));
            } else {
                sb.append(getDataNoChangeMessage(taskType, taskInfo.operationType));
            }
            merginsb.append(buildMergeMessage(taskType, countOfLocalMerge, countOfCloudMerge));
            // The newline is added only when both the item text and the merge text are present, so
            // neither line is left with a stray break.
            if (merginsb.length() > 0) {
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(merginsb);
            }
            if (groupAdd + groupUpdate + groupDelete > 0) {
                // build compares this header with the group header resources to decide between
                // group and item phrasing.
                String groupTip = getGroupSuccessMessageHeader(taskInfo.operationType);
                groupSb.append(build(groupTip, taskInfo.taskType, taskInfo.operationType, groupAdd, groupUpdate, groupDelete));
            }
        } else {
            sb.append(getErrorTipMessage(result, taskType, taskInfo.operationType));
        }
        return new String[]{sb.toString(), groupSb.toString()};
    }
}
