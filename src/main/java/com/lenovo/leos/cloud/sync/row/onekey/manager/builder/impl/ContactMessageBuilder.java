/*
 * Overrides the success message so group counts and contact counts are reported as two labelled
 * parts, groups first, joined by ", ". Every other result code keeps BaseMessageBuilder's wording.
 * buildResultMessage later trims any separator left at either end of the text built here.
 */
package com.lenovo.leos.cloud.sync.row.onekey.manager.builder.impl;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.sync.common.message.Messagebuilder;
import com.lenovo.leos.cloud.sync.row.R;

public class ContactMessageBuilder extends BaseMessageBuilder {
    public final static String TAG = "ContactMessageBuilder";

    public ContactMessageBuilder(Context context, int taskType) {
        super(context, taskType);
    }

    @Override
    protected String buildOKMessage(Bundle paramObject) {
        int countOfAdd = paramObject.getInt("countOfAdd");
        int countOfUpdate = paramObject.getInt("countOfUpdate");
        int countOfDel = paramObject.getInt("countOfDel");
        // Group keys default to 0 when absent; the delete key is "countOfGroupDelete", not the
        // "Del" form used for contacts.
        int countOfGroupAdd = paramObject.getInt("countOfGroupAdd", 0);
        int countOfGroupUpdate = paramObject.getInt("countOfGroupUpdate", 0);
        int countOfGroupDel = paramObject.getInt("countOfGroupDelete", 0);
        StringBuilder info = new StringBuilder();

        if (countOfAdd + countOfDel + countOfUpdate + countOfGroupAdd
                + countOfGroupUpdate + countOfGroupDel == 0) {
            // The trailing ", " is stripped by buildResultMessage, so the caller sees only the
            // no-operation text.
            info.append(buildNoOperateMessage() + ", ");
        } else {
            if (countOfGroupAdd + countOfGroupUpdate + countOfGroupDel > 0) {
                String groupMsg = this.context.getString(R.string.tip_group);
                String strGroupMsg = this.builder.buildWithHead(groupMsg,
                        countOfGroupAdd, countOfGroupUpdate, countOfGroupDel);
                // When the language check for "ru" passes, every occurrence of the matched word in
                // the group text is replaced by the longer phrase, and the result is logged.
                if (Messagebuilder.isLanguage(context, "ru")) {
                    strGroupMsg = strGroupMsg.replace("добавлено", "добавлено групп");
                    Log.d(TAG, "strGroupMsg:" + strGroupMsg);
                }
                info.append(strGroupMsg);
            }

            if (countOfAdd + countOfDel + countOfUpdate > 0) {
                // The separator is added only when the group part was written: group counts 1/0/0
                // with contact counts 2/0/0 give "<group text>, <contact text>", while group
                // counts 0/0/0 give the contact text alone.
                if (info.length() > 0) {
                    info.append(", ");
                }
                String contactsMsg = this.context
                        .getString(R.string.tip_contact);
                info.append(this.builder.buildWithHead(contactsMsg, countOfAdd,
                        countOfUpdate, countOfDel));
            }


        }
        return info.toString();
    }

    @Override
    protected String getModuleName() {
        return context.getString(R.string.onekey_module_contact);
    }
}
