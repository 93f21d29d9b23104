/*
 * Writes the selected apps to a local backup archive in three steps: the metadata, a request file
 * listing every app, then each package copied with per-item progress. start drives the run, always
 * sends the finish notice and the analytics event, and removes the written files whenever the
 * result is nonzero at that point. The result codes set here are 110 when the device reports no
 * local apps, 1 on cancel, 7 on an I/O failure and 2 on any other error. cancel flags the task and
 * deletes the files on a separate thread, while the copy loop stops at its next progress callback.
 */
package com.lenovo.leos.cloud.sync.row.app.task;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.row.app.protocol.AppBackupRequest;
import com.lenovo.leos.cloud.sync.row.common.sdcard.io.AppPackageFileWriterV2;
import com.lenovo.leos.cloud.sync.row.common.util.Devices;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;

public class AppSDcardBackupTask extends AppTaskAdapter {
    
    private AppPackageFileWriterV2 writer = new AppPackageFileWriterV2(MODE_NAME, DFT_EXPORT_FORMAT);
    private long time = 0;
    /**
     * Taken from the list at construction (0 for a null list) and paired with time to identify the
     * files that deleteFile removes.
     */
    private int count = 0;
    
    /**
     * @param list all selected App  
     */
    public AppSDcardBackupTask(Context context, long time, List<AppInfo> list) {
        super(context, list);
        this.time = time;
        if(list!=null){
            count = list.size();
        }
    }
    
    @Override
    public int start() {
        try {
            startTime = System.currentTimeMillis();
            Log.d("butnet", "AppSDcardBackupTask start "+startTime);
            setProgressStatus(1);
            startAppSDCardBackup();
        } finally {
            Log.d("butnet", "AppSDcardBackupTask finish "+(isCancelled() ? 1 : result));
            // The finish notice and the analytics record run even when the backup throws; file
            // cleanup follows only for a nonzero result.
            notifyFinish();
            reaperRecord("SAPB");
            //删除写入的本地文件
            if(result != 0){
                try {
                    writer.deleteFile(time, count);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        // Checked after the finally block, so the analytics event above records the earlier result
        // while the caller receives 1.
        if (isCancelled()) {
            result = 1;
        }
        return result;
    }
    
    private void startAppSDCardBackup() { 
        AppBackupRequest mAppPackageRequestBody = new AppBackupRequest(); //用于写文件的request
        setProgressStatus(AppTaskAdapter.STATUS_ONGOING_BACKUP_DOING);
        if (Devices.localAppList(context, false).size() < 1) { // no app installed
            result = 110;
            return;
        } else {
            try {
                 for(int i=0;i< appInfos.size();i++){
                            mAppPackageRequestBody.addApp(appInfos.get(i));
                 }
                // Metadata is written first, using the same count and time that deleteFile later
                // uses to find the archive files.
                writeMetaInfo(mAppPackageRequestBody);
                writer.writeToFile(mAppPackageRequestBody,1,time,appInfos.size(),true);
                writer.copyToFile(appInfos, time,new AppPackageFileWriterV2.ProgressListener() {
                    
                    @Override
                    public void onUpdate(int index) throws Exception {
                        if (isCancelled()) {
                            // Throwing aborts copyToFile from inside its loop; the catch below
                            // turns this into result 1.
                            throw new PendingIntent.CanceledException(); //定义取消异常抛出
                        }
                        notifyProgress(index);
                    }
                });
                mAppPackageRequestBody.clearData(); //清除基本信息
            } catch (PendingIntent.CanceledException e) {
                result = 1;
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
                result = 2;
            } catch (JSONException e) {
                e.printStackTrace();
                result = 2;
            } catch (IOException e) {
                e.printStackTrace();
                result = 7;
            } catch (Exception e) {
                e.printStackTrace();
                result = 2;
            }
        }
    }

    // 写入备份的基本信息
    private void writeMetaInfo(AppBackupRequest mAppPackageRequestBody)throws JSONException, IOException {
        mAppPackageRequestBody.putNumberToJSONroot(appInfos.size()); // 加入项目数目
        mAppPackageRequestBody.putTimeToJSONroot(time); // 加入备份时间
        mAppPackageRequestBody.putCatogaryToJSONroot("app"); // 加入备份类目
        writer.writeMetaData(time, appInfos.size(), "app");
    }
    
    @Override
    protected void addOtherFinishParam(Bundle b) {
        // Reports the number of selected apps, not a count of files actually copied, together with
        // the milliseconds elapsed since start.
        int successNumber = appInfos.size();
        b.putInt("countOfAdd", successNumber);
        long costTime = System.currentTimeMillis()-startTime;
        b.putLong("costTime", costTime);
    }
    
    @Override
    public void cancel(){
        super.cancel();
        // Deletion runs on its own thread so that cancel returns at once; it can overlap a copy
        // that is still in progress.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    writer.deleteFile(time, count);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
