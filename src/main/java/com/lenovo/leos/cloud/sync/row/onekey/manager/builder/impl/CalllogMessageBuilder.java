/*
 * Returns the onekey_module_calllog string from getModuleName and otherwise inherits every result
 * message from BaseMessageBuilder unchanged.
 */
package com.lenovo.leos.cloud.sync.row.onekey.manager.builder.impl;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.R;

public class CalllogMessageBuilder extends BaseMessageBuilder {

    public CalllogMessageBuilder(Context context, int taskType) {
        super(context, taskType);
    }

    @Override
    protected String getModuleName() {
        return context.getString(R.string.onekey_module_calllog);
    }
}
