/*
 * Maps a module name string to the matching IMessageBuilder subclass and passes the caller's
 * Context and task type to its constructor. Matching uses equals on each literal, so it is exact
 * and case-sensitive, and a null or unknown name falls through every branch.
 */
package com.lenovo.leos.cloud.sync.row.onekey.manager.builder;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.onekey.manager.builder.impl.AppMessageBuilder;
import com.lenovo.leos.cloud.sync.row.onekey.manager.builder.impl.CalllogMessageBuilder;
import com.lenovo.leos.cloud.sync.row.onekey.manager.builder.impl.ContactMessageBuilder;
import com.lenovo.leos.cloud.sync.row.onekey.manager.builder.impl.MMSMessageBuilder;
import com.lenovo.leos.cloud.sync.row.onekey.manager.builder.impl.PhotoMessageBuilder;
import com.lenovo.leos.cloud.sync.row.onekey.manager.builder.impl.SMSMessageBuilder;

public abstract class MessageBuilderFactory {

    public static IMessageBuilder getMessageBuilder(Context context,
            String moduleName, int taskType) {
        IMessageBuilder builder = null;
        if ("contact".equals(moduleName)) {
            builder = new ContactMessageBuilder(context, taskType);
        } else if ("sms".equals(moduleName)) {
            builder = new SMSMessageBuilder(context, taskType);
        } else if ("mms".equals(moduleName)) {
            builder = new MMSMessageBuilder(context, taskType);
        } else if ("calllog".equals(moduleName)) {
            builder = new CalllogMessageBuilder(context, taskType);
        } else if ("photo".equals(moduleName)) {
            builder = new PhotoMessageBuilder(context, taskType);
        } else if ("app".equals(moduleName)) {
            builder = new AppMessageBuilder(context, taskType);
        }

        // Returns null for any name other than the six literals, so callers must check before
        // calling buildResultMessage; each call creates a new instance.
        return builder;
    }
}
