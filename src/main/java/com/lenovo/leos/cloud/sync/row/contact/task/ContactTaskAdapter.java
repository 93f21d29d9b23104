/*
 * Runs one contact backup or restore pass. start() asks the subclass for a backup type, then runs
 * the group sub-task, the contact step and, if the setting allows, the photo sub-task. Each later
 * step runs only while result is still 0, and a full success saves snapshot and checksum state on
 * a background thread. The contact step walks all local contact rows by raw contact id and builds
 * one CheckSumVO per contact. It queues logical deletes for exact duplicates, merges contacts that
 * share a core-field checksum, and posts the remaining checksums to the server for the subclass to
 * act on. allChecksumVOMapV3, revertAllChecksumVOMapV3 and coreFieldChecksumMapV3 are filled
 * during that walk and must stay in step.
 */
package com.lenovo.leos.cloud.sync.row.contact.task;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.row.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.row.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.row.common.task.TaskAdapter;
import com.lenovo.leos.cloud.sync.row.common.task.vo.TaskResult;
import com.lenovo.leos.cloud.sync.row.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.row.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.sync.row.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.Data;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.CheckSumVO;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.Contact;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.field.Field;
import com.lenovo.leos.cloud.sync.row.contact.protocol.v2.ChecksumRequest;
import com.lenovo.leos.cloud.sync.row.contact.protocol.v2.ChecksumResponse;
import com.lenovo.leos.cloud.sync.row.contact.protocol.v2.CommonSyncResponse;
import com.lenovo.leos.cloud.sync.row.contact.task.builder.ContactChecksumBuilder;
import com.lenovo.leos.cloud.sync.row.contact.task.vo.ContactTaskResult;
import com.lenovo.lsf.lenovoid.LenovoIDApi;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 通讯录同步、恢复抽象过程，将操作细节放入子类做。 包含算法：备份和恢复主流程，对比繁杂部分提炼，数据库批量提交
 */
public abstract class ContactTaskAdapter extends BaseTaskAdapter implements ProgressListener {
    
    private static final String TAG = "ContactTaskAdapter";
    
    /**
     * Keys for the group sub-task counts; addOtherFinishParam puts them in the finish bundle only
     * when the group task's own result is 0.
     */
    public static final String KEY_RESULT_GROUP_ADD = "countOfGroupAdd";
    public static final String KEY_RESULT_GROUP_UPDATE = "countOfGroupUpdate";
    public static final String KEY_RESULT_GROUP_DELETE = "countOfGroupDelete";

    /** 一次请求最大的分页 */
    protected static final int REQ_CONTACT_PAGE_SIZE = 1100;

    /** 虚拟任务进度基数 */
    protected static final int VIRTUAL_TASK_MAX_PROGRESS = 5;

    /** 一次数据库批处理提交大小 */
    protected int DB_COMMIT_SIZE = 150;

    /** 本地联系人sid与cid的映射 */
    protected Map<String, Integer> sid2cidMap = new HashMap<String, Integer>();


    /** 本地、云端联系人合并数 */
    protected int localMergeGroupCount = 0, cloudMergeGroupCount = 0;
    /** 通过模糊比较算法合并的联系人数量 */
    private int localMergeCountByLike = 0, cloudMergeCountByLike = 0;

    /** 标记是否有执行了联系人 */
    protected boolean hasContact = false;

    /** 虚拟任务运行标志 */
    protected boolean isVitualRunning = false;

    /** 分组任务进度状态 */
    protected int groupProgressStatus = 1;

    /** 虚拟任务进度标志 * */
    protected int virtualTaskProgressNumber = 0;


    /** 联系人分组同步Task */
    protected TaskAdapter groupTask;

    /** 联系人头像同步Task */
    protected TaskAdapter photoTask;

    /** 所有联系人CS消息 */
    protected Map<Integer, CheckSumVO> allChecksumVOMapV3;
    /** 所有联系人CS消息，反查 */
    protected Map<CheckSumVO, Integer> revertAllChecksumVOMapV3;

    /** 已经合并掉的联系人Id */
    protected List<Integer> checksumMergedCids = new ArrayList<Integer>();

    /** 已备份的头像数 */
    int photoBackuped = 0;

    /** 记录是否有网络请求正在处理，为了控制虚拟进度条 */
    private boolean doingNetWork = true;

    /**
     * 子类增加的特殊Task在此处初始化，泛性接口
     * 
     * @param context
     */
    protected abstract void initExtraTask(Context context);

    // *******SPI接口********开始*************/
    /**
     * 判断是否进行过分组或者照片同步
     * 
     * @return
     */
    protected abstract int queryBackupType();

    /**
     * Called only when backupType is 1, before the group task; in that mode startContactTask skips
     * the checksum comparison entirely.
     */
    protected abstract void startNoChecksumVirtualTask();

    /** 同步取消时的埋点处理 */
    protected abstract void getUserActionCancel();
    
    /**
     * Called from the finally block of start on every path, before trackAction and notifyFinish.
     */
    protected abstract void getUserActionFinish();

    /**
     * Progress stage set in doContactCompare before the local checksum scan begins.
     */
    protected abstract int getCompareDiffDBActionValue();

    /**
     * Progress stage set in doContactCompare once the request is built, just before it is posted.
     */
    protected abstract int getCompareNetActionValue();

    /**
     * Passed to Utility.errorFeedBack when a generic exception ends start and the task was not
     * cancelled.
     */
    protected abstract String getTaskTypeString();

