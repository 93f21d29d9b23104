/*
 * Service that refuses binding: onBind returns null, and nothing else is overridden.
 */
package com.lenovo.leos.cloud.sync.row.sms.serivce;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HeadlessSmsSendService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		
		return null;
	}

}
