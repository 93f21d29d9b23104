/*
 * Static shortcuts that get the UserLogDao instance for the given context and pass each call
 * straight through: save one log, read all rows, count them, or delete them all and return the
 * DAO's result.
 */
package com.lenovo.leos.cloud.sync.row.common.util;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.common.userlog.UserLog;
import com.lenovo.leos.cloud.sync.row.common.userlog.UserLogDao;

import java.util.List;
import java.util.Map;

public final class OperateLogTools {
    private OperateLogTools() {
    }

    public static void save(Context context, UserLog userLog) {
        UserLogDao userLogDao = UserLogDao.getInstance(context);
        userLogDao.addUserLog(userLog);
    }

    public static List<Map<String, ?>> getAll(Context context) {
        UserLogDao userLogDao = UserLogDao.getInstance(context);
        return userLogDao.getAll(null);
    }

    public static int getLogCount(Context context) {
        UserLogDao userLogDao = UserLogDao.getInstance(context);
        return userLogDao.getLogCount();
    }

    public static int deleteAll(Context context) {
        UserLogDao userLogDao = UserLogDao.getInstance(context);
        return userLogDao.deleteAll();
    }
}
