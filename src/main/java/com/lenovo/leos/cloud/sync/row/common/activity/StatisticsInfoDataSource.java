/*
 * Keeps one shared, process-wide map of item counts (device and SIM contacts, SMS, call logs,
 * apps, pending contact operations) and the user name, stored as strings under the DATA_KEY
 * constants. The doLoad methods each query one local or cloud helper on the calling thread, write
 * the result into the map and call notifyDataChange. The reload and load methods only schedule
 * those doLoad calls through WeakRunUtil (loadUsername uses ThreadUtil), so they return before any
 * data arrives. Registered listeners receive a read-only view of the map after every write, on
 * whichever thread did the load. getInstance must first be called with a non-null context.
 */
package com.lenovo.leos.cloud.sync.row.common.activity;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.row.app.utils.AppUtil;
import com.lenovo.leos.cloud.sync.row.app.utils.Logs;
import com.lenovo.leos.cloud.sync.row.calllog.util.CalllogUtil;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.common.util.WeakRunUtil;
import com.lenovo.leos.cloud.sync.row.contact.icc.entity.IccContact;
import com.lenovo.leos.cloud.sync.row.contact.icc.service.IccContactsServiceImpl;
import com.lenovo.leos.cloud.sync.row.contact.service.ContactPrepareCloudService;
import com.lenovo.leos.cloud.sync.row.contact.service.ContactPrepareLoaclService;
import com.lenovo.leos.cloud.sync.row.contact.util.ContactUtil;
import com.lenovo.leos.cloud.sync.row.sms.util.SmsUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatisticsInfoDataSource {

    public static final String TAG = "StatisticsInfoDataSource";

    /**
     * Keys of statisticsData; cloud, SMS and app counts are stored as "" when their query returns
     * null, so TextUtils.isEmpty marks them as not yet loaded.
     */
    public static final String DATA_KEY_PHOTO_LOCAL = "PHOTO_LOCAL";
    public static final String DATA_KEY_PHOTO_REMOTE = "PHOTO_REMOTE";
    public static final String DATA_KEY_DOC_LOCAL = "DOC_LOCAL";
    public static final String DATA_KEY_DOC_REMOTE = "DOC_REMOTE";
    public static final String DATA_KEY_CONTACTS_LOCAL = "CONTACTS_LOCAL";
    public static final String DATA_KEY_CONTACTS_REMOTE = "CONTACTS_REMOTE";
    public static final String DATA_KEY_SMS_LOCAL = "SMS_LOCAL";
    public static final String DATA_KEY_SMS_REMOTE = "SMS_REMOTE";
    public static final String DATA_KEY_CALLLOG_LOCAL = "CALLLOG_LOCAL";
    public static final String DATA_KEY_APP_LOCAL = "APP_LOCAL";
    public static final String DATA_KEY_CALLLOG_REMOTE = "CALLLOG_REMOTE";
    public static final String DATA_KEY_APP_REMOTE = "APP_REMOTE";
    public static final String DATA_KEY_MMS_LOCAL = "MMS_LOCAL";
    public static final String DATA_KEY_MMS_REMOTE = "MMS_REMOTE";
    public static final String DATA_KEY_USERNAME = "USERNAME";
    public static final String DATA_KEY_CONTACTS_SIM = "CONTACTS_LOCAL_SIM";
    public static final String DATA_KEY_CALENDAR_LOCAL = "CALENDAR_LOCAL";
    public static final String DATA_KEY_CALENDAR_REMOTE = "CALENDAR_REMOTE";
    public static final String DATA_KEY_COMBINE_LOCAL = "COMBINE_LOCAL";
    /**
     * Both prepare-operate keys end in LOCAL, but the RESTORE value comes from
     * ContactPrepareCloudService and the BACKUP value from ContactPrepareLoaclService.
     */
    public static final String DATA_KEY_PREPARE_OPERATE_BACKUP_LOCAL="PREPARE_OPERATE_BACKUP";
    public static final String DATA_KEY_PREPARE_OPERATE_RESTORE_LOCAL="PREPARE_OPERATE_RESTORE";
    /**
     * Kept for the lifetime of the singleton and passed to every query helper.
     */
    private Context context;
    /**
     * Created once in the constructor and reused by every SIM contact query in
     * doLoadLocalContactNumber.
     */
    private IccContactsServiceImpl mICCService ;
    private StatisticsInfoDataSource(Context context) {
        this.context = context;
        mICCService = new IccContactsServiceImpl(context);
    }

    private static StatisticsInfoDataSource single;

    /**
     * Context is checked only before the instance exists; once created, any later argument,
     * including null or a different context, is ignored, so getInstance(null) throws on the first
     * call but succeeds afterwards.
     */
    public static synchronized StatisticsInfoDataSource getInstance(Context context) {
        if(single == null && context == null) {
            throw new IllegalArgumentException("argument context must not be null!");
        }

        if(single == null) {
            single = new StatisticsInfoDataSource(context);
        }

        return single;
    }

  
    public void reloadContactData(){
        WeakRunUtil.execute(new Runnable() {
            @Override
            public void run() {
                doLoadLocalContactNumber();
                doLoadCloudContactNumber();
            }
        });
        
    }
    
    /**
     * doLoadPrepareOperateLocalNumber schedules its own runnable, so the backup count may land
     * after the later steps; the restore count is blanked and announced before the slower contact
     * queries run.
     */
    public void reloadContactDataClearPrepareOperate(){
       
      WeakRunUtil.execute(new Runnable() {
          @Override
          public void run() {
              StatisticsInfoDataSource.this. doLoadPrepareOperateLocalNumber();
              // Set to "" rather than removed, so listeners see the key present but empty.
              statisticsData.put(DATA_KEY_PREPARE_OPERATE_RESTORE_LOCAL, "");
              notifyDataChange();
              doLoadLocalContactNumber();
              doLoadCloudContactNumber();
          }
      });
      
  }
    
    public void reloadSmsData(){
        WeakRunUtil.execute(new Runnable() {
            @Override
            public void run() {
                doLoadLocalSmsNumber();
                doLoadCloudSmsNumber();
            }
        });
    }
    
    public void reloadAppData(){
        WeakRunUtil.execute(new Runnable() {
            @Override
            public void run() {
                doLoadLocalAppNumber();
                doLoadCloudAppNumber();
            }
        });
    }
    
    public void reloadCalllogData(){
        WeakRunUtil.execute(new Runnable() {
            @Override
            public void run() {
                doLoadLocalCalllogNumber();
                doLoadCloudCalllogNumber();
            }
        });
    }
    
    /**
     * Cloud contacts and the restore-pending count share one runnable and load in that order; SMS,
     * call log and app counts are scheduled as separate runnables.
     */
    public void reloadCloudData() {
        WeakRunUtil.execute(new Runnable() {
            @Override
            public void run() {
                doLoadCloudContactNumber();
                doLoadPrepareOperateCloudNumber();
            }
        });

        WeakRunUtil.execute(new Runnable() {
            @Override
            public void run() {
                doLoadCloudSmsNumber();
            }
        });

        WeakRunUtil.execute(new Runnable() {
            @Override
            public void run() {
                doLoadCloudCalllogNumber();
            }
        });

        WeakRunUtil.execute(new Runnable() {
            @Override
            public void run() {
                doLoadCloudAppNumber();
            }
        });
    }

    /**
     * Loads run one after another inside a single runnable, and each fires its own notification;
     * the final step schedules a further runnable.
     */
    public void reloadLocalData() {
        WeakRunUtil.execute(new Runnable() {
            @Override
            public void run() {
                doLoadUsername();
                doLoadLocalContactNumber();
                doLoadLocalSmsNumber();
                doLoadLocalCalllogNumber();
                doLoadLocalAppNumber();
                doLoadPrepareOperateLocalNumber();
            }
        });
    }

    /**
     * Both halves only schedule work, so the map is unchanged when this returns.
     */
    public void reloadData() {
        reloadLocalData();
        reloadCloudData();
    }
    
    /**
     * Any exception from the service leaves resultSize at 0, so a failed query is shown as "0",
     * not as an empty value.
     */
    public void doLoadPrepareOperateLocalNumber() {
       WeakRunUtil.execute( new Runnable() {
            @Override
            public void run() {
                ContactPrepareLoaclService service = new ContactPrepareLoaclService();
				int resultSize = 0;
				try {
					resultSize = service.getPrepareLocalSize(context);
				} catch (Exception e1) {
				
				}
                statisticsData.put(DATA_KEY_PREPARE_OPERATE_BACKUP_LOCAL, String.valueOf(resultSize));
               notifyDataChange();
            }
        });
    }
    
    /**
     * Calls getPrepareLocalSize on the cloud service and stores the result under the RESTORE key.
     */
    public void doLoadPrepareOperateCloudNumber(){
     
       WeakRunUtil.execute(new Runnable() {
            @Override
            public void run() {
            	ContactPrepareCloudService service = new ContactPrepareCloudService();
				int resultSize = 0;
				try {
					resultSize = service.getPrepareLocalSize(context);
				} catch (Exception e1) {
				
					
				}
                statisticsData.put(DATA_KEY_PREPARE_OPERATE_RESTORE_LOCAL, String.valueOf(resultSize));
               notifyDataChange();
            }
        });
    }
    
    /**
     * Returns null when nothing has stored a value under DATA_KEY_COMBINE_LOCAL.
     */
    public String getLocalCombineNumber(){
        return statisticsData.get(DATA_KEY_COMBINE_LOCAL);
     }
    /**
     * Refills only the user name and the cloud values that are missing or "", and only while
     * connected; values already loaded are left as they are, and all refills run one after another
     * in this runnable.
     */
    public void reloadEmptyCloudData() {
        WeakRunUtil.execute(new Runnable() {
            @Override
            public void run() {
                boolean isNetworkConnected = Utility.isNetworkConnected(context);
                if (isNetworkConnected) {
                    String data = statisticsData.get(DATA_KEY_USERNAME);
                    if (TextUtils.isEmpty(data)) {
                        doLoadUsername();
                    }
                    data = statisticsData.get(DATA_KEY_CONTACTS_REMOTE);
                    if (TextUtils.isEmpty(data)) {
                        doLoadCloudContactNumber();
                    }
                    data = statisticsData.get(DATA_KEY_SMS_REMOTE);
                    if (TextUtils.isEmpty(data)) {
                        doLoadCloudSmsNumber();
                    }
                    data = statisticsData.get(DATA_KEY_CALLLOG_REMOTE);
                    if (TextUtils.isEmpty(data)) {
                        doLoadCloudCalllogNumber();
                    }
                    data = statisticsData.get(DATA_KEY_APP_REMOTE);
                    if (TextUtils.isEmpty(data)) {
                        doLoadCloudAppNumber();
                    }
                }
            }
        });
    }

    /**
     * Unlike reloadEmptyCloudData, the network check and map lookup run on the caller's thread,
     * and only the cloud load itself is scheduled.
     */
    public void reloadEmptyCloudContactData() {
        boolean isNetworkConnected = Utility.isNetworkConnected(context);
        if (isNetworkConnected) {
            String data = statisticsData.get(DATA_KEY_CONTACTS_REMOTE);
            if (TextUtils.isEmpty(data)) {
                loadCloudContactNumber();
            }
        }
    }

    /**
     * SMS and call log are checked independently, so one may be reloaded while the other is kept.
     */
    public void reloadEmptyCloudInfomationData() {
        boolean isNetworkConnected = Utility.isNetworkConnected(context);
        if (isNetworkConnected) {
            String data = statisticsData.get(DATA_KEY_SMS_REMOTE);
            if (TextUtils.isEmpty(data)) {
                loadCloudSmsNumber();
            }

            data = statisticsData.get(DATA_KEY_CALLLOG_REMOTE);
            if (TextUtils.isEmpty(data)) {
                loadCloudCalllogNumber();
            }
        }
    }

    public void reloadEmptyCloudAppData() {
        boolean isNetworkConnected = Utility.isNetworkConnected(context);
        if (isNetworkConnected) {

            String data = statisticsData.get(DATA_KEY_APP_REMOTE);
            if (TextUtils.isEmpty(data)) {
                loadCloudAppNumber();
            }
        }
    }

    /**
     * No network check here, and the load runs on a new thread via ThreadUtil instead of
     * WeakRunUtil.
     */
    public void reloadEmptyUsername() {
        String data = statisticsData.get(DATA_KEY_USERNAME);
        if (TextUtils.isEmpty(data)) {
            loadUsername();
        }
    }

    /**
     * The device count is stored exactly as returned and announced before the SIM query, so
     * listeners get it even when the SIM query fails.
     */
    private void doLoadLocalContactNumber() {
        Logs.d(TAG, "[CONTACT] into local ...");
        String number = ContactUtil.doQueryLocalContactNumber(context);
        statisticsData.put(DATA_KEY_CONTACTS_LOCAL, number );
        Logs.d(TAG, "[CONTACT] local: " + number);

        notifyDataChange();
        // Any exception from the SIM query is swallowed and the previous SIM count stays in the
        // map.
        try{
            Logs.d(TAG, "[CONTACT] into local SIM ...");
            List<IccContact> list= mICCService.queryAllIccContacts();
            statisticsData.put(DATA_KEY_CONTACTS_SIM, Integer.toString(list.size()));
            Logs.d(TAG, "[CONTACT] SIM: " + list.size());

            notifyDataChange();
        }catch(Exception e){

        }

        
    }

    public void loadLocalContactNumber() {
        WeakRunUtil.execute(new Runnable() {
            @Override
            public void run() {
                doLoadLocalContactNumber();
            }
        });
    }

    private void doLoadLocalSmsNumber() {
        Logs.d(TAG, "[SMS] into local ...");
        String number = SmsUtil.doQueryLocalSmsNumber(context);
        // A null count is stored as "".
        statisticsData.put(DATA_KEY_SMS_LOCAL, number == null ? "" : number);
        Logs.d(TAG, "[SMS] local: " + number);

        notifyDataChange();
    }

    public void loadLocalSmsNumber() {
        WeakRunUtil.execute(new Runnable() {
            @Override
            public void run() {
                doLoadLocalSmsNumber();
            }
        });
    }

    /**
     * Runs on the caller's thread and, besides storing the name, hands the user id to ReaperUtil.
     */
    public void doLoadUsername() {
        String userName = Utility.getUserName(context);
        statisticsData.put(DATA_KEY_USERNAME, userName);
        String userId = Utility.getUserId(context);
        ReaperUtil.setUserId(userId);

        notifyDataChange();
    }

    public void loadUsername() {
        ThreadUtil.runOnNewThread(new Runnable() {
            @Override
            public void run() {
                doLoadUsername();
            }
        });
    }

    private void doLoadLocalAppNumber() {
        String number = AppUtil.doQueryLocalAppNumber(context);
        statisticsData.put(DATA_KEY_APP_LOCAL, number == null ? "" : number);

        notifyDataChange();
    }
    
    public void loadLocalAppNumber() {
        WeakRunUtil.execute(new Runnable() {
            @Override
            public void run() {
                doLoadLocalAppNumber();
            }
        });
    }

    private void doLoadLocalCalllogNumber() {
        Logs.d(TAG, "[CALL] into local ...");
        String number = CalllogUtil.doQueryLocalCalllogNumber(context);
        // Stored as returned, without mapping null to "", unlike the cloud call log count.
        statisticsData.put(DATA_KEY_CALLLOG_LOCAL, number);
        Logs.d(TAG, "[CALL] local: " + number);

        notifyDataChange();
    }

    public void loadLocalCalllogNumber() {
        WeakRunUtil.execute(new Runnable() {
            @Override
            public void run() {
                doLoadLocalCalllogNumber();
            }
        });
    }

    private void doLoadCloudContactNumber() {
        Logs.d(TAG, "[CONTACT] into cloud ...");
        String number = ContactUtil.doQueryCloudContactNumber(context);
        // Mapping null to "" lets reloadEmptyCloudData and reloadEmptyCloudContactData retry this
        // query later.
        statisticsData.put(DATA_KEY_CONTACTS_REMOTE, number == null ? "" : number);
        Logs.d(TAG, "[CONTACT] cloud: " + number);

        notifyDataChange();
    }

    public void loadCloudContactNumber() {
        WeakRunUtil.execute(new Runnable() {
            @Override
            public void run() {
                doLoadCloudContactNumber();
            }
        });
    }

    public void doLoadCloudSmsNumber() {
        Logs.d(TAG, "[SMS] into cloud ...");
        String number = SmsUtil.doQueryCloudSmsNumber(context);
        statisticsData.put(DATA_KEY_SMS_REMOTE, number == null ? "" : number);
        Logs.d(TAG, "[SMS] cloud: " + number);
        notifyDataChange();
    }

    public void loadCloudSmsNumber() {
        WeakRunUtil.execute(new Runnable() {
            @Override
            public void run() {
                doLoadCloudSmsNumber();
            }
        });
    }

    public void doLoadCloudAppNumber() {
        String number = AppUtil.doQueryCloudAppNumber(context);
        statisticsData.put(DATA_KEY_APP_REMOTE, number == null ? "" : number);

        notifyDataChange();
    }
    
    public void loadCloudAppNumber() {
        WeakRunUtil.execute(new Runnable() {
            @Override
            public void run() {
                doLoadCloudAppNumber();
            }
        });
    }

    private void doLoadCloudCalllogNumber() {
        Logs.d(TAG, "[CALL] into cloud ...");
        String number = CalllogUtil.doQueryCloudCalllogNumber(context);
        statisticsData.put(DATA_KEY_CALLLOG_REMOTE, number == null ? "" : number);
        Logs.d(TAG, "[CALL] cloud: " + number);

        notifyDataChange();
    }

    public void loadCloudCalllogNumber() {
        WeakRunUtil.execute(new Runnable() {
            @Override
            public void run() {
                doLoadCloudCalllogNumber();
            }
        });
    }

    // ////////////// 观察者
    public interface DataChangeListener {
        /**
         * Receives the read-only view, which reflects later writes to the map, not a snapshot
         * taken at notification time.
         */
        void onDataChange(Map<String, String> statisticsData);
    }

    // 构造为多线程安全
    private Map<String, DataChangeListener> listenerMap = Collections
            .synchronizedMap(new HashMap<String, StatisticsInfoDataSource.DataChangeListener>());

    /**
     * Sends the current data to the new listener alone, so it does not wait for the next load to
     * get its first values.
     */
    public void addDataChangeListener(String key, DataChangeListener dataChangeListener) {
        listenerMap.put(key, dataChangeListener);
        notifyDataChange(dataChangeListener);
    }

    public void removeDataChangeListener(String key) {
        listenerMap.remove(key);
    }

    public int getListenerSize() {
        return listenerMap.size();
    }

    /**
     * Listeners are copied while holding the map's lock and called after it is released, so a
     * callback may add or remove listeners without breaking the iteration.
     */
    public void notifyDataChange() {
        Collection<DataChangeListener> listeners;
        synchronized (listenerMap) {
            listeners = new ArrayList<DataChangeListener>(listenerMap.values());
        }
        for (DataChangeListener listener : listeners) {
            if (listener != null) {
                // An exception from one listener is printed and the remaining listeners are still
                // notified.
                try {
                    listener.onDataChange(unmodifiedStatisticsData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Varargs form used by addDataChangeListener to notify one listener; null entries are skipped.
     */
    private void notifyDataChange(DataChangeListener... listeners) {
        for (DataChangeListener listener : listeners) {
            if (listener != null) {
                try {
                    listener.onDataChange(unmodifiedStatisticsData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // 构造为多线程安全
    private Map<String, String> statisticsData = Collections.synchronizedMap(new HashMap<String, String>());
    // 为了不给外部修改用
    private Map<String, String> unmodifiedStatisticsData = Collections.unmodifiableMap(statisticsData);

    /**
     * Returns the writable map itself; a caller's writes reach listeners through the view but
     * trigger no notification.
     */
    public Map<String, String> getStatisticsData() {
        return statisticsData;
    }
}
