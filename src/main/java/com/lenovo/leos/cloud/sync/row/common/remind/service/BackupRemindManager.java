/*
 * Runs the backup checks and turns a chosen check type into an intent for NotifyAcitvity. The
 * constructor fetches every checker from CheckFactory once; each checkFor method then calls one
 * checker with the stored context and reduces its BackupResult to a boolean. Plain checks pass
 * when any add, update or delete count is nonzero. The timed checks also need newTimeSum set, and
 * the contact auto check also caps deletes. A null result always yields false, except in
 * checkForNeverBackup, which reads the result directly. buildIntent maps the int constants below
 * to message strings and a default screen.
 */
package com.lenovo.leos.cloud.sync.row.common.remind.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.activity.NotifyAcitvity;
import com.lenovo.leos.cloud.sync.row.common.remind.CheckFactory;
import com.lenovo.leos.cloud.sync.row.common.remind.ICheck;
import com.lenovo.leos.cloud.sync.row.common.task.vo.BackupResult;

/**
 * 提示管理器
 */
public class BackupRemindManager {
    /**
     * Type codes passed to buildIntent; BackupRemindTask also uses them to record which check
     * passed.
     */
    public static final int NEVER_CHECK = 0;
    public static final int NEW_VERSION_CHECK = 1;
    public static final int CONTACT_CHECK = 2;
    public static final int SMS_CHECK = 3;
    public static final int PHOTO_CHECK = 4;
    /**
     * Filled once in the constructor from CheckFactory; neverCheck and contactCheck hold the same
     * singleton object.
     */
    private ICheck<BackupResult> neverCheck;
    private ICheck<Boolean> newVersionCheck;
    private ICheck<BackupResult> smsCheck;
    private ICheck<BackupResult> smsAutoCheck;
    private ICheck<BackupResult> contactCheck;
    private ICheck<BackupResult> calllogCheck;
    private ICheck<BackupResult> calllogAutoCheck;
    private Context context;
    //删除结果中删除数达到该值时不做自动备份
    private static final int DELETE_CHECK = 20;

    /**
     * True when the result exists and has at least one added, updated or deleted item; a null
     * result or all-zero counts return false.
     */
    private boolean check(BackupResult backupResult) {
        if (backupResult != null && (backupResult.opAdd != 0 || backupResult.opUpdate != 0 || backupResult.opDelete != 0)) {
            return true;
        }
        return false;
    }

    /**
     * Same change test as check(BackupResult) but also needs newTimeSum; for example opAdd 3 with
     * newTimeSum false returns false.
     */
    private boolean checkTimeSum(BackupResult backupResult) {
        if (backupResult != null) {
            Log.d("BackupRemindManager", "checkTimeSum " + backupResult.opAdd + ", " + backupResult.opUpdate
                    + ", " + backupResult.opDelete + ", " + backupResult.newTimeSum);
        } else {
            Log.d("BackupRemindManager", "checkTimeSum null");
        }
        if (backupResult != null && backupResult.newTimeSum && (backupResult.opAdd != 0 || backupResult.opUpdate != 0 || backupResult.opDelete != 0)) {
            return true;
        }
        return false;
    }

    /**
     * Keeps the context for every later check and intent, so the manager must be built with a
     * context that outlives its use.
     */
    public BackupRemindManager(Context context) {
        this.context = context;
        this.neverCheck = CheckFactory.getNeverCheckInstance();
        this.newVersionCheck = CheckFactory.getNewVersionCheckInstance();
        this.contactCheck = CheckFactory.getContactCheckInstance();
        this.smsCheck = CheckFactory.getSmsCheckInstance();
        this.smsAutoCheck = CheckFactory.getSmsCheckAutoInstance();
        this.calllogCheck = CheckFactory.getCalllogCheckInstance();
        this.calllogAutoCheck = CheckFactory.getCalllogAutoCheckInstance();
    }

    public boolean checkForNewVersion() {
        return newVersionCheck.check(context).booleanValue();
    }

    /**
     * Passes when the result's backuped flag is false; the result is read without a null test.
     */
    public boolean checkForNeverBackup() {
        BackupResult backupResult = neverCheck.check(context);
        return !backupResult.backuped;
    }

    /**
     * Uses the plain change test without newTimeSum, unlike the SMS and call-log checks.
     */
    public boolean checkForContactBackup() {
        BackupResult backupResult = contactCheck.check(context);
        return check(backupResult);
    }

