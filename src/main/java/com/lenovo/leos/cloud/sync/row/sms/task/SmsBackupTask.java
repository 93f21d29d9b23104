/*
 * Backs up local SMS messages to the sync server in one run driven by start. start checks that the
 * server is reachable, loads the blacklist when no conversations were selected, and counts local
 * messages. It then takes from the inherited startCompareSms a checksum of the months the server
 * lacks or holds differently. startBackupSms collects those messages month by month from SmsDao
 * and posts them in batches of up to 500. The shared result field carries the outcome between
 * steps and is what start returns. progressStatus codes from 1000 to 10000 drive
 * notifySubProgress, which turns each stage's fraction into a 0–100 percent.
 */
package com.lenovo.leos.cloud.sync.row.sms.task;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.row.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.row.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.row.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.sms.dao.SmsDao;
import com.lenovo.leos.cloud.sync.row.sms.dao.po.Sms;
import com.lenovo.leos.cloud.sync.row.sms.dao.po.SmsConversation;
import com.lenovo.leos.cloud.sync.row.sms.protocol.v2.ChecksumResponse;
import com.lenovo.leos.cloud.sync.row.sms.protocol.v2.SmsBackupRequest;
import com.lenovo.leos.cloud.sync.row.sms.protocol.v2.SmsBackupResponse;
import com.lenovo.leos.cloud.sync.row.sms.util.SmsUtil;
import com.lenovo.lsf.lenovoid.LenovoIDApi;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

public class SmsBackupTask extends SmsTaskAdapter {

    /**
     * Largest number of message entries sent in one backup POST; startBackupSms flushes a batch
     * each time this many entries have been copied.
     */
    public static final int MAX_BACKUP_SIZE = 500;

    /**
     * Progress status codes for the backup stages, set through setProgressStatus and translated by
     * notifySubProgress into percent ranges and by getStatusDiscription into text.
     */
    public static final int STATUS_ONGOING_ENCRPYT = 1003;

    public static final int STATUS_ONGOING_GZIP = 1004;

    public static final int STATUS_ONGOING_BACKUP_DB = 1005;

    public static final int STATUS_ONGOING_BACKUP_NET = 1006;

    /**
     * Sum of add_num over every batch the server accepted with result 0; it is put into the finish
     * parameters and, when positive, triggers a reload of the cloud SMS count.
     */
    private int countOfAdd = 0;
    
    private int countOfUpdate = 0;

    public SmsBackupTask(Context context) {
        super(context);
    }

    /**
     * selectedList and smsConversation are passed to every SmsDao query to limit which messages
     * are read; when selectedList is null or empty, start loads the blacklist.
     */
    public SmsBackupTask(Context context, List<Boolean> selectedList, List<SmsConversation> smsConversation) {
        this(context);
        this.selectedList = selectedList;
        this.smsConversation = smsConversation;
        
    }

