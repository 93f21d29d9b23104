/*
 * Decides, each time it is triggered, whether to run an automatic cloud backup of contacts, SMS or
 * call log, and starts at most one of them. A single process-wide instance guards itself with a
 * running flag. execute checks that flag, and startCheckAndBackup sets it, checks the global
 * auto-sync switch and the online login, then moves the rest onto a new thread. That thread
 * fetches terminal config once and reads each module's network strategy. It then tests the modules
 * in the order contact, SMS, call log, against user switch, server switch, elapsed interval and
 * the remind manager, and backs up the first that passes when the server is reachable.
 */
package com.lenovo.leos.cloud.sync.row.common.auto.backup;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.app.utils.Networks;
import com.lenovo.leos.cloud.sync.row.common.auto.Activation;
import com.lenovo.leos.cloud.sync.row.common.auto.configure.entity.NetworkStrategyEnum;
import com.lenovo.leos.cloud.sync.row.common.auto.configure.service.AutoTaskService;
import com.lenovo.leos.cloud.sync.row.common.auto.configure.service.ConfigBaseService;
import com.lenovo.leos.cloud.sync.row.common.remind.service.BackupRemindManager;
import com.lenovo.leos.cloud.sync.row.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.row.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.row.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.contact.util.ContactUtil;
import com.lenovo.lsf.lenovoid.LOGIN_STATUS;
import com.lenovo.lsf.lenovoid.LenovoIDApi;

import org.json.JSONObject;

public class AutoBackupTask {

    private static final String TAG = "AutoBackupTask";

    /**
     * Created lazily by getIntance and kept for the life of the process.
     */
    private static AutoBackupTask instance;

    /**
     * The context from the first getIntance call; contexts passed on later calls are ignored.
     */
    private Context context;

    /**
     * True from the start of startCheckAndBackup until an early return or the end of the worker
     * thread, so overlapping execute calls are skipped.
     */
    private boolean bRunningCheck = false;

    private BackupRemindManager backupRemind;

    /**
     * Default backup interval in minutes (one day) for SMS and call log when no server value is
     * stored.
     */
    private static final int INTERNAL_MIMUTES = 24 * 60;

    /**
     * Lock on the class so two threads cannot each create an instance; the return sits outside the
     * lock and sees the instance already set.
     */
    public static AutoBackupTask getIntance(Context context) {
        synchronized (AutoBackupTask.class) {
            if (instance == null) {
                instance = new AutoBackupTask(context);
            }
        }
        return instance;
    }

    private AutoBackupTask(Context context) {
        this.context = context;
        backupRemind = new BackupRemindManager(context);
    }

    /**
     * Does nothing while an earlier check is still running; otherwise the whole check and any
     * backup run asynchronously.
     */
    public void execute() {
        Log.d(TAG, "bRunningCheck " + bRunningCheck);
        if (bRunningCheck == false) {
            this.startCheckAndBackup();
        }
    }

