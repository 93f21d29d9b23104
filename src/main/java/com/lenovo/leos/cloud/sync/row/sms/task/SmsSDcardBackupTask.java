/*
 * Writes every local text message into a zip package on the SD card, together with a metadata
 * entry. start sets up progress and runs startSDCardBackupSms, which queries the message count,
 * fills a backup request header, and then walks all messages ordered by date through a visitor.
 * The visitor adds each message to the request, flushes a page to the PackageFileWriter at each
 * multiple of PAGE_NUMBER and after the last message, and clears the request between pages.
 * Failures become result codes, and a non-zero result or a cancel deletes the package named by
 * fileNameTime.
 */
package com.lenovo.leos.cloud.sync.row.sms.task;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.sdcard.io.PackageFileWriter;
import com.lenovo.leos.cloud.sync.row.common.sdcard.vo.SdcardBackupMetaInfo;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.sms.dao.SmsDao;
import com.lenovo.leos.cloud.sync.row.sms.dao.po.Sms;
import com.lenovo.leos.cloud.sync.row.sms.protocol.v2.SmsBackupRequest;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;

public class SmsSDcardBackupTask extends SmsTaskAdapter{
    public static final int STATUS_ONGOING_BACKUP_DOING = 1005;
    private static final int PAGE_NUMBER = 100;
    private long startTime;
    private PackageFileWriter writer;
    /**
     * Timestamp shared by the package file name, the request header and the metadata; the
     * one-argument constructor leaves it 0.
     */
    private long fileNameTime;
    private int smsCount = 0;
    
    public SmsSDcardBackupTask(Context context) {
        super(context);
        this.writer = new PackageFileWriter("SMS-", ".zip");
        smsUid2Id = new HashMap<String, Integer[]>();
    }
    
    public SmsSDcardBackupTask(Context context, long time) {
        super(context);
        this.writer = new PackageFileWriter("SMS-", ".zip");
        this.fileNameTime = time;
        smsUid2Id = new HashMap<String, Integer[]>();
    }

    @Override
    public int start() {
        String userName = null;
        try {
            startTime = System.currentTimeMillis();
            Log.d("butnet", "SmsSDcardBackupTask start " +startTime);
            setProgressStatus(1);
            startSDCardBackupSms();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
            result = 7;
        } finally {
            result = isCancelled() ? 1 : result;
            Log.d("butnet", "SmsSDcardBackupTask finish " +result);
            notifyFinish();
            
            userName = Utility.getUserName(context);
            reaperRecord("PCMSDcardSMS", "SSMB", userName, result,
                    System.currentTimeMillis() - startTime, "1", smsCount);
            if(result != 0){
                try {
                    writer.deleteFile(fileNameTime);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        if(smsUid2Id != null)
            smsUid2Id.clear();
        
        return result;
    }
    
    private void startSDCardBackupSms() {
        final SmsBackupRequest requestBody = new SmsBackupRequest("-1", "-1");
        setProgressStatus(STATUS_ONGOING_BACKUP_DOING);
        // No messages means code 110 and no file is written.
        if(Integer.parseInt(smsDao.doQueryLocalSmsNumber(context))<=0){
            result=110;
        } else {
            try {
                requestBody.putNumberToJSONroot(Integer.parseInt(smsDao.doQueryLocalSmsNumber(context)));
                requestBody.putTimeToJSONroot(fileNameTime);
                requestBody.putCatogaryToJSONroot("sms");
            } catch (NumberFormatException e) {
                e.printStackTrace();
                result = 2;
            } catch (JSONException e) {
                e.printStackTrace();
                result = 2;
            }

            // Pages are written from inside the visitor so at most about one page of messages is
            // held in the request at a time.
            smsDao.traverseAllSms(context, new SmsDao.Visitor() {
                private int pageCount = 0;

                @Override
                public boolean onVisit(Sms entity, int current, int total) {
                    // Integer arithmetic: current 49 of 100 gives 5 + 4655 / 100 = 51.
                    notifyProgress(5 + (int) (95 * current / total));
                    requestBody.addSms(entity);
                    smsCount++;
                    try {
                        // write a page every PAGE_NUMBER messages, and always after the last one
                        if (current != 0 && !(current % PAGE_NUMBER != 0 || isCancelled())
                                || current + 1 == total) {
                            // Metadata is written just before the final page, counting every
                            // message visited.
                            if(current + 1 == total)
                                writeMetaInfo(smsCount);
                            writer.writeToFile(requestBody, pageCount++, fileNameTime, total, (current + 1 == total));
                            requestBody.clearData();
                            // clearData empties the request, so the total count is put back into
                            // the header for the next page.
                            requestBody.putNumberToJSONroot(Integer.parseInt(smsDao.doQueryLocalSmsNumber(context)));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        result = 7;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        result = 2;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        result = 2;
                    }
                    // Returning false stops the traversal once the task is cancelled.
                    return !isCancelled();
                }
                
                private void writeMetaInfo(int total) {
                    SdcardBackupMetaInfo info = new SdcardBackupMetaInfo();
                    info.backupTime = fileNameTime;
                    info.dataNumber = total;
                    info.moduleName = "sms";
                    try {
                        writer.writeMetaData(info);
                    } catch (IOException e) {
                        e.printStackTrace();
                        result = 7;
                    }
                }

            }, "date");
        }
    }
    
    @Override
    public String getStatusDiscription(int state) {
        Resources resource = context.getResources();
        switch (state) {
            case 1: 
            case STATUS_ONGOING_BACKUP_DOING: {          
                return resource.getString(R.string.progress_sms_backup_doing);
            }
        }
        return "";
    }

    @Override
    protected void notifySubProgress(float subProgress) {
        switch (progressStatus) {
        case 1:
            notifyProgress(0);
            break;
        case 10000:
            notifyProgress(100);
            break;
        }
    }
    
    @Override
    protected void addOtherFinishParam(Bundle data) {
        data.putInt("countOfAdd", smsCount);
        // Elapsed time is measured when the finish bundle is filled, not when the backup ended.
        data.putLong("costTime", System.currentTimeMillis() - startTime);
    }

    /**
     * The package is deleted on a new thread so cancel returns without waiting on file I/O; start
     * also deletes it, because a cancel forces result 1.
     */
    @Override
    public void cancel() {
        super.cancel();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    writer.deleteFile(fileNameTime);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