    @Override
    public int start() {
        long start = System.currentTimeMillis();
        Log.d("task_test", "SmsBackupTask start");
        try {
            //预先检测网络是否可以访问
            if (!Utility.isServerReachable(context, netCancelLister)) {
                // This bare IOException is caught below and becomes result -3, or 1 if the task
                // was cancelled meanwhile.
                throw new IOException();
            }
            setProgressStatus(1000);
            
         // 黑名单列表
            if(selectedList == null || selectedList.isEmpty()){
                blackList = SmsUtil.queryBlackList(context);
            }
            
            //本地短信数量
            String smsCount = SmsUtil.doQueryLocalSmsNumber(context,blackList);
            ChecksumResponse checksum = null;
            // A null or empty count, or "0", skips the comparison and sets result 110; a
            // non-numeric count makes parseInt throw NumberFormatException, which the generic
            // catch turns into 2, or 1 if cancelled.
            if (!TextUtils.isEmpty(smsCount) && Integer.parseInt(smsCount) != 0) {
                checksum = startCompareSms(true);
                // startCompareSms reports failure through result, so the upload runs only when the
                // comparison left result at 0.
                if(result == 0){
                    startBackupSms(checksum);
                }
                
            } else {
                result = 110;
            }
            // 110 (no local messages) is treated like success here: the backed-up flag and
            // last-backup time are saved, and progress is set to the done status.
            if (result == 0 || result == 110) {
                SettingTools.saveBoolean(context, "CHECK_SMS_BACKED", true);
                SettingTools.saveLong(context, "CHECK_SMS_LAST_BACKED_TIME", new Date().getTime());
                
                setProgressStatus(10000);
            }
            
            // countOfAdd grows only from accepted batches, so the cloud count is reloaded only
            // when the server stored something.
            if (countOfAdd > 0 ) {
                StatisticsInfoDataSource instanceDBSource = StatisticsInfoDataSource.getInstance(context);
                instanceDBSource.loadCloudSmsNumber();
            }
        } catch (STAuthorizationException ste) {
            // Authorization failed
            ste.printStackTrace();
            result = 4;
        } catch (UserCancelException e) {
            result = 1;
        } catch (UnknownHostException e) {
            result = 6;
        } catch (IOException e) {
            result = isCancelled() ? 1 : -3;
        } catch (Exception e) {
            e.printStackTrace();
            ReaperUtil.traceThrowableLog(e);
            result = isCancelled() ? 1 : 2;
        } finally {
            String userName = Utility.getUserName(context);
          // Runs on every exit path, recording the outcome code, the elapsed milliseconds and the
          // combined add and update counts before finish is announced.
          reaperRecord("PCMSms", "SMB", userName, result, System.currentTimeMillis() - start, "1", countOfUpdate + countOfAdd);
            if (smsUid2Id != null) {
                smsUid2Id.clear();
            }
            Log.d("task_test", "SmsBackupTask finish");
            notifyFinish();
        }
        
        return result;
    }

    private void startBackupSms(ChecksumResponse checksum)
            throws Exception {
        // With nothing to add and no differing months the server is already current, so the run
        // succeeds without uploading.
        if(!checksum.hasCAdd() && !checksum.hasDiff()){
            result = 0;
        } else {
            mockEncrpyt();
            mockGzip();

            setProgressStatus(STATUS_ONGOING_BACKUP_DB);
            // The whole upload set is built in memory first under BACKUP_DB, then split into
            // batches under BACKUP_NET, so each phase's sub-progress maps onto its own percent
            // range.
            SmsBackupRequest allRequestBody = buildSmsBackupRequest(checksum);
            
            setProgressStatus(STATUS_ONGOING_BACKUP_NET);
            
            JSONArray dataArray = allRequestBody.getDataArray();
            
            int allCount = dataArray.length();
            ReaperUtil.traceLog("需要备份的总个数为：" + allCount);
            int requestCount = 0;
            SmsBackupRequest requestBody = getDefSmsBackupRequest();
            for (int i = 0; i < allCount; i++) {
                requestBody.getDataArray().put(dataArray.opt(i));
                // Flushes at i = 499, 999, ... and at the last item, so each batch holds at most 500
                // entries. Example: 1200 entries go out as 500, 500 and 200, reporting progress
                // 1/3, 2/3 and 1 of ceil(1200/500) = 3.
                if ((i + 1) % MAX_BACKUP_SIZE == 0 || i == allCount - 1) {
                    singleBackup(requestBody);
                    
                    requestCount++;
                    notifySubProgress((float) requestCount / (float) Math.ceil((double) allCount / MAX_BACKUP_SIZE));
                    
                    // A fresh request per batch keeps the entries of one flush out of the next,
                    // since a request's data array only grows.
                    requestBody = getDefSmsBackupRequest();
                }
            }
        }
    }

    /**
     * Builds an empty request stamped with the device id and pid; it is called once for the full
     * set and once per batch.
     */
    private SmsBackupRequest getDefSmsBackupRequest() {
        String deviceId = LenovoIDApi.getDeviceId(context);
        String pid = Utility.getPID(context);
        return new SmsBackupRequest(deviceId, pid);
        
    }

    private void singleBackup( SmsBackupRequest requestBody) throws Exception {
        SmsBackupResponse backupResponse = doSmsBackup(requestBody);
        
        ReaperUtil.traceLog("上传了：" + requestBody.getDataArray().length() 
                + "个,实际备份了：" + backupResponse.getAddNum() + "个，" 
                + requestBody );
        
        // A rejected batch records the server's error and sets result -2, but the loop keeps
        // sending later batches, and a later success does not reset result, so one failure marks
        // the whole run.
        if (backupResponse.getResult() != 0) {
            errorMsg = backupResponse.getError();
            result = -2;
        } else {
            countOfAdd += backupResponse.getAddNum();
        }
    }

