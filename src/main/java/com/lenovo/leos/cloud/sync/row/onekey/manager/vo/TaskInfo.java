/*
 * Carries one task's id, status, progress, result code, message and finish extras between
 * components, either as a Parcelable or through Java serialization. writeToParcel and CREATOR must
 * handle the same fields in the same order. The task reference is not written to the parcel, so a
 * copy rebuilt by CREATOR has task null.
 */
package com.lenovo.leos.cloud.sync.row.onekey.manager.vo;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.lenovo.leos.cloud.sync.row.common.task.Task;

import java.io.Serializable;

public class TaskInfo implements Parcelable, Serializable{
	private static final long serialVersionUID = -1550061972322330014L;
	public String _id;
    public Task task;
    public int status;
    public int progress;
    public int result;
    public String message;
    public Bundle finishBundle;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the parcel format: _id, status, progress, result, message,
        // finishBundle. Any field added here must be read at the same position in
        // createFromParcel.
        dest.writeString(_id);
        dest.writeInt(status);
        dest.writeInt(progress);
        dest.writeInt(result);
        dest.writeString(message);
        dest.writeBundle(finishBundle);
    }

    public static final Parcelable.Creator<TaskInfo> CREATOR = new Parcelable.Creator<TaskInfo>() {

        @Override
        public TaskInfo createFromParcel(Parcel source) {
            TaskInfo info = new TaskInfo();
            info._id = source.readString();
            info.status = source.readInt();
            info.progress = source.readInt();
            info.result = source.readInt();
            info.message = source.readString();
            info.finishBundle = source.readBundle();
            return info;
        }

        @Override
        public TaskInfo[] newArray(int size) {
            return new TaskInfo[size];
        }
        
    };
    
    @Override
    public String toString() {
        return "TaskInfo [_id=" + _id + ", task=" + task + ", status=" + status
                + ", progress=" + progress + ", result=" + result + ", message="
                + message + ", finishBundle=" + finishBundle + "]";
    }
    
}