    /**
     * Returns true as soon as the worker thread is started, not when a backup finishes; false only
     * for the two early exits, each of which clears the running flag itself.
     */
    private boolean startCheckAndBackup() {
        boolean success = false;
        // Set before any check so a second execute arriving during the checks is ignored.
        bRunningCheck = true;

        boolean isSetting = SettingTools.readBoolean(context, "EASY_SYNC_SETTING_AUTO_SYNC", false);
        Log.d(TAG, "AppConstants.EASY_SYNC_SETTING_AUTO_SYNC isSetting " + isSetting);
        if (!isSetting) {
            // not active
            bRunningCheck = false;
            return false;
        }

        // Backups need a signed-in account; any other login status ends the run here.
        if (LOGIN_STATUS.ONLINE != LenovoIDApi.getStatus(context)) {
            Log.d(TAG, "PsAuthenServiceL.LENOVOUSER_ONLINE false");
            bRunningCheck = false;
            return false;
        }

        // increase background task
        ApplicationUtil.increaseBackgroundTask();

        // The background-task count raised above is lowered only at the end of this thread, so the
        // two stay paired.
        new Thread() {
            public void run() {
                try{
                    Log.d(TAG, "Thread run");
                    // Runs before the strategies are read, so a first successful config fetch can
                    // influence the values read just below.
                    initNetworkConfig();
                
                    // get network strategy
                    Integer contactNetworkStrategyInt = SettingTools.readInt(context, "CONTACT_AUTO_SYNC_NETWORK_STRATEGY_CONFIG", 0);
                    NetworkStrategyEnum contactNetworkStrategy = NetworkStrategyEnum.getEnum(contactNetworkStrategyInt);
                    Integer smsNetworkStrategyInt = SettingTools.readInt(context, "SMS_AUTO_SYNC_NETWORK_STRATEGY_CONFIG", 0);
                    NetworkStrategyEnum smsNetworkStrategy = NetworkStrategyEnum.getEnum(smsNetworkStrategyInt);
                    Integer calllgNetworkStrategyInt = SettingTools.readInt(context, "CALLLOG_AUTO_SYNC_NETWORK_STRATEGY_CONFIG", 0);
                    NetworkStrategyEnum calllogNetworkStrategy = NetworkStrategyEnum.getEnum(calllgNetworkStrategyInt);
                    Log.d(TAG, "net strategy " + contactNetworkStrategy + " " + smsNetworkStrategy + " " + calllogNetworkStrategy);
                    
                    // check contact
                    boolean contact = SettingTools.readBoolean(context, "CONTACT_IS_AUTO_SYNC", false);
                    boolean contact_server = SettingTools.readBoolean(context, "CONTACT_IS_AUTO_SYNC_SERVER_CONFIG", true);
                    Log.d(TAG, "CONTACT_IS_AUTO_SYNC " + contact + " CONTACT_IS_AUTO_SYNC_SERVER_CONFIG " + contact_server);
                    
                    boolean check = false;
                    // Each && short-circuits, so the costlier steps (interval, contact count
                    // query, remind manager) run only when every earlier condition held.
                    check = Networks.isConnectionByNetworkStrategy(context, contactNetworkStrategy) && contact;
                    check = check && contact_server;
                    check = check && checkContactInternal();
                    // Contacts are auto-backed up only when at least 10 exist, for example 12
                    // passes and 9 does not.
                    check = check && queryContactCount(context) >= 10;
                    check = check && backupRemind.checkForContactAutoBackup();
                    Log.d(TAG, "checkForContactAutoBackup " + check);

                    if (check) {
                        // If the server is unreachable nothing is backed up, yet check stays true,
                        // so SMS and call log are still skipped this run.
                        boolean reachable = Utility.isServerReachable(context);
                        Log.d(TAG, "reachable " + reachable);
                        if (reachable) {
                            ReaperUtil.trackUserAction("autoSyncContact", "autobackup");
                            
                            // do the contact backup
                            AutoBackupExecutor.backupContact(context);
                            Log.d(TAG, "backupContact");
                        }
                    }

                    // check sms
                    boolean sms = SettingTools.readBoolean(context, "SMS_IS_AUTO_SYNC", false);
                    boolean sms_server = SettingTools.readBoolean(context, "SMS_IS_AUTO_SYNC_SERVER_CONFIG", true);
                    Log.d(TAG, "SMS_IS_AUTO_SYNC " + sms + " SMS_IS_AUTO_SYNC_SERVER_CONFIG " + sms_server);
                    
                    // at most one module is backed up per run
                    boolean smscheck = false;
                    // The SMS switches are read again here rather than reusing sms and sms_server;
                    // the values are logged above only.
                    if (!check) {
                        smscheck = Networks.isConnectionByNetworkStrategy(context, smsNetworkStrategy) && SettingTools.readBoolean(context, "SMS_IS_AUTO_SYNC", false);
                        smscheck = smscheck && SettingTools.readBoolean(context, "SMS_IS_AUTO_SYNC_SERVER_CONFIG", true);
                        smscheck = smscheck && checkSMSInternal();
                        smscheck = smscheck && backupRemind.checkForSmsAutoBackup();
                    }
                    Log.d(TAG, "checkForSmsAutoBackup " + smscheck);
                    
                    if (smscheck) {
                        boolean reachable = Utility.isServerReachable(context);
                        Log.d(TAG, "reachable " + reachable);
                        if (reachable) {
                            ReaperUtil.trackUserAction("autoBackupSms", "autobackup");
                            
                            // do the sms backup
                            AutoBackupExecutor.backupSMS(context);
                            Log.d(TAG, "backupSMS");
                        }
                    }

                    // check calllog
                    boolean callcheck = false;
                    // Call log is considered only when neither contact nor SMS passed its checks.
                    if (!check && !smscheck) {
                        callcheck = Networks.isConnectionByNetworkStrategy(context, calllogNetworkStrategy) && SettingTools.readBoolean(context, "CALLLOG_IS_AUTO_SYNC", false);
                        callcheck = callcheck && SettingTools.readBoolean(context, "CALLLOG_IS_AUTO_SYNC_SERVER_CONFIG", true);
                        callcheck = callcheck && checkCalllogInternal();
                        callcheck = callcheck && backupRemind.checkForCalllogAutoBackup();
                    }
                    Log.d(TAG, "checkForCalllogAutoBackup " + callcheck);
                    
                    if (callcheck) {
                        boolean reachable = Utility.isServerReachable(context);
                        Log.d(TAG, "reachable " + reachable);
                        if (reachable) {
                            ReaperUtil.trackUserAction("autoBackupCalllog", "autobackup");
                            
                            // do the calllog backup
                            AutoBackupExecutor.backupCalllog(context);
                            Log.d(TAG, "backupCalllog");
                        }
                    }
                }catch(Exception e) {
                	Log.d(TAG, "autobackup thread run exception", e);
                }

                // Reached on success and after any caught exception, so the flag and the
                // background count are always restored.
                bRunningCheck = false;

                // decrease background task
                ApplicationUtil.decreaseBackgroundTask(context);
            }
        }.start();

        success = true;
        return success;
    }
    
