/*
 * Turns finished auto-task result bundles into tracking events, saved timestamps and
 * notifications. For a contact run, it reads change counts from the backup and restore bundles and
 * assembles a summary of group, contact and merge sections. It records the contact auto-backup
 * time only when that summary is non-trivial. For the other modules, it records timestamps and
 * posts a notification that opens the main screen when new items were added. All methods are
 * static and keep no state between calls.
 */
package com.lenovo.leos.cloud.sync.row.common.auto.backup;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.sync.common.message.Messagebuilder;
import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.Config;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;

public abstract class AutoBackupMessageBuilder {

    public static final String TAG = "AutoBackupMessageBuilder";

    /**
     * Missing counts read as zero: the group keys through an explicit default, the others through
     * Bundle's own default. A side contributes text only if its result is 0 and its counts sum
     * above zero.
     */
    public static void buildContactTaskMessage(Context context, Bundle backupBundle, Bundle restoreBundle) {
        ReaperUtil.trackUserAction("autoSyncContactFinish", "autobackup");
        int backupResult = backupBundle.getInt("result");
        int restoreResult = restoreBundle.getInt("result");
        
        Messagebuilder messagebuilder = Messagebuilder.newMessageBuilder(context);
        StringBuilder removeTailTxt = new StringBuilder();
        if (backupResult == 0) {
            int addCount = backupBundle.getInt("countOfAdd");
            int delCount = backupBundle.getInt("countOfDel");
            int updateCount = backupBundle.getInt("countOfUpdate");
            int localMergeCount = backupBundle.getInt("countOfLocalMerge");
            int cloudMergeCount = backupBundle.getInt("countOfCloudMerge");
            int groupAddCount = backupBundle.getInt("countOfGroupAdd", 0);
            int groupUpdateCount = backupBundle.getInt("countOfGroupUpdate", 0);
            int groupDelCount = backupBundle.getInt("countOfGroupDelete", 0);
            
            // Example: add 2, update 1 and everything else 0 give a total of 3. The group part is
            // skipped, and only the contact part is appended, built from head tip_contact_cloud_3
            // with counts 2, 1 and 0 in add, update, delete order.
            int totalCount = addCount
                    + delCount + updateCount + localMergeCount
                    + cloudMergeCount + groupAddCount
                    + groupUpdateCount + groupDelCount;
            
            if (totalCount > 0) {
                boolean isGroupNotZero = false;
                // Group text comes first, and the contact part gets a leading comma only when
                // group text was written.
                if((groupAddCount+groupUpdateCount+groupDelCount)>0){
                	String head = context.getString(R.string.tip_group_cloud_3);
                    String strGroupMsg = messagebuilder.buildWithHead(head, groupAddCount, groupUpdateCount,groupDelCount);
                    Log.d(TAG, "group message:"+strGroupMsg +",head:"+head+",isLanguage ru:"+Messagebuilder.isLanguage(context, "ru"));
                    // Rewrites one fixed word in the group text into a longer fixed phrase.
                    // String.replace leaves the text unchanged when the word is absent, whatever
                    // the locale.
                    strGroupMsg = strGroupMsg.replace("\u0434\u043e\u0431\u0430\u0432\u043b\u0435\u043d\u043e",
                            "\u0434\u043e\u0431\u0430\u0432\u043b\u0435\u043d\u043e \u0433\u0440\u0443\u043f\u043f");
                    Log.d(TAG, "strGroupMsg:"+strGroupMsg);
                    removeTailTxt.append(strGroupMsg);
                    isGroupNotZero = true;
                }
                if (addCount + delCount + updateCount > 0) {
                    if(isGroupNotZero){
                        removeTailTxt.append(", ");
                    }
                    String head = context.getString(R.string.tip_contact_cloud_3);
                    removeTailTxt.append(messagebuilder.buildWithHead(head, addCount, updateCount,delCount));
                }

                if (localMergeCount > 0) {
                    removeTailTxt.append(", "+context.getString(R.string.tip_merg_contact_phone_2)).append(localMergeCount);
                }
                if (cloudMergeCount > 0) {
                    removeTailTxt.append(", "+context.getString(R.string.tip_merg_contact_cloud_2)).append(cloudMergeCount);
                }
            }
        }

        if (restoreResult == 0) {
        	
            int addCount = restoreBundle.getInt("countOfAdd");
            int delCount = restoreBundle.getInt("countOfDel");
            int updateCount = restoreBundle.getInt("countOfUpdate");
            int localMergeCount = restoreBundle.getInt("countOfLocalMerge");
            int cloudMergeCount = restoreBundle.getInt("countOfCloudMerge");
            int groupAddCount = restoreBundle.getInt("countOfGroupAdd", 0);
            int groupUpdateCount = restoreBundle.getInt("countOfGroupUpdate", 0);
            int groupDelCount = restoreBundle.getInt("countOfGroupDelete", 0);

            // Summed the same way as the backup side, so a restore with only merge counts still
            // passes the total check.
            int totalCount = addCount
                    + delCount + updateCount + localMergeCount
                    + cloudMergeCount + groupAddCount
                    + groupUpdateCount + groupDelCount;
            if (totalCount > 0) {
            	// The semicolon separates the restore part from the backup part only when the
            	// backup already wrote something, so a restore-only summary has no leading
            	// separator.
            	if(removeTailTxt.length()>1){
            		removeTailTxt.append("; ");
            	}
                boolean isGroupNotZero = false;
                if((groupAddCount+groupUpdateCount+groupDelCount)>0){
                	// The restore side uses the phone heads for its group and contact parts, where
                	// the backup side used the cloud heads. The merge labels are the same on both
                	// sides.
                	String head = context.getString(R.string.tip_group_phone_3);
                    String strGroupMsg = messagebuilder.buildWithHead(head, groupAddCount, groupUpdateCount,groupDelCount);
                    removeTailTxt.append(strGroupMsg);
                    isGroupNotZero = true;
                }
                if (addCount + delCount + updateCount > 0) {
                    if(isGroupNotZero){
                        removeTailTxt.append(", ");
                    }
                    String head = context.getString(R.string.tip_contact_phone_3);
                    removeTailTxt.append(messagebuilder.buildWithHead(head, addCount, updateCount,delCount));
                }

                if (localMergeCount > 0) {
                    removeTailTxt.append(", "+context.getString(R.string.tip_merg_contact_phone_2)).append(localMergeCount);
                }
                if (cloudMergeCount > 0) {
                    removeTailTxt.append(", "+context.getString(R.string.tip_merg_contact_cloud_2)).append(cloudMergeCount);
                }
                
            }
        }
        // When both results are nonzero, or every count is zero, nothing is appended and the time
        // is not saved.
        if (removeTailTxt.length() > 1) {
        	SettingTools.saveLong(context, "LAST_CONTACT_AUTO_BACKUP_TIME", System.currentTimeMillis());
        }
    }

