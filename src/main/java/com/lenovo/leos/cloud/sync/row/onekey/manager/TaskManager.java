/*
 * Contract for a manager that runs backup or restore over several modules at once, plus the
 * constants both sides share. Callers check getTaskStatus, call start with module keys, a task
 * type and a ProgressListener, and may cancel. Progress and results come back as Bundles keyed by
 * the TASK_VALUE_ strings. The int status, type and module codes are plain tags with no ordering,
 * and string module names are separate from the int module ids.
 */
package com.lenovo.leos.cloud.sync.row.onekey.manager;

import com.lenovo.leos.cloud.sync.row.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.row.onekey.manager.vo.TaskInfo;

import java.util.Map;

public interface TaskManager {

    /**
     * 任务的状态：<br>
     * 初始状态，目前没有备份或者恢复的任务<br>
     * <code>int</code>类型的状态用于在代码中使用，互相之间不存在大小关系
     */
    public static final int TASK_STATUS_NONE = -1;
    /**
     * 已经完成的任务
     */
    public static final int TASK_STATUS_FINISH = 0;
    /**
     * 正在进行的任务
     */
    public static final int TASK_STATUS_DOING = 1;
    /**
     * 取消的任务
     */
    public static final int TASK_STATUS_CANCEL = 2;
    /**
     * 任务类型：<br>
     * 无任务
     */
    public static final int TASK_TYPE_NA = 0;
    /**
     * 备份
     */
    public static final int TASK_TYPE_BACKUP = 1;
    /**
     * 恢复
     */
    public static final int TASK_TYPE_RESTORE = 2;
    /**
     * 联系人还原
     */
    public static final int TASK_TYPE_REVERT_CONTACT = 3;
    /**
     * 操作
     */
    public static final int TASK_TYPE_OPERATE = 4;
    /**
     * 监听返回参数常量
     */
    public static final String TASK_TYPE_KEY = "taskTypeKey";

    public static final String TASK_VALUE_OPERATOR_KEYS = "operateKeys";

    /**
     * Int task type stored in each seeded progress bundle, for example TASK_TYPE_BACKUP.
     */
    public static final String TASK_VALUE_OPERATOR_TYPE = "operateType";

    /**
     * Module identifier a progress bundle belongs to; the holder matches it against the keys it
     * was started with.
     */
    public static final String TASK_VALUE_MODULE_KEY = "moduleKey";

    /**
     * Int progress of one module; the holder seeds it at 0 and keeps only values that do not
     * decrease.
     */
    public static final String TASK_VALUE_PROGRESS = "taskProgress";

    public static final String TASK_VALUE_PROGRESS_MSG = "message";

    public static final String TASK_VALUE_RESULT_MSG = "resultMessage";

    /**
     * Boolean on a finish bundle; true marks the final bundle of the whole run.
     */
    public static final String TASK_VALUE_IS_FINISH = "task_isFinish";

    /**
     * Boolean flag; on a progress bundle it stops recording, and on the final bundle it makes the
     * holder reset to idle.
     */
    public static final String TASK_VALUE_IS_CANCELED = "task_iscanceled";

    public static final String TASK_VALUE_FLOW = "flow";

    public static final String TASK_VALUE_REAL_FLOW = "realFlow";
    /**
     * 任务的模块
     */
    public static final String TASK_MOD_ONEKEY = "onekey";
    /**
     * String module names; the holder tags its status with TASK_MOD_ONEKEY.
     */
    public static final String TASK_MOD_SMS = "sms";
    public static final String TASK_MOD_CALLLOG = "calllog";
    public static final String TASK_MOD_CONTACT = "contact";
    public static final String TASK_MOD_CONTACT_SIM = "contactSim";
    public static final String TASK_MOD_PHOTO = "photo";
    public static final String TASK_MOD_APP = "app";
    public static final String TASK_MOD_DOC = "doc";
    public static final String TASK_MOD_MMS = "mms";
    public static final String TASK_MOD_CALENDAR = "calendar";
    public static final String TASK_MOD_SDCARD = "sdcard";
    /**
     * 模块的<code>int</code>标识
     */
    public static final String TASK_MOD_INT_KEY = "taskModIntKey";

    /**
     * 全部备份和恢复
     */
    public static final int TASK_MOD_INT_BAKCUP_ALL = 10;
    /**
     * Int module ids, all distinct: TASK_MOD_INT_NA is -1, the per-module ids run 0 to 9, and
     * backup-all is 10.
     */
    public static final int TASK_MOD_INT_NA = -1;
    public static final int TASK_MOD_INT_CONTACT = 0;
    public static final int TASK_MOD_INT_SMS = 1;
    public static final int TASK_MOD_INT_CALLLOG = 2;
    public static final int TASK_MOD_INT_APP = 3;
    public static final int TASK_MOD_INT_PHOTO = 4;
    public static final int TASK_MOD_INT_ONEKEY = 5;
    public static final int TASK_MOD_INT_MMS = 6;
    public static final int TASK_MOD_INT_DOC = 7;
    public static final int TASK_MOD_INT_CALENDAR = 8;
    public static final int TASK_MOD_INT_CONTACT_SIM = 9;

    public static final int TASK_FINISH_PROGRESS_NUMBER = 999;

    /**
     * Broadcast actions, one per message kind, used by the broadcast message broker.
     */
    public static final String INTENT_ACTION_BROADCAST_ALL_FINISH = "com.lenovo.leos.cloud.sync.row.broadcast.TASK_ALL_FINISH";
    public static final String INTENT_ACTION_BROADCAST_FINISH = "com.lenovo.leos.cloud.sync.row.broadcast.TASK_FINISH";
    public static final String INTENT_ACTION_BROADCAST_PROGRESS = "com.lenovo.leos.cloud.sync.row.broadcast.TASK_PROGRESS";

    /**
     * 获取当前任务的状态
     *
     * @return 任务状态
     */
    public abstract int getTaskStatus();

    /**
     * 启动任务
     * 
     * @param operateKeys
     *            任务的模块
     * @param taskType
     *            任务的类型
     * @param listener
     *            备份和恢复进度回传的接口
     */
    public abstract int start(String[] operateKeys, int taskType,
            ProgressListener listener);

    /**
     * 取消任务
     */
    public abstract void cancel();
    
    public abstract boolean isCanceled();

    /**
     * 获取任务包含的业务及业务任务的状态。
     * 
     * @return <String, TaskInfo>
     *         <i>String为任务Key,TaskInfo为任务执行情况</i>
     */
    public abstract Map<String, TaskInfo> getTaskInfoMap();

}