    /**
     * Posts system info to the terminalconfig endpoint and passes the response to AutoTaskService
     * until one attempt succeeds; the stored flag then stops further requests.
     */
    private void initNetworkConfig() {
    	final String TERMINAL_CONFIG_SET = "terminal_config_set";
        boolean configSet = SettingTools.readBoolean(context, TERMINAL_CONFIG_SET, false);
        if (!configSet) {
        	Log.d(TAG, "into initNetworkConfig");

        	try {
                JSONObject info = Activation.getSystemInfo(context);
                HttpURIMaker uriMaker = Utility.getActivityURIMaker(context, "v1/terminalconfig");
                String respStr = BaseNetWorker.doPost(context, uriMaker, info.toString());
                JSONObject json = new JSONObject(respStr);
                ConfigBaseService service = AutoTaskService.getInstance(context);
                service.resolveJson(json);
                // Saved only after resolveJson returns; any exception above leaves the flag false
                // so the next run tries again.
                SettingTools.saveBoolean(context, TERMINAL_CONFIG_SET, true);
            } catch (Exception e) {
            	Log.e(TAG, "initNetworkConfig#error", e);
            }
        }	
    }
    
    /**
     * A null, empty or non-numeric result such as "-1" becomes 0, which fails the 10-contact
     * check; a digit string too long for an int makes parseInt throw, and the thread's catch
     * handles it.
     */
    private int queryContactCount(Context context) {
        String contactNum = ContactUtil.doQueryLocalContactNumber(context);
        if (TextUtils.isEmpty(contactNum) || !TextUtils.isDigitsOnly(contactNum)) {
            contactNum = "0";
        }
        Log.d(TAG, "queryContactCount " + contactNum);
        return Integer.parseInt(contactNum);
    }

    /**
     * Unlike SMS and call log, the contact interval defaults to 0 minutes when no server value is
     * stored, so any contact backup more than a minute old passes.
     */
    private boolean checkContactInternal() {
        boolean c = false;

        long current = System.currentTimeMillis();
        long smsTime = SettingTools.readLong(context, "LAST_CONTACT_AUTO_BACKUP_TIME", 0L);
        int time = SettingTools.readInt(context, "CONTACT_AUTO_SYNC_INTERNAL_SERVER_CONFIG", 0);
        
        // Integer division truncates to whole minutes and the test is strict; with time 1440, 1440
        // minutes 59 seconds gives 1440 and fails, while 1441 minutes passes. A stored time of 0
        // always passes.
        c = (current - smsTime) / 1000 / 60 > time;

        Log.d(TAG, "checkContactInternal " + current + " " + smsTime + " " + time + " " + c);

        return c;
    }

    /**
     * Same elapsed-time test as the contact check, using the SMS keys and a one-day default.
     */
    private boolean checkSMSInternal() {
        boolean c = false;

        long current = System.currentTimeMillis();
        long smsTime = SettingTools.readLong(context, "LAST_SMS_AUTO_BACKUP_TIME", 0L);
        int time = SettingTools.readInt(context, "SMS_AUTO_SYNC_INTERNAL_SERVER_CONFIG", INTERNAL_MIMUTES);
        
        // For example, a backup 25 hours ago gives 1500 minutes, above 1440, so SMS may run.
        c = (current - smsTime) / 1000 / 60 > time;

        Log.d(TAG, "checkSMSInternal " + current + " " + smsTime + " " + time + " " + c);

        return c;
    }

    /**
     * Same elapsed-time test for the call log, with a one-day default interval.
     */
    private boolean checkCalllogInternal() {
        boolean c = false;

        long current = System.currentTimeMillis();
        long smsTime = SettingTools.readLong(context, "LAST_CALLLOG_AUTO_BACKUP_TIME", 0L);
        int time = SettingTools.readInt(context, "CALLLOG_AUTO_SYNC_INTERNAL_SERVER_CONFIG", INTERNAL_MIMUTES);
        
        c = (current - smsTime) / 1000 / 60 > time;

        Log.d(TAG, "checkCalllogInternal " + current + " " + smsTime + " " + time + " " + c);

        return c;
    }
}
