package com.lenovo.leos.cloud.sync.row.common.auto;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How the local contacts differ from the last backup, as ILesyncService hands it to other apps:
 * counts of added, updated and deleted contacts, and whether a backup was ever made.
 */
public class BackupDiffInfo implements Parcelable {

    public int opAdd;
    public int opUpdate;
    public int opDelete;
    private boolean neverBackup;

    public BackupDiffInfo() {
    }

    private BackupDiffInfo(Parcel in) {
        opAdd = in.readInt();
        opUpdate = in.readInt();
        opDelete = in.readInt();
        neverBackup = in.readInt() != 0;
    }

    public void setNeverBackup(boolean neverBackup) {
        this.neverBackup = neverBackup;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(opAdd);
        dest.writeInt(opUpdate);
        dest.writeInt(opDelete);
        dest.writeInt(neverBackup ? 1 : 0);
    }

    public static final Parcelable.Creator<BackupDiffInfo> CREATOR = new Parcelable.Creator<BackupDiffInfo>() {
        @Override
        public BackupDiffInfo createFromParcel(Parcel in) {
            return new BackupDiffInfo(in);
        }

        @Override
        public BackupDiffInfo[] newArray(int size) {
            return new BackupDiffInfo[size];
        }
    };
}
