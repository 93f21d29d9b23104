package com.lenovo.leos.cloud.sync.row.app.content;

/**
 * Cloud state of an installed app, as v3/backupcheck reports it: its APK is not on the server, is
 * on the server but not linked to this user, is backed up, or the server holds a newer version.
 */
public enum Status {
    NOT_EXISTS, EXISTS, BACKUPED, NEW_VERSION
}