    @Override
    protected void addOtherFinishParam(Bundle params) {
        params.putInt("countOfAdd", countOfAdd);
        params.putInt("countOfUpdate", countOfUpdate);
    }

    private SmsBackupResponse doSmsBackup(SmsBackupRequest requestBody) throws Exception {
        String contactBckupUrl = "pcs/v3/backup?gzip=true";

        HttpURIMaker uriMaker = Utility.getSmsURIMaker(context, contactBckupUrl);
        uriMaker.setSSL(true);
        
        // The batch goes to the backup path with gzip=true, and the reply stream is decompressed
        // to text before it is parsed.
        InputStream is = postRequest(uriMaker, requestBody);
        return new SmsBackupResponse(readTextFromGzipStream(is));
    }

    // Simulated encryption step: only reports progress and waits
    private void mockEncrpyt() {
        try {
            setProgressStatus(STATUS_ONGOING_ENCRPYT);
            // Waits 800 ms while the stage is shown; an interrupt is only printed, and the backup
            // carries on.
            Thread.sleep(800);
            
            if (cancelled) {
                return;
            }
            
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // Simulated compression step: only reports progress and waits
    private void mockGzip() {
        try {
            setProgressStatus(STATUS_ONGOING_GZIP);
            Thread.sleep(800);
            if (cancelled) {
                return;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private SmsBackupRequest buildSmsBackupRequest(ChecksumResponse checksum) throws UserCancelException {
        SmsBackupRequest requestBody = getDefSmsBackupRequest();
        buildAddSms(requestBody, checksum);
        // Cancellation is checked between the two phases; the exception skips the upload, and
        // start maps it to result 1.
        if (isCancelled()) {
            throw new UserCancelException();
        }
        // The add phase covers sub-progress 0 to 0.5 and the diff phase 0.5 to 1, which under
        // BACKUP_DB gives 30 to 68 percent; for example 0.5 gives (int)(0.5*38)+30 = 49.
        notifySubProgress(0.5f);
        
        buildDiffSms(requestBody, checksum);
        if (isCancelled()) {
            throw new UserCancelException();
        }
        notifySubProgress(1.0f);
        
        return requestBody;
    }

    private void buildAddSms(SmsBackupRequest requestBody, ChecksumResponse checksum) {
        // For each month the server lacks, reads that month's local messages and keeps those whose
        // address appears in the month's phone list.
        checksum.traverseContactCAdd(new ChecksumResponse.Visitor() {
            SimpleDateFormat df = new SimpleDateFormat("yyyyMM");
            @Override
            public void onVisit(float progress, String month, final String... phoneList) {
                notifySubProgress(0.5f * progress);
                // binarySearch needs a sorted array, so the visitor's varargs array is sorted in
                // place.
                Arrays.sort(phoneList);
                
                try {
                    smsDao.getSelectSms(context, new SmsDao.Visitor() {
                        @Override
                        public boolean onVisit(Sms sms, int total, int cur) {
                            // A null address is matched as the empty string.
                            String addr = sms.address == null ? "" : sms.address;
                            if(Arrays.binarySearch(phoneList, addr) >= 0){
                                requestBody.addSms(sms);
                            }
                            return !isCancelled();
                        }
                    }, "date>=? and date<?", computeStartAndEnd(month), null, selectedList, smsConversation);
                } catch (Exception e) {
                    // Any failure for a month, including a ParseException from a malformed month
                    // string, is printed, that month is skipped and the traversal continues.
                    e.printStackTrace();
                }
            }
            
            // Turns a yyyyMM string into the half-open range from the start of that month to the
            // start of the next, in epoch milliseconds and local time; a December value ends at
            // the next January because Calendar.add rolls the year.
            private String[] computeStartAndEnd(String month) throws ParseException {
                String[] startAndEnd = new String[2];
                Calendar cal = Calendar.getInstance();
                cal.setTime(df.parse(month));
                
                startAndEnd[0] = String.valueOf(cal.getTimeInMillis());
                cal.add(Calendar.MONTH, 1);
                startAndEnd[1] = String.valueOf(cal.getTimeInMillis());
                
                return startAndEnd;
            }
        });
    }

    private void buildDiffSms(SmsBackupRequest requestBody, ChecksumResponse checksum) {
        // Works like buildAddSms but for months whose contents differ between device and server,
        // with progress offset into the 0.5 to 1 half.
        checksum.traverseContactDiff(new ChecksumResponse.Visitor() {
            SimpleDateFormat df = new SimpleDateFormat("yyyyMM");
            
            @Override
            public void onVisit(float progress, String month, String... phoneList) {
                notifySubProgress(0.5f * progress + 0.5f);
                List<String> newPhoneList = new ArrayList<String>();
                for(String phone : phoneList){
                    // Nulls are dropped because Arrays.sort throws NullPointerException when it
                    // compares a null String.
                    if(phone != null){
                        newPhoneList.add(phone);
                    }
                }
                final String[] newList = newPhoneList.toArray(new String[newPhoneList.size()]);
                Arrays.sort(newList);
                
                try {
                    smsDao.getSelectSms(context, new SmsDao.Visitor() {
                        @Override
                        public boolean onVisit(Sms sms, int total, int cur) {
                            String addr = sms.address == null ? "" : sms.address;
                            if(Arrays.binarySearch(newList, addr) >= 0){
                                requestBody.addSms(sms);
                            }
                            return !isCancelled();
                        }
                    }, "date>=? and date<?", computeStartAndEnd(month), null, selectedList, smsConversation);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
            }
            
            // Computes the same month range as the add visitor does.
            private String[] computeStartAndEnd(String month) throws ParseException {
                String[] startAndEnd = new String[2];
                Calendar cal = Calendar.getInstance();
                cal.setTime(df.parse(month));
                
                startAndEnd[0] = String.valueOf(cal.getTimeInMillis());
                cal.add(Calendar.MONTH, 1);
                startAndEnd[1] = String.valueOf(cal.getTimeInMillis());
                
                return startAndEnd;
            }
        });
    }

    @Override
    protected void notifySubProgress(float progress) {
        // Maps each stage's 0–1 fraction onto 0–100: the two check stages get 0–20 and 20–27,
        // encryption 28, compression 29, building 30–68, uploading 69–99 and done 100. For
        // example, 1 of 2 batches sent gives (int)(0.5*30)+69 = 84. Status 1000 falls to the
        // default case and reports nothing.
        switch (progressStatus) {
        case 1:
            notifyProgress(0);
            break;

        case 1001:
            notifyProgress((int) (progress * 20));
            break;
            
        case 1002:
            notifyProgress((int) (progress * 7) + 20);
            break;
            
        case STATUS_ONGOING_ENCRPYT:
            notifyProgress(28);
            break;

        case STATUS_ONGOING_GZIP:
            notifyProgress(29);
            break;

        case STATUS_ONGOING_BACKUP_DB:
            notifyProgress((int) (progress * 38) + 30);
            break;

        case STATUS_ONGOING_BACKUP_NET:
            notifyProgress((int) (progress * 30) + 69);
            break;

        case 10000:
            notifyProgress(100);
            break;

        default:
            break;
        }
    }

    @Override
    public String getStatusDiscription(int progressStatus) {
        Resources res = context.getResources();
        String msg = "";

        // Statuses without a case, such as 1000 and 10000, return an empty string.
        switch (progressStatus) {
        case 1002:
        case 1001:
            msg = res.getString(R.string.progress_sms_backup_check);
            break;
            
        case STATUS_ONGOING_ENCRPYT:
            msg = res.getString(R.string.progress_sms_backup_encrpty);
            break;

        case STATUS_ONGOING_GZIP:
            msg = res.getString(R.string.progress_sms_backup_gzip);
            break;

        case STATUS_ONGOING_BACKUP_DB:
        case STATUS_ONGOING_BACKUP_NET:
            msg = res.getString(R.string.progress_sms_backup_doing);
            break;

        }

        return msg;
    }
}
