package com.lenovo.leos.cloud.sync.row.app.installer;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.row.app.utils.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Observable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Installs and removes packages without asking the user, through the platform's package-installer
 * sessions. Only an app holding INSTALL_PACKAGES / DELETE_PACKAGES (a system build) may do so;
 * otherwise instatll throws SecurityException, which callers take as "silent install unavailable".
 * Observers get a Bundle: "packageName", "resultCode" (PackageManager codes: 1 success, -2 invalid
 * APK, -4 no storage, -13 conflict, -110 other) and "resultDescription" ("INSTALL_SUCCEEDED" or
 * the failure's name).
 */
public class PackageInstaller extends Observable {
    private static final String ACTION_RESULT = "com.lenovo.leos.cloud.sync.row.app.installer.RESULT.";
    private static final int UNINSTALL_WAIT_SECONDS = 60;
    private static final AtomicInteger requestCodes = new AtomicInteger();

    private final Context context;

    public PackageInstaller(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Starts the install; its outcome reaches the observers.
     */
    public void instatll(String apkPath, String packageName) throws Exception {
        android.content.pm.PackageInstaller installer = getInstaller(Manifest.permission.INSTALL_PACKAGES);
        android.content.pm.PackageInstaller.SessionParams params = new android.content.pm.PackageInstaller.SessionParams(
                android.content.pm.PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(packageName);
        android.content.pm.PackageInstaller.Session session = installer.openSession(installer.createSession(params));
        File apk = new File(apkPath);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(apk);
            out = session.openWrite("base.apk", 0, apk.length());
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            session.fsync(out);
            out.close();
            out = null;
            session.commit(resultSender(new ResultReceiver(packageName, null)));
        } catch (Exception e) {
            session.abandon();
            throw e;
        } finally {
            IOUtils.cleanup(in, out);
            session.close();
        }
    }

    /**
     * Removes the package and waits for the outcome, so it must not run on the UI thread.
     */
    public boolean uninstall(String packageName) {
        try {
            android.content.pm.PackageInstaller installer = getInstaller(Manifest.permission.DELETE_PACKAGES);
            ResultReceiver receiver = new ResultReceiver(packageName, new CountDownLatch(1));
            installer.uninstall(packageName, resultSender(receiver));
            return receiver.done.await(UNINSTALL_WAIT_SECONDS, TimeUnit.SECONDS) && receiver.resultCode == 1;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Observable only tells observers after setChanged, which callers outside cannot reach.
     */
    @Override
    public void notifyObservers(Object data) {
        setChanged();
        super.notifyObservers(data);
    }

    private android.content.pm.PackageInstaller getInstaller(String permission) throws NoSuchMethodException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw new NoSuchMethodException("No package installer sessions before Android 5.0");
        }
        if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException(permission + " is not granted");
        }
        return context.getPackageManager().getPackageInstaller();
    }

    /**
     * The platform answers through this one-shot broadcast.
     */
    private IntentSender resultSender(ResultReceiver receiver) {
        int requestCode = requestCodes.incrementAndGet();
        String action = ACTION_RESULT + requestCode;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, new IntentFilter(action));
        }
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender();
    }

    /**
     * Turns the platform's status into the install codes; an install result goes to the
     * observers, an uninstall result to the waiting caller.
     */
    private class ResultReceiver extends BroadcastReceiver {
        private final String packageName;
        private final CountDownLatch done;
        private volatile int resultCode;

        ResultReceiver(String packageName, CountDownLatch done) {
            this.packageName = packageName;
            this.done = done;
        }

        @Override
        public void onReceive(Context c, Intent intent) {
            c.unregisterReceiver(this);
            String description;
            switch (intent.getIntExtra(android.content.pm.PackageInstaller.EXTRA_STATUS,
                    android.content.pm.PackageInstaller.STATUS_FAILURE)) {
                case android.content.pm.PackageInstaller.STATUS_SUCCESS:
                    resultCode = 1;
                    description = "INSTALL_SUCCEEDED";
                    break;
                case android.content.pm.PackageInstaller.STATUS_FAILURE_INVALID:
                    resultCode = -2;
                    description = "INSTALL_FAILED_INVALID_APK";
                    break;
                case android.content.pm.PackageInstaller.STATUS_FAILURE_STORAGE:
                    resultCode = -4;
                    description = "INSTALL_FAILED_INSUFFICIENT_STORAGE";
                    break;
                case android.content.pm.PackageInstaller.STATUS_FAILURE_CONFLICT:
                    resultCode = -13;
                    description = "INSTALL_FAILED_CONFLICTING_PROVIDER";
                    break;
                default:
                    resultCode = -110;
                    description = "INSTALL_FAILED_INTERNAL_ERROR";
            }
            if (done != null) {
                done.countDown();
                return;
            }
            Bundle data = new Bundle();
            data.putString("packageName", packageName);
            data.putInt("resultCode", resultCode);
            data.putString("resultDescription", description);
            notifyObservers(data);
        }
    }
}
