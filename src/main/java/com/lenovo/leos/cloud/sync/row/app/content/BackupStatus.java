package com.lenovo.leos.cloud.sync.row.app.content;

/**
 * One package of the v3/backupcheck answer with its status and, for a backed-up app, the time of
 * its last data backup.
 */
public class BackupStatus {
    private final String packageName;
    private final Status status;
    private final String dataTime;

    public BackupStatus(String packageName, Status status) {
        this(packageName, status, null);
    }

    public BackupStatus(String packageName, Status status, String dataTime) {
        this.packageName = packageName;
        this.status = status;
        this.dataTime = dataTime;
    }

    public String getPackageName() {
        return packageName;
    }

    public Status getStatus() {
        return status;
    }

    public String getDataTime() {
        return dataTime;
    }
}
