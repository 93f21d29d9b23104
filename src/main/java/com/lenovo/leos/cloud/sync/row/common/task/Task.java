/*
 * Defines the contract that sync tasks share, plus the codes and keys they report with. start runs
 * the task and returns an integer result code, getResult gives the latest code, and cancel and
 * isCancelled handle stopping. Codes are plain ints and several names share one value, so a
 * comparison with one name also matches its aliases. The String keys name the entries of the
 * Bundle that progress listeners receive.
 */
package com.lenovo.leos.cloud.sync.row.common.task;

/**
 * 任务接口
 *
 */
public interface Task {

    /*
     * 返回值定义
     *
     */
	/**
	 * 操作类型
	 */
	public static final int RESULT_OK_NO_OPERATE = 100;
	
	/**
	 * 操作类型
	 */
	public static final int RESULT_OK_NO_DATA = 110;
	/**
	 * 处理成功
	 */
	public static final int RESULT_OK = 0;
    /**
     * 处理取消
     */
    public static final int RESULT_CANCEL = 1;

    /**
     * 处理异常
     * ${@link Task#RESULT_EXCEPTION}
     */
    public static final int RESULT_ERROR = 2;

    /**
     * 处理异常
     * ${@link Task#RESULT_ERROR}
     */
    public static final int RESULT_EXCEPTION = 2;

    /**
     * 网络异常
     */
    public static final int RESULT_ERROR_NETWORK = 3;
    /**
     * Alias of RESULT_ERROR_NETWORK, with the same value 3, so either name matches the same code.
     */
    public static final int RESULT_EXCEPTION_NETWORK = 3;

    /**
     * 权限异常
     */
    public static final int RESULT_ERROR_AUTHORIZATION = 4;
    /**
     * Alias of RESULT_ERROR_AUTHORIZATION; both are 4.
     */
    public static final int RESULT_EXCEPTION_AUTHORIZATION = 4;

    /**
     * 返回异常
     */

    public static final int RESULT_ERROR_SERVER = 5;
    /**
     * Defined from RESULT_ERROR_SERVER rather than as a literal, so it stays equal to it (now 5)
     * if that value changes.
     */
    public static final int RESULT_RESPONSECODE_ERROR=RESULT_ERROR_SERVER;

    /**
     * 无法识别的主机异常
     */
    public static final int RESULT_ERROR_NETWORK_UNKNOWN_HOST = 6;
    /**
     * Alias of RESULT_ERROR_NETWORK_UNKNOWN_HOST; both are 6.
     */
    public static final int RESULT_EXCEPTION_UNKNOWN_HOST = 6;

    /**
     * 文件导入异常
     */
    public static final int RESULT_EXCEPTION_FILE_IMPORT = 7;

    /**
     * 文件导出异常
     */
    public static final int RESULT_EXCEPTION_FILE_EXPORT = 8;

    /**
     * 磁盘满
     */
    public static final int RESULT_ERROR_DISK_FULL = 7;

    /**
     * 文件未找到
     */
    public static final int RESULT_ERROR_FILE_NOT_FOUND = 8;


    /**
     * Value 9, distinct from RESULT_ERROR_FILE_NOT_FOUND, which is 8.
     */
    public static final int RESULT_DOC_FILE_NOT_FOUND  = 9;

    /**
     * One of the negative codes (-1, -2, -3), which sit apart from the positive error codes and
     * from RESULT_OK (0).
     */
    public static final int RESULT_BIZ_ERROR = -2;

    public static final int RESULT_NETWORK_ERROR = -3;

    public static final int RESULT_SMS_WRITE_PERMISSION = 10;

    /**
     * -1 marks a result that does not apply.
     */
    public static final int RESULT_NA = -1;
    /**
     * 容量不足
     */
    public static final int RESULT_ERROR_NO_SPACE = 501;


    /**
     * 请求格式错误
     */
    public static final int RESULT_ERROR_FORMAT = 504;

    /**
     * Same value as RESULT_ERROR_HTTP_502, so a result of 502 matches both names.
     */
    public static final int RESULT_ERROR_EXCEED = 502;

    /**
     * HTTP-Code
     */
    public static final int RESULT_ERROR_HTTP_400 = 400;
    /**
     * These equal the HTTP status numbers, so a status can be stored as a result unchanged; 500 to
     * 505 also equal the server, space, format, SD card and not-found codes above.
     */
    public static final int RESULT_ERROR_HTTP_401 = 401;
    public static final int RESULT_ERROR_HTTP_403 = 403;
    public static final int RESULT_ERROR_HTTP_404 = 404;
    public static final int RESULT_ERROR_HTTP_407 = 407;
    public static final int RESULT_ERROR_HTTP_500 = 500;
    public static final int RESULT_ERROR_HTTP_501 = 501;
    public static final int RESULT_ERROR_HTTP_502 = 502;
    public static final int RESULT_ERROR_HTTP_503 = 503;
    public static final int RESULT_ERROR_HTTP_504 = 504;
    public static final int RESULT_ERROR_HTTP_505 = 505;

    /**
     * 远程备份不存在
     */
    public static final int RESULT_ERROR_NOT_FOUND = 505;

    /**
     * SDCARD不存在
     */
    public static final int RESULT_ERROR_NO_SDCARD = 503;


    /**
     * 服务器错误
     */
    public static final int RESULT_ERROR_SERVICE = 500;

    /*
     * 消息参数定义 SUCCESS OnTaskFinishListener 的 onFinish 的 Bundle 中用来标识执行结果的KEY
     */
    public static final String KEY_RESULT = "result";

    /**
     * 备份文件流量
     */
    public static final String KEY_RESULT_FLOW = "flow";

    /**
     * 实际的网络流量
     */
    public static final String KEY_RESULT_REAL_FLOW = "realFlow";

    /**
     * 备份成功的数据类型总记录数
     */
    public static final String KEY_RESULT_TOTAL_COUNT = "countOfTotal";

    /**
     * 备份成功的数据类型新增记录数
     */
    public static final String KEY_RESULT_ADD_COUNT = "countOfAdd";

    /**
     * 备份成功的数据类型更新记录数
     */
    public static final String KEY_RESULT_UPDATE_COUNT = "countOfUpdate";

    /**
     * 备份成功的数据类型删除记录数
     */
    public static final String KEY_RESULT_DELETE_COUNT = "countOfDel";

    /**
     * 备份失败的数据条数
     */
    public static final String KEY_RESULT_FAILED_COUNT = "failedCount";

    /**
     * 结果消息
     */
    public static final String KEY_RESULT_MESSAGE = "message";

    /**
     * Further Bundle key names; each is only the lookup String for its entry.
     */
    public static final String KEY_RESULT_TIME_COST = "timeCost";

    public static final String KEY_RESULT_LOCAL_MERGE_COUNT = "countOfLocalMerge";

    public static final String KEY_RESULT_CLOUD_MERGE_COUNT = "countOfCloudMerge";

    public static final String KEY_RESULT_FAILED_DATA = "failedData";


    /**
     * 任务执行结果可选参数 错误描述
     */
    public static final String KEY_RESULT_ERROR_MESSAGE = "errorMsg";

    /**
     * 任务执行结果可选参数 恢复时间
     */
    public static final String KEY_RESULT_RESTORED_TIME = "restoredTime";

    /**
     * 返回错误码
     */
    public int getResult();

    /**
     * 开始任务
     *
     * @return 返回error code，0为正常。
     */
    public int start();

    /**
     * 取消任务
     */
    public void cancel();

    /**
     * 是否已经取消
     */
    public boolean isCancelled();
}
