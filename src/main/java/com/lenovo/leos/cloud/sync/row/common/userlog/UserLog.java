/*
 * Serializable record of one user operation: time, success flag, status text, flux string,
 * operation text and a cancel flag. The *_FIELD, ID and IS_CANCELED constants are the map keys
 * used when stored rows are read back for display. TableColumns names the database columns each
 * record is written under.
 */
package com.lenovo.leos.cloud.sync.row.common.userlog;

import java.io.Serializable;
import java.util.Date;

/**
 * 用户日志
 *
 */
public class UserLog implements Serializable {
    public static final String TIME_FIELD = "时间";
    public static final String STATUS_FIELD = "状态";
    public static final String FLUX_FIELD = "流量";
    public static final String OPERATE_FIELD = "操作";
    public static final String STATUS_FLAG_FIELD = "状态标识";
    public static final String ID = "ID";
    public static final String IS_CANCELED = "是否取消";
    private static final long serialVersionUID = 6560054954433851796L;
    /**
     * Stays 1 until the row id from a database insert is set through setId.
     */
    private long id = 1L;
    /**
     * 时间
     */
    private Date time = new Date();
    /**
     * 0表示失败,1表示成功
     */
    private int flag;
    /**
     * 状态描述
     */
    private String statusDescription;
    /**
     * 流量
     */
    private String flux;
    /**
     * 操作
     */
    private String operate;
    /**
     * Written to the isCancel column as 1 or 0.
     */
    private boolean isCanceled = false;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }


    public int getFlag() {
        return flag;
    }

    /**
     * Turns the boolean into flag: true stores 1 and false stores 0, so no other value can be set
     * through this class.
     */
    public void setSuccess(boolean isSuccess) {
        if (isSuccess)
            flag = 1;
        else
            flag = 0;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public void setStatusDescription(String statusDescription) {
        this.statusDescription = statusDescription;
    }

    public String getFlux() {
        return flux;
    }

    public void setFlux(String flux) {
        this.flux = flux;
    }

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }

    public boolean isCanceled() {
        return isCanceled;
    }

    public void setCanceled(boolean isCanceled) {
        this.isCanceled = isCanceled;
    }

    /**
     * Column names of the log table. The account column is written on every insert and used as the
     * filter in every read and delete, so each account sees only its own rows.
     */
    public interface TableColumns {
        /**
         * The account.<br/>
         * Type: TEXT
         */
        String COLUMN_ACCOUNT_NAME = "accoutName";
        /**
         * The date.<br/>
         * Type: TEXT
         */
        String COLUMN_DATE = "date";
        /**
         * The status.<br/>
         * Type: INTEGER
         */
        String COLUMN_STATUS_FLAG = "statusFlag";
        /**
         * The status description.<br/>
         * Type: TEXT
         */
        String COLUMN_STATUS = "status";
        /**
         * The flux.<br/>
         * Type: TEXT
         */
        String COLUMN_FLUX = "flux";
        /**
         * The operation.<br/>
         * Type:  TEXT
         */
        String COLUMN_OPERATE = "operate";
        /**
         * ID
         */
        String _ID = "_id";
        /**
         * 取消
         */
        String COLUMN_IS_CANCELED = "isCancel";
    }
}