    /**
     * Acts only on a result of 0. Modules 1 and 2 each store two current-time values and send a
     * tracking event before any notification, and post a notification only when the added count is
     * above zero. Module values other than 1, 2 and 6 are ignored.
     */
    public static void buildNormalTaskMessage(Context context, Bundle prgBundle) {
        int modelInttype = prgBundle.getInt("taskModIntKey");
        int result = prgBundle.getInt("result");
        if (result == 0) {
            int addCount = prgBundle.getInt("countOfAdd");
            
            if(modelInttype == 1){//短信
            	ReaperUtil.trackUserAction("autoBackupSmsFinish", "autobackup");
            	SettingTools.saveLong(context, "LAST_SMS_AUTO_BACKUP_TIME", System.currentTimeMillis());
            	SettingTools.saveLong(context, "CHECK_SMS_LAST_AUTO_BACKED_TIME", System.currentTimeMillis());
            	if(addCount>0){
            		showSMSNotification(context, modelInttype, addCount);
            	}
            }else if(modelInttype == 6){//彩信
            	if(addCount>0){
            		showMMSNotification(context, modelInttype, addCount);
            	}
            }else if(modelInttype == 2){//通话记录
            	SettingTools.saveLong(context, "CHECK_CALLLOG_LAST_AUTO_BACKED_TIME", System.currentTimeMillis());
            	SettingTools.saveLong(context, "LAST_CALLLOG_AUTO_BACKUP_TIME", System.currentTimeMillis());
            	ReaperUtil.trackUserAction("autoBackupCalllogFinish", "autobackup");
            	if(addCount>0){
            		showCalllogNotification(context, modelInttype, addCount);
            	}
            }
        }
    }
    protected static void showSMSNotification(Context context,int modelInttype,int addCount) {
        showNotification(context, modelInttype, context.getString(R.string.tip_auto_backup_sms_success),
                context.getString(R.string.tip_sms_cloud_3), addCount);
    }
    
    protected static void showMMSNotification(Context context,int modelInttype,int addCount) {

    }
    protected static void showCalllogNotification(Context context,int modelInttype,int addCount) {
        showNotification(context, modelInttype, context.getString(R.string.tip_auto_backup_calllog_success),
                context.getString(R.string.tip_calllog_cloud_3), addCount);
    }

    /**
     * One notification per module (its id is the module's), e.g. "3 added cloud messages"; a tap
     * opens the main screen.
     */
    private static void showNotification(Context context, int id, String title, String head, int addCount) {
        // The content text passes only the added count, with zero for the other two counts.
        // setAutoCancel removes the notification once it is tapped.
        PendingIntent pi = PendingIntent.getActivity(context, 0, new Intent(context, Config.mainActivity), 0);
        Notification n = new Notification.Builder(context).setSmallIcon(R.drawable.notification_logo)
                .setContentTitle(title)
                .setContentText(Messagebuilder.newMessageBuilder(context).buildWithHead(head, addCount, 0, 0))
                .setContentIntent(pi).setAutoCancel(true).build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, n);
    }
}
