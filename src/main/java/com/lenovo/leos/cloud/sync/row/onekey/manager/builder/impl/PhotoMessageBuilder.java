/*
 * Keeps the base wording except on authorization failure (code 4). There, task type 1 gets the
 * same dialog_authorization_error_message text as the base, and any other type gets
 * photo_finish_dialog_auth_fail_restore. getModuleName returns onekey_module_photo.
 */
package com.lenovo.leos.cloud.sync.row.onekey.manager.builder.impl;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.R;

public class PhotoMessageBuilder extends BaseMessageBuilder {

    public PhotoMessageBuilder(Context context, int taskType) {
        super(context, taskType);
    }

    @Override
    protected String buildSTAuthorizationExceptionMessage() {
        return taskType == 1 ? context
                .getString(R.string.dialog_authorization_error_message)
                : context.getString(R.string.photo_finish_dialog_auth_fail_restore);
    }

    @Override
    protected String getModuleName() {
        return context.getString(R.string.onekey_module_photo);
    }
}
