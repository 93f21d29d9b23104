package com.lenovo.leos.cloud.sync.common.message;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;

import java.util.Date;

/**
 * Date and time in the user's formats; ApplicationUtil.getFormatDateTime does the work.
 */
public class DateFormat {

    /**
     * Gives ApplicationUtil the context its date helpers need, if none was set yet.
     */
    public DateFormat(Context context) {
        if (ApplicationUtil.getAppContext() == null) {
            ApplicationUtil.setAppContext(context.getApplicationContext());
        }
    }

    public String dateTimeFormat(Date date) {
        return ApplicationUtil.getFormatDateTime(date);
    }
}