    /**
     * Receives the server comparison, or null when backupType is 1; returning null skips both the
     * error mapping and onPostContactTask, so result keeps its current value.
     */
    protected abstract CommonSyncResponse onStartContactTask(ChecksumResponse checksumResponse) throws Exception;

    /**
     * Called only when the sync response reports result 0.
     */
    protected abstract void onPostContactTask(CommonSyncResponse csResponse) throws Exception;

    /**
     * Expected to assign groupTask; if it stays null the group step is skipped and result is left
     * as it was.
     */
    protected abstract void onStartGroupTask();

    /**
     * Expected to assign photoTask; if it stays null the photo step is skipped and result is left
     * as it was.
     */
    protected abstract void onStartPhotoTask();

    /**
     * Runs on the background save thread after the raw contact snapshot and before the checksum
     * values are stored.
     */
    protected abstract void onSuccess();

    /**
     * Takes a fraction of the current stage; callers here pass values from 0 to 1.
     */
    protected abstract void notifySubProgress(float progress);
    
    /**
     * Text for the last of the four steps shown by startVirtualTask.
     */
    protected abstract String getActionDescription(); 
    
    // *****************************/

    public ContactTaskAdapter(Context context) {
        super(context);
        allChecksumVOMapV3 = new HashMap<Integer, CheckSumVO>();
        revertAllChecksumVOMapV3 = new HashMap<CheckSumVO, Integer>();
        // The checksum maps are created before this call, so subclass setup can already use them.
        initExtraTask(context);
        // A stored CONTACT_DB_COMMIT_SIZE setting replaces the default of 150 used by batchCommit.
        DB_COMMIT_SIZE = SettingTools.readInt(context, "CONTACT_DB_COMMIT_SIZE", DB_COMMIT_SIZE);
    }