    public boolean checkForContactAutoBackup() {
        Log.d("BackupRemindManager", "Call checkForContactAutoBackup() method");
        BackupResult backupResult = contactCheck.check(context);
        boolean result = contactAutoBackupcheck(backupResult);
        Log.d("BackupRemindManager", "contactAutoBackupcheck " + result);
        return result;
    }

    /**
     * Allows auto backup only for a real change with fewer than DELETE_CHECK deletions; opAdd 5
     * with opDelete 19 passes, opDelete 20 or more fails.
     */
    private boolean contactAutoBackupcheck(BackupResult backupResult) {
        if (backupResult != null) {
            Log.d("BackupRemindManager", "contactAutoBackupcheck " + backupResult.opAdd + ", " + backupResult.opUpdate
                    + ", " + backupResult.opDelete);
        } else {
            Log.d("BackupRemindManager", "contactAutoBackupcheck null");
        }
        boolean tryBackuped = backupResult != null && (backupResult.opAdd != 0 || backupResult.opUpdate != 0 || backupResult.opDelete != 0);
        // Short-circuit evaluation means opDelete is read only when tryBackuped is true, and
        // therefore only when backupResult is non-null.
        return tryBackuped && backupResult.opDelete < DELETE_CHECK;
    }

    /**
     * Used by BackupRemindTask as the last reminder check; it passes only when SMS changes exist
     * and newTimeSum is set.
     */
    public boolean checkForSmsBackup() {
        BackupResult backupResult = smsCheck.check(context);
        return checkTimeSum(backupResult);
    }

    /**
     * Same newTimeSum rule as checkForSmsBackup but driven by the checker that calls
     * checkAutoBackup.
     */
    public boolean checkForSmsAutoBackup() {
        BackupResult pResult = smsAutoCheck.check(context);
        boolean result = checkTimeSum(pResult);
        Log.d("BackupRemindManager", "checkForSmsAutoBackup " + result);
        return result;
    }

    public boolean checkForCalllogBackup() {
        BackupResult pResult = calllogCheck.check(context);
        boolean result = checkTimeSum(pResult);
        Log.d("BackupRemindManager", "checkForCalllogBackup " + result);
        return result;
    }

    public boolean checkForCalllogAutoBackup() {
        BackupResult pResult = calllogAutoCheck.check(context);
        boolean result = checkTimeSum(pResult);
        Log.d("BackupRemindManager", "checkForCalllogAutoBackup " + result);
        return result;
    }

    /**
     * Runs any BackupResult checker with the stored context; a null checker or null result gives
     * false, otherwise true on any nonzero count.
     */
    public boolean check(ICheck<BackupResult> checker) {
        boolean result = false;
        if (checker != null) {
            BackupResult pResult = checker.check(context);
            result = pResult != null && (pResult.opAdd != 0 || pResult.opUpdate != 0 || pResult.opDelete != 0);
        }
        return result;
    }

    /**
     * The new-task flag lets the intent be started from a non-activity context, such as the worker
     * thread in BackupRemindTask.
     */
    public Intent buildIntent(int type) {
        Intent intent = new Intent(context, NotifyAcitvity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // PHOTO_CHECK, CONTACT_CHECK and SMS_CHECK also set DEFAULT_ITEM; an unknown type falls
        // through and returns an intent with no extras.
        switch (type) {
            case NEW_VERSION_CHECK:
                intent.putExtra("notify_Text", context.getString(R.string.remind_message_new_version));
                break;
            case NEVER_CHECK:
                intent.putExtra("notify_Text", context.getString(R.string.remind_message_never_backup));
                break;
            case PHOTO_CHECK:
                intent.putExtra("notify_Text", context.getString(R.string.remind_message_photo_backup));
                intent.putExtra("DEFAULT_ITEM", "photoMain");
                break;
            case CONTACT_CHECK:
                intent.putExtra("notify_Text", context.getString(R.string.remind_message_contact_backup));
                intent.putExtra("DEFAULT_ITEM", "contactMain");
                break;
            case SMS_CHECK:
                intent.putExtra("notify_Text", context.getString(R.string.remind_message_sms_backup));
                intent.putExtra("DEFAULT_ITEM", "materialMain");
                break;
        }
        return intent;
    }


}
