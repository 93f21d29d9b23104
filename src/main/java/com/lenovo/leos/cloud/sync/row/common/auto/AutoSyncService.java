/*
 * Bound service that reports contact backup differences to clients through the ILesyncService
 * binder and runs the app's shared initialization when created. Each getContactDiff call runs a
 * fresh metadata check and copies its add, update and delete counts into a BackupDiffInfo, marking
 * it never-backed-up when the check reports no backup.
 */
package com.lenovo.leos.cloud.sync.row.common.auto;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.common.task.vo.BackupResult;
import com.lenovo.leos.cloud.sync.row.contact.manager.ContactMetadataManager;
import com.lenovo.leos.cloud.sync.row.contact.manager.impl.ContactMetadataManagerImpl;

public class AutoSyncService extends Service {

    private static final String TAG = "AutoSyncService";
    public static final String AUTO_SYNC_WORKER_THREAD = "AutoSyncWorkerThread";

    private final ILesyncService.Stub binder = new ILesyncService.Stub() {

        @Override
        public BackupDiffInfo getContactDiff() throws RemoteException {
            ContactMetadataManager manager = new ContactMetadataManagerImpl();
            BackupResult info = manager.checkBackup(getApplicationContext());
            BackupDiffInfo diffInfo = new BackupDiffInfo();
            diffInfo.setNeverBackup(!info.backuped);
            diffInfo.opUpdate = info.opUpdate;
            diffInfo.opDelete = info.opDelete;
            diffInfo.opAdd = info.opAdd;
            return diffInfo;
        }
    };

    /**
     * Obtained when the service object is constructed, while init() runs only in onCreate.
     */
    public final AppInitWork initWork = AppInitWork.getInstance(this);

    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "AutoSyncService onCreate start");
        initWork.init();
        Log.d(TAG, "AutoSyncService onCreate end");
    }

    public IBinder onBind(Intent intent) {
        return this.binder;
    }
}
