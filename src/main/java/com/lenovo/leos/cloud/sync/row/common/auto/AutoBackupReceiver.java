/*
 * On each broadcast, gets the shared contact and SMS backup managers and puts each through the
 * same gate: the interval-rate check, then the cycle check, then the network-and-login check. Only
 * when all three pass does it call backup(). Contacts are handled first and SMS second,
 * independently, and a failed check skips the later checks for that manager only.
 */
package com.lenovo.leos.cloud.sync.row.common.auto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AutoBackupReceiver extends BroadcastReceiver {

    public static final int CONTACT_NOTIFICATION_ID = 1;
    public static final int SMS_NOTIFICATION_ID = 0;
    private AutoBackupManager contactBackupManager;
    private AutoBackupManager smsBackupManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        contactBackupManager = AutoBackupContact.getInstance(context);
        smsBackupManager = AutoBackupSms.getInstance(context);
        if (contactBackupManager.checkIntervalRate()) {
            if (contactBackupManager.checkCycle()) {
                if (contactBackupManager.checkNetworkAndLogin()) {
                    contactBackupManager.backup();
                }
            }
        }
        if (smsBackupManager.checkIntervalRate()) {
            if (smsBackupManager.checkCycle()) {
                if (smsBackupManager.checkNetworkAndLogin()) {
                    smsBackupManager.backup();
                }
            }
        }
    }
}
