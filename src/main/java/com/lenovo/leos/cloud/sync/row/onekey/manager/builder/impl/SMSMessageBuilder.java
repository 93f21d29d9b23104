/*
 * Returns the onekey_module_sms string from getModuleName and otherwise inherits every result
 * message from BaseMessageBuilder unchanged.
 */
package com.lenovo.leos.cloud.sync.row.onekey.manager.builder.impl;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.R;

public class SMSMessageBuilder extends BaseMessageBuilder {

    public SMSMessageBuilder(Context context, int taskType) {
        super(context, taskType);
    }

    @Override
    protected String getModuleName() {
        return context.getString(R.string.onekey_module_sms);
    }
}
