/*
 * Gatekeeping helpers for SMS write access that fall back to asking the user. isWriteSmsPermission
 * grants access only when SmsWriteOpUtil allows writes and a trial write through SmsUtil succeeds.
 * Otherwise it shows a dialog whose confirm button calls SmsUtil.checkDefaultSmsApplication to
 * request default-app status. isSYNCitDefaultSms hands default status back when this app holds it.
 */
package com.lenovo.leos.cloud.sync.row.sms.util;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.provider.Telephony;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.util.SmsWriteOpUtil;
import com.lenovo.leos.cloud.sync.row.common.view.Dialogs;

public class SmsCheckUtil {
	
    public static void showPermissionTipDialog(final Context context) {
        Dialog dialog = Dialogs.createCommonConfirmDialog(context,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_NEGATIVE:
                                dialog.cancel();
                                break;
                            case Dialog.BUTTON_POSITIVE:
                                dialog.cancel();
                                SmsUtil.checkDefaultSmsApplication(context);
                                break;

                            default:
                                break;
                        }
                    }
                }, R.string.notify_title, R.string.sms_no_permission_tip);
        dialog.show();
    }
    
	public static boolean isWriteSmsPermission(Context context) {
		boolean isAllow = false;
		// The trial write runs uncached and is skipped when isWriteEnabled is false, because &&
		// stops early.
		if (SmsWriteOpUtil.isWriteEnabled(context) && SmsUtil.checkWriteSmsPermission()) {
			isAllow = true;
		} else {
			showPermissionTipDialog(context);
		}
		return isAllow;
	}
	
	@TargetApi(19)
	public static boolean isSYNCitDefaultSms(Context context) {
		boolean isSyncit = false;
		// Returns true only when this package is the default, after starting the intent that
		// switches the default elsewhere.
		if (context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context))){
			SmsUtil.restoreDefaultSmsApplication(context);
			isSyncit = true;
		}
		return isSyncit;
	}

}