    /**
     * Synchronized, so one adapter runs one pass at a time; the returned code is the last value
     * written to result by a step or catch block.
     */
    @Override
    public synchronized int start() {
        long start = System.currentTimeMillis();
        try {
            setProgressStatus(1);

            long netCheckTime = System.currentTimeMillis();
            Log.d("#######", "netCheckTime:" + ((float)(netCheckTime-start)/1000));
            // A backup type of 0 skips every step, but the finally block still reports finish.
            backupType = queryBackupType();
            
            
            long backTypeTime = System.currentTimeMillis();
            Log.d("#######", "backTypeTime:" + ((float)(backTypeTime-netCheckTime)/1000));

            if (backupType != 0) {
                // 联系人
                if (backupType == 1) {
                    Log.d("#######", "startNoChecksumVirtualTask result:" + result);
                    startNoChecksumVirtualTask();
                }
                
                long virtualTime = System.currentTimeMillis();
                Log.d("#######", "startGroupTask result:" + result);
                startGroupTask();
                long groupBackTime = System.currentTimeMillis();
                Log.d("#######", "groupBackTime:" + ((float)(groupBackTime-virtualTime)/1000) + ",result:" + result);
                // startGroupTask overwrites result with the group task's own return value, so a
                // failed group step stops the contact step.
                if (result == 0) {
                    Log.d("#######", "startContactTask result:" + result);
                    startContactTask();
                }
                long contactBackTime = System.currentTimeMillis();
                Log.d("#######", "contactBackTime:" + ((float)(contactBackTime-groupBackTime)/1000) + "result:" + result);
                // The photo step needs a successful contact step and the AUTO_CONTACT_PHOTO
                // setting, which defaults to true.
                if (result == 0 && SettingTools.readBoolean(context, "AUTO_CONTACT_PHOTO", true)) {
                    Log.d("#######", "startPhotoTask result:" + result);
                    startPhotoTask();
                }
                long photoBackTime = System.currentTimeMillis();
                Log.d("#######", "photoBackTime:" + ((float)(photoBackTime-contactBackTime)/1000) + ",result:" + result);
                // 保存状态
                if (result == 0) {
                    Log.d("#######", "saveTaskResult result:" + result);
                    saveTaskResult();
                }
            }
        } catch (STAuthorizationException ste) {
            ste.printStackTrace();
            Log.d(TAG, "STAuthorizationException:" + ste.getMessage());
            result = 4;
        } catch (UserCancelException uce) {
            uce.printStackTrace();
            getUserActionCancel();
            Log.d(TAG, "UserCancelException:" + uce.getMessage());
            result = 1;
        } catch (UnknownHostException unhe) {
            unhe.printStackTrace();
            Log.d(TAG, "UnknownHostException:" + unhe.getMessage());
            result = 6;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            Log.d(TAG, "IOException:" + ioe.getMessage());            
            // An IO failure that happens while cancelling is reported as a cancel (1) rather than
            // as a network error (-3).
            result = isCancelled() ? 1 : -3;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "Exception:" + e.getMessage());
            ReaperUtil.traceThrowableLog(e);
            if (isCancelled()) {
                result = 1;
            } else {
                // 2 when the device still has a connection, 3 when it has none.
                result = Utility.isNetworkConnected(context) ? 2 : 3;
                Utility.errorFeedBack(context, e, getTaskTypeString());
            }
        } finally {
            // The finally block runs on success, on early return and after every catch, so finish
            // hooks, tracking and notifyFinish happen once per start.
            getUserActionFinish();
            long end = System.currentTimeMillis();
            trackAction(end-start);
            Log.d("#######", "totalBackTime:" + ((float)(end-start)/1000) + ",result:" + result);
            notifyFinish();
        }
        return result;
    }
    /**
     * Sends one tracking event; contactNum is the sum of the add, delete and update counts, e.g. 3
     * adds, 1 delete and 2 updates report "6".
     */
    void trackAction(long timeCost) {
        ReaperUtil.setParam(1, "userName", currentUser);
        ReaperUtil.setParam(2, "contactNum", String.valueOf(opAddCount + opDeleteCount + opUpdateCount));
        ReaperUtil.setParam(3, "photoNum", String.valueOf(photoBackuped));
        ReaperUtil.setParam(4, "realFlow", String.valueOf(realFlow));
        int timeCostInt = 0;
        try {
            // The cost goes through a string to reach an int; a value above Integer.MAX_VALUE
            // milliseconds fails to parse and is reported as 0.
            timeCostInt = Integer.parseInt(timeCost+"");
        }catch (Exception e) {
        }
        ReaperUtil.trackEvent("PCMContact", getTrackActionName(), String.valueOf(result), timeCostInt);
    }
    /**
     * 做一些联系人同步、恢复前的校验
     * 
     * @throws Exception
     */
    private void startContactTask() throws Exception {
        // Maps each response result the same way: 0 is success, 2 becomes -3 and any other nonzero
        // value becomes -2. A failed comparison returns early, so onStartContactTask is not
        // called.
        long bct = System.currentTimeMillis();
        ChecksumResponse checksumResponse = null;
       //恢复时忽略校验值计算。
        if (backupType != 1) {
            // Step1.对比本地与云端数据差异
            checksumResponse = doContactCompare(); 
            // Not null here, because doContactCompare always builds a response object.
            Log.d(TAG, "checksumResponse getResult :" + checksumResponse.getResult());
            if (checksumResponse.getResult() != 0) {
                errorMsg = checksumResponse.getError();
                if (checksumResponse.getResult() == 2) {
                    result = -3;
                } else {
                    result = -2;
                }
                return;
            }
            // The cloud merge count comes only from the server comparison, so it stays 0 on the
            // restore path.
            cloudMergeGroupCount = checksumResponse.getCloudMergeCount();
        }
        long ct = System.currentTimeMillis();
        Log.d("#######", "checksum compare time:" + ((float)(ct-bct)/1000));
        // Step2.根据差异结果，做实际的备份、恢复动作，可能含照片
        CommonSyncResponse syncResponse = onStartContactTask(checksumResponse);
        if (syncResponse != null) {
            if (syncResponse.getResult() != 0) {
                errorMsg = syncResponse.getError();
                if (syncResponse.getResult() == 2) {
                    result = -3;
                } else {
                    result = -2;
                }
            } else {
                // Step3.根据备份、恢复动作，做善后处理，如保存联系人快照等
                onPostContactTask(syncResponse);
            }
            // Integer division, so the logged time is in whole seconds.
            Log.d(TAG, "action time:" + (System.currentTimeMillis() - ct) / 1000);
        }
    }

    /**
     * 联系人分组备份/恢复
     */
    private void startGroupTask() {
        // The group task's return value replaces result, and its traffic counters are added to
        // this task's totals.
        onStartGroupTask();
        if (groupTask != null) {
            result = groupTask.start();
            flow += groupTask.flow;
            realFlow += groupTask.realFlow;
        }
    }

    /**
     * 照片照片同步/恢复接入
     */
    private void startPhotoTask() {
        // Same pattern as the group step: result is replaced and the photo traffic is added to the
        // totals.
        onStartPhotoTask();
        if (photoTask != null) {
            result = photoTask.start();
            flow += photoTask.flow;
            realFlow += photoTask.realFlow;
        }

    }

    /**
     * Forwards the cancel to both sub-tasks so that one already running stops as well.
     */
    @Override
    public void cancel() {
        super.cancel();
        if (groupTask != null) {
            groupTask.cancel();
        }
        if (photoTask != null) {
            photoTask.cancel();
        }
    }

    @Override
    protected void addOtherFinishParam(Bundle params) {
        params.putInt("countOfAdd", opAddCount);
        params.putInt("countOfUpdate", opUpdateCount);
        params.putInt("countOfDel", opDeleteCount);
        // 去重表对应保存两个字段
        params.putInt("countOfLocalMerge", localMergeGroupCount);
        // The local count includes fuzzy merges, which deleteRepeatContactsV3 adds in; the cloud
        // count is the one taken from the server.
        params.putInt("countOfCloudMerge", cloudMergeGroupCount);

        params.putInt("failedCount", opFailedCount);
        params.putString("failedData", opFailedJsonData);
        if (groupTask != null) {
            TaskResult group = groupTask.getDetailResult();
            if (group.result == 0) {
                params.putInt(KEY_RESULT_GROUP_ADD, group.opAdd);
                params.putInt(KEY_RESULT_GROUP_UPDATE, group.opUpdate);
                params.putInt(KEY_RESULT_GROUP_DELETE, group.opDelete);
            }
        }
    }

    /**
     * Builds a snapshot of the counters at call time, with the group and photo details when those
     * tasks exist.
     */
    public ContactTaskResult getDetailResult() {
        ContactTaskResult ctr = new ContactTaskResult();
        ctr.result = result;
        ctr.opAdd = opAddCount;
        ctr.opUpdate = opUpdateCount;
        ctr.opDelete = opDeleteCount;
        ctr.cloudMergeCount = cloudMergeGroupCount;
        ctr.localMergeCount = localMergeGroupCount;
        if (groupTask != null) {
            ctr.groupReuslt = groupTask.getDetailResult();
        }
        if (photoTask != null) {
            ctr.photoReuslt = photoTask.getDetailResult();
        }
        return ctr;
    }
    
    /**
     * Status 10000 marks the final stage; setProgressStatus pushes sub-progress to 1 both before
     * and after switching to it.
     */
    private void saveTaskResult() {
        // 保存联系人索引
        setProgressStatus(10000);
        // 备份操作专门处理
        asyncSaveStatus();
    }

    /**
     * 异步保存数据表示，防止因为数据库操作耗时长，导致同步超时
     */
    private void asyncSaveStatus() {
        // The background task counter is raised before the thread starts and lowered as its last
        // step, bracketing the whole save.
        ApplicationUtil.increaseBackgroundTask();
        new Thread(new Runnable() {
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                // 保存最后备份账户
                SettingTools.saveString(context, "CONTACT_LAST_SYNC_USER", currentUser);
                // 保存云端联系人索引
                doSnapshotRawContact();
                onSuccess();
                // 保存事务正常
                StatisticsInfoDataSource.getInstance(context).reloadContactDataClearPrepareOperate();
                // 保存联系人cs值
                saveContactChecksumValue();
                long end = System.currentTimeMillis();
                Log.d(TAG, "save cost:" + (end - start));
                ApplicationUtil.decreaseBackgroundTask(context);
            }
        }).start();
    }

    /**
     * Clears stored versions, then records the version of each local raw contact that has a
     * sourceid and removes its id from the set of stored cids. Ids left in the set lose their sid
     * mapping. Example: stored cids {5,7,9} with 5 and 9 still local and synced deletes only 7.
     * Persist runs once at the end.
     */
    private void doSnapshotRawContact() {
        PrivateContactData.clearRawContactVersion(context, currentUser);
        // 计算出对应的已删除的联系人
        Map<Integer, String> contactMap = PrivateContactData.getClonedContactData(context, currentUser);
        final Set<Integer> tempCIds = new HashSet<Integer>(contactMap.keySet());
        
        // The visitor always returns true, so every raw contact is visited.
        contactDao.traverseRawContacts(new RawContactDao.RawContactVisitor() {
            @Override
            public boolean onVisit(RawContact contact, int cur, int total) {
                if (!TextUtils.isEmpty(contact.sourceid)) {
                    PrivateContactData.setRawContactVersion(context, contact._id, contact.version, currentUser);
                    tempCIds.remove(contact._id);
                }
                return true;
            }
        }, null, null);

        for (Integer cid : tempCIds) {
            PrivateContactData.delContactSid( context,cid, currentUser);
        }

        PrivateContactData.persist(context);        
    }

    /**
     * Rebuilds checksums through ContactChecksumBuilder and stores the whole map; a cancel during
     * the build skips both the store and the persist.
     */
    protected void saveContactChecksumValue() {
        ContactChecksumBuilder builder = new ContactChecksumBuilder(context, this);
        try {
            ContactChecksumBuilder.ChecksumResult result = builder.buidChecksum(false);
            Map<Integer, CheckSumVO> checksumMap = result.allContactChecksumObjectMap;

            PrivateContactData.setContactChecksumMap(checksumMap);            
            PrivateContactData.persist(context);
        } catch (UserCancelException e) {
            e.printStackTrace();
        }

    }

    // 子任务进度条绑定，如头像备份等
    @Override
    public void onFinish(Bundle bundle) {
        // Only bundles from the photo module are read; the stored photo count is later reported by
        // trackAction.
        String module = bundle.getString("module");
        if ("photo".equals(module)) {
            photoBackuped = bundle.getInt("photoBackuped");
        }
    }

    /**
     * Status 2009 switches to the virtual task. Otherwise points are read as current, start and
     * end, so {30,20,70} gives (30-20)/(70-20) = 0.2 of the stage.
     */
    @Override
    public void onProgress(int status, int[] points, Bundle bundle) {
        groupProgressStatus = status;
        if (groupProgressStatus == 2009) {
            int cost = bundle.getInt("virtual_task_cost");
            // 当进入虚拟任务时，将虚拟任务条目的总数固定
            startVirtualTask(2, cost);
        } else {
            notifySubProgress(1.0f * (points[0] - points[1]) / (points[2] - points[1]));
        }
    }

    @Override
    public void onTransferProgress(int status, int[] progressFactor, Bundle bundle) {

    }

    // 切换大流程进度状态
    protected void setProgressStatus(int progressStatus) { 
        // Filling the bar to 1 before switching lets the previous stage end complete; at 10000 it
        // is filled again for the final stage.
        notifySubProgress(1f);
        // 大流程定义
        this.progressStatus = progressStatus;
        if (progressStatus == 10000) {
            notifySubProgress(1f);
        }

    }

    /**
     * Shows four labelled steps about one second apart on the calling thread. The flag is set true
     * here and not cleared in this class, so later calls do nothing. A cancel between steps
     * returns without setting virtualTaskProgressNumber.
     */
    protected void startVirtualTask(int type, int cost) {
        if (!isVitualRunning) {
            long virtualStart = System.currentTimeMillis();
            isVitualRunning = true; 
            notifyProgress(progressFactor[0] + 1, context.getString(R.string.progress_contact_restore_encrpty));
            Utility.sleepForSeconds(1);
            if (cancelled) {
                return;
            }
            notifyProgress(progressFactor[0] + 1, context.getString(R.string.progress_contact_restore_gzip));
            Utility.sleepForSeconds(1);   
            if (cancelled) {
                return;
            }
            notifyProgress(progressFactor[0] + 1, getGroupSyncTicket());
            Utility.sleepForSeconds(1);
            if (cancelled) {
                return;
            }
            notifyProgress(progressFactor[0] + 1, getActionDescription());
            // Reached only when all four steps finish without a cancel.
            virtualTaskProgressNumber = VIRTUAL_TASK_MAX_PROGRESS;
            Log.d("#######", "virtualTime:" + ((float)(System.currentTimeMillis()-virtualStart)/1000));
        }
    }

    /**
     * Label for the third virtual step; empty unless a subclass returns its own text.
     */
    protected String getGroupSyncTicket(){
        return "";    
    }
    /**
     * 网络请求期间，启线程慢慢推进虚拟进度条。
     */
    protected void startVirtualNetWorkTask() {
        // The flag is set true again before submitting, so an earlier stop does not end the new
        // run. Each call makes a one-thread executor and shuts it down after submitting, which
        // lets the thread end when the runnable returns.
        doingNetWork = true;
        ExecutorService exec = Executors.newFixedThreadPool(1);
        exec.execute(virtualNetWork);
        exec.shutdown();
    }

    /**
     * The runnable sees the flag only at its next loop check, so the bar may advance once more
     * within the following second.
     */
    protected void stopVirtualNetWorkTask() {
        doingNetWork = false;
    }

    /**
     * Advances sub-progress by 0.05 each second until stopped, cancelled or past 1, which is about
     * twenty steps.
     */
    Runnable virtualNetWork = new Runnable() {
        float step = 0.05f;

        @Override
        public void run() {
            float f = 0;
            while (doingNetWork && !cancelled) {
                f += step;
                if (f > 1) {
                    break;
                }
                notifySubProgress(f);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
    };

    /**
     * 执行联系人同步、恢复前置任务，即本地与云端联系人差异对比
     * 
     * @return 对比结果
     * @throws Exception
     */
    protected ChecksumResponse doContactCompare() throws Exception {
        // Building the request performs the local scan and commits duplicate deletes. A cancel
        // caught at the check below does not undo those deletes or the merges already written
        // during the scan. Sub-progress 0.8 marks that the response stream has arrived, before the
        // gzip text is read.
        String requestUrl = "v4/checksum.action" + "?gzip=true";
        HttpURIMaker uriMaker = Utility.getContactURIMaker(context, requestUrl);
        uriMaker.setSSL(true);
        setProgressStatus(getCompareDiffDBActionValue());
        long start = System.currentTimeMillis();
        ChecksumRequest requestBody = buildContactChecksumRequest_V3(context);
        long end = System.currentTimeMillis();
        Log.d(TAG, "checksum cost:" + ((double)(end-start))/1000);
        if (isCancelled()) {
            throw new UserCancelException();
        }
        setProgressStatus(getCompareNetActionValue());
        InputStream is = postRequest(uriMaker, requestBody);
        notifySubProgress(0.8f);
        ChecksumResponse response = new ChecksumResponse(readTextFromGzipStream(is));
        return response;
    }

    /**
     * 编辑联系人查询的基础数据
     * 
     * @param f
     * @return RawContact
     */
    private RawContact buildBasicRawContact(Field f) {
        // Copies id, starred flag and sourceid from the given field, which callers take from the
        // first field of a contact.
        RawContact rawContact = new RawContact();
        rawContact._id = f.cid;
        rawContact.starred = f.stared;
        rawContact.sourceid = f.sid;
        return rawContact;
    }



    /**
     * 按DB_COMMIT_SIZE分批提交数据库操作
     * 
     * @param ops 待提交的数据库操作
     * @return 所有批次的提交结果
     */
    protected ContentProviderResult[] batchCommit(ArrayList<ContentProviderOperation> ops) {
        // Splits ops into DB_COMMIT_SIZE chunks: 320 ops with size 150 gives times 2 and mod 20,
        // so batches cover [0,150), [150,300) and [300,320). Results keep batch order. An empty
        // list returns an empty array without touching the database, and a list no longer than one
        // chunk is passed as is.
        List<ContentProviderResult> res = new ArrayList<ContentProviderResult>(ops.size());
        int opsLength = ops.size();
        if (opsLength > 0) {
            if (opsLength > DB_COMMIT_SIZE) {
                int mod = opsLength % DB_COMMIT_SIZE;
                int times = opsLength / DB_COMMIT_SIZE;
                for (int t = 0; t < times; t++) {
                    ContentProviderResult[] rs = digestDBBatchOperation(new ArrayList<ContentProviderOperation>(ops.subList(DB_COMMIT_SIZE * t,
                            (t + 1) * DB_COMMIT_SIZE)));
                    Collections.addAll(res, rs);
                }
                if (mod > 0) {
                    ContentProviderResult[] rs = digestDBBatchOperation(new ArrayList<ContentProviderOperation>(ops.subList(DB_COMMIT_SIZE * times, opsLength)));
                    Collections.addAll(res, rs);
                }
            } else {
                ContentProviderResult[] rs = digestDBBatchOperation(ops);
                Collections.addAll(res, rs);
            }
        }
        return res.toArray(new ContentProviderResult[res.size()]);
    }
    
    /**********************联系人CheckSum预处理--开始************************/
    private ChecksumRequest buildContactChecksumRequest_V3(Context context) throws UserCancelException {
        // Order matters: the scan fills the maps and the delete queue, the deletes are committed
        // and counted, and only the remaining map entries go into the request.
        prepareChecksumRequest();
        deleteRepeatContactsV3();
        return buildCheckSumRequest(context, allChecksumVOMapV3);
    }

    /** 遍历本地联系人数据，逐个联系人计算校验值 */
    protected void prepareChecksumRequest() throws UserCancelException {
        // Rows arrive ordered by raw_contact_id, so one contact's rows are adjacent and a change
        // of cid means the previous contact is complete. Example: rows for cid 3, 3, 4 flush
        // contact 3 when the row for 4 arrives. IMAGE rows are kept in a separate list as well.
        final List<Field> fields = new ArrayList<Field>();
        final List<Field> photos = new ArrayList<Field>();
        
        contactDao.traverseAllContactData(new RawContactDao.DataVisitor() {
            @Override
            public boolean onVisit(Data d, int cur, int total) {
                Field field = Field.newInstance(d);
                if (field == null) {
                    Log.d("TaskContactAdapter", "Unknown client field:" + d);
                    // Rows Field cannot represent are skipped, and no progress is reported for
                    // them.
                    return true;
                }
                Field last = fields.size() == 0 ? null : fields.get(fields.size() - 1);
                if (last != null && field.cid != last.cid) {
                    buildOneContactChecksumRequest(fields, photos);                    
                    fields.clear();
                    fields.add(field);
                    photos.clear();
                    if ("IMAGE".equals(field.mimetype)) {
                        photos.add(field);
                    }
                } else {
                    if ("IMAGE".equals(field.mimetype)) {
                        photos.add(field);
                    }
                    fields.add(field);
                }
                notifySubProgress((cur+1)/(total*1.0f));
                // Returning false stops the traversal; the exception below then fires before the
                // last contact is flushed.
                return !isCancelled();
            }
        }, "raw_contact_id");

        if (isCancelled()) {
            throw new UserCancelException();
        }

        // The last contact has no following row to trigger its flush, so it is flushed here.
        if (fields.size() > 0) {
            buildOneContactChecksumRequest(fields, photos);
        }
    }
    
    /**
     * Logical delete operations for exact duplicates, committed together in
     * deleteRepeatContactsV3.
     */
    private ArrayList<ContentProviderOperation> deleteContactQueueV3 = new ArrayList<ContentProviderOperation>();
    /** 本地待删除的同一个联系人列表 */
    private List<String> checksumMergeGroupListV3 = new ArrayList<String>();
    /** 本地待删除的类似的联系人列表 */
    private List<String> checksumLikedMergeGroupListV3 = new ArrayList<String>();
    /**
     * Maps a core-field checksum code to the cid that currently owns it, which is the merge target
     * for later contacts with the same code.
     */
    private Map<String, Integer> coreFieldChecksumMapV3 = new HashMap<String, Integer>();
    
    /** 提交本地重复联系人的删除，并统计合并数 */
    protected void deleteRepeatContactsV3() {
        // The merge counts are distinct checksum codes, not deleted contacts: three identical
        // contacts give one code and two deletes, so the count is 1. Fuzzy merges are added to the
        // local count afterwards.
        batchCommit(deleteContactQueueV3);
        localMergeGroupCount = checksumMergeGroupListV3.size();
        localMergeCountByLike = checksumLikedMergeGroupListV3.size();
        Log.d(TAG,
                "Find and delete contact, same:" + localMergeGroupCount + ",like:" + localMergeCountByLike);
        localMergeGroupCount += localMergeCountByLike;
    }

    /**
     * 编辑联系人网络请求结构
     * 
     * @param fields
     * @param photos
     */
    private void buildOneContactChecksumRequest(List<Field> fields, List<Field> photos) {

        // The first field gives the contact's identity. An exact duplicate is found by CheckSumVO
        // equality against the stored values. If the new copy has a photo and the stored one has
        // none, the stored one is deleted and replaced; otherwise the new copy is deleted.
        // Non-duplicates go on to the core-field check.
        Field f = fields.get(0);
        RawContact rawContact = buildBasicRawContact(f);
        List<Field> protoFields = new ArrayList<Field>(fields);
        String[] checksum = computeChecksum(rawContact, fields);
        String checkSumCode = unionCheckSumCode(checksum);
        // 首先考虑同一个联系人、同一个
        final CheckSumVO protoChecksumVo = buildCheckSumVO(rawContact, checksum, photos);
        // 同一联系人 宽治查重
        if (allChecksumVOMapV3.containsValue(protoChecksumVo)) {
            if (!checksumMergeGroupListV3.contains(checkSumCode)) {
                checksumMergeGroupListV3.add(checkSumCode);
            }
            // 以下复杂操作目的：保存带头像的一份联系人信息
            if (protoChecksumVo.photos > 0) {
                Integer cid = revertAllChecksumVOMapV3.get(protoChecksumVo);
                // The swap happens only when the stored copy is still in the map and has no photo;
                // otherwise the code falls through and deletes the current contact.
                if (cid != null && allChecksumVOMapV3.get(cid) != null && allChecksumVOMapV3.get(cid).photos <= 0) {
                    deleteContactQueueV3.add(contactDao.newLogicalDeleteOpertion(cid.intValue()));
                    checksumMergedCids.add(cid);
                    // 剔除不带头像的数据
                    allChecksumVOMapV3.remove(cid);
                    // 再放入，包括自动赋值
                    setAllChecksumVOMap(protoChecksumVo);
                    String coreKey = computeCoreChecksum(new ArrayList<Field>(protoFields));
                    // Ownership of the core key moves to the replacing contact only when the
                    // deleted one owned it.
                    if (coreKey != null && cid.equals(coreFieldChecksumMapV3.get(coreKey))) {
                        coreFieldChecksumMapV3.put(coreKey, protoChecksumVo.cid);
                    }
                    return;
                }
            }
            // The first copy seen is the one kept, and later exact copies are removed.
            deleteContactQueueV3.add(contactDao.newLogicalDeleteOpertion(rawContact._id));
            checksumMergedCids.add(rawContact._id);
            return;
        }
        // 类同联系人，简单算法去重
        addOrMergeContact(protoFields, protoChecksumVo, checkSumCode);
    }

    /**
     * 本方法复杂，绕过本地DB，
     * 
     * @param fields 某同一联系人数据原型
     * @param protoCheckSumVo 由数据原型生成的CheckSum中间对象
     * @param checkSumCode 数据原型构造出来的固定联系人字段CheckSum字符串
     */
    private void addOrMergeContact(List<Field> fields, CheckSumVO protoCheckSumVo, String checkSumCode) {
        // A null core checksum means the contact has no core fields, so it is stored as is and can
        // never become a merge target. When a merge succeeds, the target's entry is rebuilt from
        // the merged fields and the source contact is not added, since the merge deleted it.
        List<Field> protoFields = new ArrayList<Field>(fields);
        String[] coreCheckSum = computeCoreFieldChecksum(fields);
        if (coreCheckSum == null) {
            setAllChecksumVOMap(protoCheckSumVo);
        } else {
            String coreCheckSumCode = unionCheckSumCode(coreCheckSum);
            Integer targetCId = coreFieldChecksumMapV3.get(coreCheckSumCode);
            // 就是潜在重复的联系人
            if (targetCId != null) {
                // 合并 将单条数据合并到在库数据上
                List<Field> newFields = mergeContact(protoFields, targetCId);
                if (newFields != null) {
                    // 为合并后的数据重新构造checkSumObject对象
                    CheckSumVO checksumObj = getCheckSumObject(newFields);
                    // 再放入，包括自动赋值
                    setAllChecksumVOMap(checksumObj);
                    // Counted once per core code, however many contacts merge into that target.
                    if (!checksumLikedMergeGroupListV3.contains(coreCheckSumCode)) {
                        checksumLikedMergeGroupListV3.add(coreCheckSumCode);
                    }
                    return;
                }
            }
            // Reached on the first sight of a core code, or when the merge found no fields for the
            // target or its batch failed. In the second case this contact becomes the new owner of the code.
            coreFieldChecksumMapV3.put(coreCheckSumCode, protoCheckSumVo.cid);
            // 再放入，包括自动赋值
            setAllChecksumVOMap(protoCheckSumVo);
        }
    }

    /** 公用方法--开始 */
    private void setAllChecksumVOMap(CheckSumVO protoCheckSumVo) {
        // Keeps both maps in step; every insert into the forward map goes through here.
        allChecksumVOMapV3.put(protoCheckSumVo.cid, protoCheckSumVo);
        revertAllChecksumVOMapV3.put(protoCheckSumVo, protoCheckSumVo.cid);
    }

    /**
     * Returns null when no scanned contact has this core code.
     */
    protected Integer getCidByCoreChecksumKey(String coreCheckSumCode){
        return coreFieldChecksumMapV3.get(coreCheckSumCode);
    }
    /** 公用方法--结束 */

    /**
     * 生成某联系人的核心字段校验码
     * 
     * @param fields 联系人依赖的有效字段
     * @return 计算后的字这段组结果或者null
     */
    protected String computeCoreChecksum(List<Field> fields) {
        // Passes null through when the contact has no core fields.
        String[] checksum = computeCoreFieldChecksum(fields);
        return checksum == null?null:unionCheckSumCode(checksum);
    }

    /** 将两段校验值以$拼接为一个字符串 */
    protected String unionCheckSumCode(String[] checksum) {
        // Needs at least two parts; for example {"a1", "b2"} gives "a1$b2".
        return checksum[0] + '$' + checksum[1];
    }

    protected CheckSumVO buildCheckSumVO(RawContact rawcontact, String[] checksum, List<Field> photos) {
        CheckSumVO checksumObj = new CheckSumVO();
        checksumObj.alger = checksum[0];
        checksumObj.crc = checksum[1];
        checksumObj.sid = rawcontact.sourceid;
        checksumObj.cid = rawcontact._id;
        // photos is a count of IMAGE fields; 0 means no photo, which the duplicate swap in
        // buildOneContactChecksumRequest tests for.
        checksumObj.photos = photos.size();
        return checksumObj;
    }

    /**
     * 表示联系人CheckSum列表，当前仅仅支持通讯录
     *
     * @param context
     * @param checksumObjList 联系人checkSum列表
     * @return 联系人checksum等信息
     */
    private ChecksumRequest buildCheckSumRequest(Context context, Map<Integer, CheckSumVO> checksumObjList) {
        // Every stored value becomes one request entry, in HashMap order. Only entries with a
        // non-empty sid are added to sid2cidMap for matching server results back to local ids.
        String deviceId = LenovoIDApi.getDeviceId(context);
        ChecksumRequest request = ChecksumRequest.newContactChecksumRequest(deviceId);
        ArrayList<CheckSumVO> vol = new ArrayList<CheckSumVO>(checksumObjList.values());
        for (CheckSumVO checksum : vol) {
            request.addContact(checksum.cid, checksum.sid, checksum.alger, checksum.crc);
            if (!TextUtils.isEmpty(checksum.sid)) {
                sid2cidMap.put(checksum.sid, checksum.cid);
            }
        }
        return request;
    }

    /**
     * 合并联系人
     * 
     * @param fromFields 某联系人集合
     * @param targetContactId 要合并的目标联系人
     * @return 包含带合并信息的联系人本地字段集合
     */
    private List<Field> mergeContact(List<Field> fromFields, int targetContactId) {

        // NAME and NICKNAME are never copied. An IMAGE on both sides counts as found, so the
        // target keeps its own photo. Other fields match on mimetype and case-insensitive
        // toString. Unmatched fields are moved to the target's cid, sid and starred, and these
        // Field objects are changed in place. Returns null when the target has no fields.
        int srouceContactId = fromFields.get(0).cid;
        int sourceStared = fromFields.get(0) == null ? 0 : fromFields.get(0).stared;
        Contact targetContact = queryTargetContact(targetContactId);

        List<Field> toFields = targetContact.fields;
        if (toFields.size() == 0) {
            return null;
        }
        {
            String targetServerId = toFields.get(0) == null ? null : toFields.get(0).sid;
            int targetStared = toFields.get(0) == null ? 0 : toFields.get(0).stared;
            List<Field> addFields = new ArrayList<Field>();
            // 首先循环要合并的数据
            for (Field fromField : fromFields) {
                if ("NAME".equalsIgnoreCase(fromField.mimetype) || "NICKNAME".equalsIgnoreCase(fromField.mimetype)) {
                    continue;
                }
                boolean ifind = false;
                // 循环目标数据
                for (Field toField : toFields) {
                    if (toField.mimetype == null || toField.value == null || fromField.value == null) {
                        continue;
                    }
                    if (toField.mimetype.equals(fromField.mimetype)) {
                        if ("IMAGE".equals(toField.mimetype)) {
                            ifind = true;
                            break;
                        }
                        if (toField.toString().equalsIgnoreCase(fromField.toString())) {
                            ifind = true;
                            break;
                        }
                    }
                }
                if (!ifind) {
                    // 设置关键目标属性：targetCid
                    fromField.cid = targetContactId;
                    fromField.sid = targetServerId;
                    fromField.stared = targetStared;
                    addFields.add(fromField);
                }
            }
            // 是否调整收藏的标志位
            boolean updateStarred = (targetContact.starred == 0 && sourceStared == 1);
            return mergeContactFields(targetContactId, srouceContactId, addFields, toFields, updateStarred);
        }
    }

    // 合并联系人的原子操作
    private List<Field> mergeContactFields(int targetContactId, int srouceContactId, List<Field> addFields,
            List<Field> toFields, boolean updateStarred) {
        // Builds one batch that inserts the missing fields, optionally stars the target and
        // logically deletes the source, so all of them go to the database together. toFields is
        // extended before the commit, so on success it holds the target's full merged field list.
        // On a null batch result nothing is recorded and null is returned.
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        if (addFields.size() > 0) {
            Contact c = new Contact();
            c._id = targetContactId;
            c.fields.addAll(addFields);
            contactDao.buildCreateFieldsOpertions(ops, c);
            toFields.addAll(addFields);
        }
        if (updateStarred) {
            RawContact rc = new RawContact();
            rc._id = targetContactId;
            rc.starred = 1;
            ops.add(contactDao.newUpdateOpertion(rc, "starred"));
        }
        ops.add(contactDao.newLogicalDeleteOpertion(srouceContactId));
        if (digestDBBatchOperation(ops) == null) {
            return null;
        }
        checksumMergedCids.add(srouceContactId);
        return toFields;
    }

    /**
     * The visitor returns false after the first raw contact, so at most one is read. If none
     * matches, the Contact keeps an empty field list, which mergeContact treats as no target.
     */
    private Contact queryTargetContact(final int targetContactId) {
        final Contact contact = new Contact();

        contactDao.traverseContact(new RawContactDao.ContactVisitor() {
            
            @Override
            public boolean onVisit(RawContact rawContact, List<Data> datas, int cur, int total) {
                
                contact._id = rawContact._id;
                contact.starred = rawContact.starred;
                contact.sourceid = rawContact.sourceid;
                for (Data data: datas) {
                    Field f = Field.newInstance(data);
                    if (f!=null) {
                        contact.fields.add(f);
                    }
                }
                return false;
            }
        }, String.valueOf(targetContactId));

        return contact;
    }

    /**
     * 生成联系人校验值Dto对象
     * 
     * @param fields 某合并之后的联系人集合
     * @return 网络传输联系人校验值Dto对象
     */
    private CheckSumVO getCheckSumObject(List<Field> fields) {
        // Unlike buildCheckSumVO, photos here is a flag set to 1 when any IMAGE exists. cid and
        // sid come from the first field, which after a merge belongs to the target, so the new
        // value replaces the target's map entry.
        Field f = fields.get(0);
        RawContact rawContact = buildBasicRawContact(f);
        CheckSumVO checksumObj = new CheckSumVO();
        for (Field field : fields) {
            if ("IMAGE".equals(field.mimetype)) {
                checksumObj.photos = 1;
                break;
            }
        }
        String[] checksum = computeChecksum(rawContact, fields);
        checksumObj.alger = checksum[0];
        checksumObj.crc = checksum[1];
        checksumObj.sid = f.sid;
        checksumObj.cid = f.cid;
        return checksumObj;
    }
    
    /**
     * Used as the action name of the tracking event; empty unless a subclass returns its own name.
     */
    protected String getTrackActionName() {
        return "";
    }
}
