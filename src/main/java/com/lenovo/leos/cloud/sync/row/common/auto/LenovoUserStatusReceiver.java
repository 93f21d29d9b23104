/*
 * Handles account and push-address broadcasts. Address-change actions only reload the statistics
 * when the UI is running, then stop. Any other action is treated as a login-status change. A new
 * thread reads the login status, tracks the event, and notifies registered listeners. On login it
 * also turns off auto-sync when the user name differs from the last one stored. Meanwhile
 * onStatusChanged resets the saved restore server version and refreshes cached statistics, and the
 * reporting user id is updated.
 */
package com.lenovo.leos.cloud.sync.row.common.auto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.lsf.lenovoid.LOGIN_STATUS;
import com.lenovo.lsf.lenovoid.LenovoIDApi;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

public class LenovoUserStatusReceiver extends BroadcastReceiver {
    
    private static final String TAG = "StatusReceiver";

    /**
     * Actions handled as an address change, matched by exact string equality.
     */
    private static final String[] ADDRESS_CHANGED = new String[] {
        "com.lenovo.leos.pushengine.AddressChange",
        "android.intent.action.PUSHUSER_STATUS"
        };
    void onStatusChanged(Context context) {
        // Written even when the UI is not running.
        SettingTools.saveLong(context, "contact_restore_server_version", -1L);
        //判断UI是否运行，如果有运行，就进行处理
        if (AppInitWork.getInstance(context).isUiRuning()) {
            StatisticsInfoDataSource stateInfo = StatisticsInfoDataSource.getInstance(context);
            // Both prepare-operate entries are emptied before the reloads below refill them.
            stateInfo.getStatisticsData().put("PREPARE_OPERATE_BACKUP", "");
            stateInfo.getStatisticsData().put("PREPARE_OPERATE_RESTORE", "");
            stateInfo.reloadCloudData();//首先清空数据，然后重新加载
            stateInfo.loadUsername();//加载用户名
            stateInfo.doLoadPrepareOperateLocalNumber();
            stateInfo.doLoadPrepareOperateCloudNumber();// 加载云端号码数
        }
    }
    
    /**
     * Linear exact match; a null action matches nothing, since equals(null) is false.
     */
    boolean isAddressChanged(String action) {
        for (int i = 0; i < ADDRESS_CHANGED.length; i++) {
            if (ADDRESS_CHANGED[i].equals(action)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (isAddressChanged(action)) {
                Log.d(TAG, "received address changed!");
                if (AppInitWork.getInstance(context).isUiRuning()) {
                    StatisticsInfoDataSource.getInstance(context).reloadData();
                }
                return;
            }

            // Runs on its own thread, so onStatusChanged and setUserId may finish before or after
            // the listeners are notified.
            recordUserAction(context);
            onStatusChanged(context);
            ReaperUtil.setUserId(Utility.getUserId(context));
        }
    }

    /**
     * Zeroes the stored call-log and SMS check and auto-backup times so a new user's history
     * starts empty.
     */
    private void resetSelections(Context context) {
        SettingTools.saveLong(context, "CHECK_CALLLOG_LAST_BACKED_TIME", 0L);
        SettingTools.saveLong(context, "CHECK_CALLLOG_SUMTIME", 0L);
        SettingTools.saveLong(context, "CHECK_SMS_LAST_BACKED_TIME", 0L);
        SettingTools.saveLong(context, "CHECK_SMS_SUMTIME", 0L);
        //reset智能备份记录
        SettingTools.saveLong(context, "LAST_SMS_AUTO_BACKUP_TIME", 0L);
        SettingTools.saveLong(context, "LAST_CALLLOG_AUTO_BACKUP_TIME", 0L);
        SettingTools.saveLong(context, "CHECK_CALLLOG_LAST_AUTO_BACKED_TIME", 0L);
        SettingTools.saveLong(context, "CHECK_SMS_LAST_AUTO_BACKED_TIME", 0L);    
    }
    

    public interface LsfUserStatusObservable{
        void onLsfLogin();
        void onLsfLogout();
    }
    
    /**
     * Process-wide registry of login listeners; every method is synchronized on the single
     * instance.
     */
    public static class LsfUserStatusObserver {
        private static LsfUserStatusObserver selfInstance;
        private List<LsfUserStatusObservable> observables = new ArrayList<LenovoUserStatusReceiver.LsfUserStatusObservable>();
        private LsfUserStatusObserver() {}
        
        public synchronized static LsfUserStatusObserver getInstance(){
            if (selfInstance == null) {
                selfInstance = new LsfUserStatusObserver();
            }
            return selfInstance;
        }
        
        public synchronized void addObservable(LsfUserStatusObservable lsfUserStatusOberver){
            // Duplicates, judged by equals, are added only once.
            if (!observables.contains(lsfUserStatusOberver)) {
                observables.add(lsfUserStatusOberver);
            }
        }
        
        public synchronized void removeObservable(LsfUserStatusObservable lsfUserStatusOberver){
            observables.remove(lsfUserStatusOberver);
        }
        
        public synchronized void notifyObservable(boolean isLogin){
            try {
                // Iterates over an array copy, so a listener that removes itself during the
                // callback changes the list, not the loop; callbacks run while the lock is held.
                for (LsfUserStatusObservable lsfUserStatusOberver : observables.toArray(new LsfUserStatusObservable[0])) {
                    if (isLogin) {
                        lsfUserStatusOberver.onLsfLogin();
                    }else {
                        lsfUserStatusOberver.onLsfLogout();
                    }
                }
            } catch (ConcurrentModificationException e) {
                e.printStackTrace();
            }
            
        }
    }

    private void recordUserAction(final Context context) {
        new Thread(new Runnable() {
            public void run() {
                // Any status other than OFFLINE is handled as a login.
                if (LenovoIDApi.getStatus(context) == LOGIN_STATUS.OFFLINE) {
                    ReaperUtil.trackUserAction("accountLogout");
                    LsfUserStatusObserver.getInstance().notifyObservable(false);
                }else {
                    ReaperUtil.trackUserAction("accountLogin");
                    LsfUserStatusObserver.getInstance().notifyObservable(true);
                    checkAndResetSyncSetting(context);
                }
            }
        }).start();
    }

    private void checkAndResetSyncSetting(Context context) {
        // The default "" makes the first login with a non-empty name count as a user change.
        String lastLoginUser = SettingTools.readString(context, "EASY_SYNC_LAST_LOGIN_USERNAME", "");
        String curLoginUser = Utility.getUserName(context);
        // Compared case-insensitively. On a change, all four auto-sync switches are turned off,
        // the new name is stored and the selections are reset.
        if (!lastLoginUser.equalsIgnoreCase(curLoginUser)) {
            SettingTools.saveBoolean(context, "EASY_SYNC_SETTING_AUTO_SYNC", false);
            SettingTools.saveBoolean(context, "CONTACT_IS_AUTO_SYNC", false);
            SettingTools.saveBoolean(context, "SMS_IS_AUTO_SYNC", false);
            SettingTools.saveBoolean(context, "CALLLOG_IS_AUTO_SYNC", false);
            SettingTools.saveString(context, "EASY_SYNC_LAST_LOGIN_USERNAME", curLoginUser);
            resetSelections(context);
        }   
    }
}
