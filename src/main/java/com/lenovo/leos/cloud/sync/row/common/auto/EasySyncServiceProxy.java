/*
 * Obtains the contact backup difference and reports it through EasySyncCallback, either computed
 * in-process or fetched from the sync app's bound service. When the caller is the sync app itself,
 * or binding fails, queryLocalBackupResult builds the result and calls onFinish synchronously on
 * the caller's thread. Otherwise the answer arrives later in onServiceConnected. That method asks
 * the remote service for the diff, reports onFinish or onFail, and then unbinds. Static fields
 * hold the latest connection and remote proxy, shared by all calls.
 */
package com.lenovo.leos.cloud.sync.row.common.auto;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.lenovo.leos.cloud.sync.row.common.task.vo.BackupResult;
import com.lenovo.leos.cloud.sync.row.contact.manager.ContactMetadataManager;
import com.lenovo.leos.cloud.sync.row.contact.manager.impl.ContactMetadataManagerImpl;

public abstract class EasySyncServiceProxy {

    private static final String EASY_SYNC_PACKAGE_NAME = "com.lenovo.leos.cloud.sync.row";
    private static final String EASY_SYNC_SERVICE_NAME = "com.lenovo.leos.cloud.sync.row.AUTO_SYNC";
    /**
     * Set when the service connects and cleared when it disconnects.
     */
    private static ILesyncService remoteService = null;
    /**
     * Holds only the connection from the latest bind; unbind releases that one, so an earlier
     * connection's reference is replaced.
     */
    private static ServiceConnection conn;

    private static boolean bind(Context context, EasySyncCallback callback) {
        EasySyncServiceConnection connection = new EasySyncServiceConnection(callback);
        // The connection keeps the context so it can unbind itself from onServiceConnected.
        connection.context = context;
        conn = connection;
        Intent service = new Intent(EASY_SYNC_SERVICE_NAME);
        // Since Android 5 a service is bound only by an explicit intent.
        service.setPackage(EASY_SYNC_PACKAGE_NAME);
        return context.bindService(service, conn, Context.BIND_AUTO_CREATE);
    }
    
    private static void unbind(Context context) {
        context.unbindService(conn);
    }

    /**
     * Maps BackupResult to BackupDiffInfo: neverBackup is the negation of backuped, and the add,
     * update and delete counts are copied as they are.
     */
    private static void queryLocalBackupResult(Context context, EasySyncCallback callback) {
        ContactMetadataManager manager = new ContactMetadataManagerImpl();
        BackupResult bResult = manager.checkBackup(context);
        BackupDiffInfo diffInfo = new BackupDiffInfo();
        diffInfo.setNeverBackup(!bResult.backuped);
        diffInfo.opUpdate = bResult.opUpdate;
        diffInfo.opDelete = bResult.opDelete;
        diffInfo.opAdd = bResult.opAdd;
        callback.onFinish(diffInfo);
    }

    public static void queryBackupResult(Context context, EasySyncCallback callback) {
        // Compares the calling app's own package name with the sync app's package to choose the
        // in-process path.
        if (EASY_SYNC_PACKAGE_NAME.equals(context.getApplicationInfo().packageName)) {
            queryLocalBackupResult(context, callback);
        } else {
            // A false return means no connection callback will come, so the result is computed
            // locally; true means the callback arrives later.
            if (!bind(context, callback)) {
                queryLocalBackupResult(context, callback);
            }
        }
    }

    public interface EasySyncCallback {
        
        void onFinish(BackupDiffInfo info);
        
        void onFail(String error);
    }
    
    private static class EasySyncServiceConnection implements ServiceConnection {

        private EasySyncCallback callback;
        private Context context;
        
        public EasySyncServiceConnection(EasySyncCallback callback) {
            this.callback = callback;
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            remoteService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            remoteService = ILesyncService.Stub.asInterface(service);
            try {
                callback.onFinish(remoteService.getContactDiff());
            } catch (RemoteException e) {
                e.printStackTrace();
                callback.onFail("invoke remote service failed.");
            } finally {
                // Unbinding in finally releases the service after a single query whether the
                // remote call succeeded or failed, so each bind serves exactly one query.
                context.unbindService(this);
            }
        }
        
    }
}
