/*
 * Replaces per-count result text with a single success title, or with the no-change message when
 * nothing changed. Merge text is passed through a static table of case-insensitive regex rewrites.
 * buildMessage feeds six counts to build: item and group add, update and delete. Their total alone
 * decides the text, and the group slot is always empty.
 */
package com.lenovo.leos.cloud.sync.common.message;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.task.vo.TaskInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class UkrainianMessageBuilder extends Messagebuilder {

    /**
     * Keys are regular expressions, with (?i) for any case and \s+ for any run of whitespace, and
     * values are the replacement text. Because the map is a HashMap, the order in which entries
     * are applied is not fixed.
     */
    private static Map<String, String> hardSentences = new HashMap<String, String>();

    protected UkrainianMessageBuilder(Context context) {
        super(context);
    }

    static {
        hardSentences.put("(?i)архівація\\s+повідомлення\\s+успішно", "Успішна архівація повідомлень");
        hardSentences.put("(?i)архівація\\s+контакт\\s+успішно", "Успішна архівація контактів");
        hardSentences.put("(?i)відновлення\\s+контакт\\s+успішно", "Успішне відновлення контактів");
    }

    @Override
    public String merge(int... counter) {
        // The inherited merge text is rewritten before it is returned.
        String msg = super.merge(counter);
        return replace(msg);
    }

    @Override
    public String replace(String msg) {
        // Null or empty input is returned unchanged. Otherwise each entry is applied in turn with
        // replaceAll.
        if (msg != null && msg.length() > 0) {
            Set<Map.Entry<String, String>> set = hardSentences.entrySet();
            for (Map.Entry<String, String> entry : set) {
                msg = msg.replaceAll(entry.getKey(), entry.getValue());
            }
        }
        return msg;
    }

    @Override
    public String build(String tip, int model1, int mOpType, int... cnt) {
        int sum = 0;
        for (int cou : cnt) {
            sum += cou;
        }
        String re;
        // Only the total matters. Operation type 1 uses the backup success title, and every other
        // type uses the restore title.
        if (sum > 0) {
            if (mOpType == 1) {
                re = getString(R.string.backup_dialog_succsee_title);
            } else {
                re = getString(R.string.regain_dialog_succsee_title);
            }
        } else {
            re = buildDataNoChangeMessage(model1, mOpType);
        }
        return re;
    }

    @Override
    protected boolean needShowFlow(TaskInfo taskInfo) {
        // Returns false for every task, whatever its contents.
        return false;
    }

    @Override
    protected String[] buildMessage(TaskInfo taskInfo, Bundle resultBundle) {
        int countOfAdd = taskInfo.countOfAdd;
        int countOfUpdate = taskInfo.countOfUpdate;
        int countOfDel = taskInfo.countOfDel;

        int groupAdd = 0, groupUpdate = 0, groupDelete = 0;
        // The bundle may be null here, in which case the group counts stay at zero.
        if (resultBundle != null) {
            groupAdd = resultBundle.getInt("countOfGroupAdd", 0);
            groupUpdate = resultBundle.getInt("countOfGroupUpdate", 0);
            groupDelete = resultBundle.getInt("countOfGroupDelete", 0);
        }
        // Group counts join the same sum, so a task with only group changes still reports success.
        String desc = build("", taskInfo.taskType, taskInfo.operationType, countOfAdd, countOfUpdate, countOfDel, groupAdd, groupUpdate, groupDelete);
        return new String[]{desc, ""};
    }
}
