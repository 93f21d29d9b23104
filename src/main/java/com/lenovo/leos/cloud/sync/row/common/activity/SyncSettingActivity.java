/*
 * Builds and runs a settings screen: onCreate inflates the layout, sets up the top bar and fills a
 * ListView through GroupListAdapter with rows built as maps by getData and
 * buildSettingListAdapter, with spacer rows kept in groupList so the adapter draws them blank and
 * disables them. Tapping a row dispatches on its tag to flip a stored flag, show a managed dialog
 * or open another screen. Dialogs are created in onCreateDialog and seeded from stored values in
 * onPrepareDialog. Settings are read and written through SettingTools keys, and changes are
 * reported through reaperRecord and ReaperUtil. onResume registers a StatisticsInfoDataSource
 * listener whose data feeds the account row's username label, and onPause removes it.
 */
package com.lenovo.leos.cloud.sync.row.common.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.common.message.Builder;
import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.combine.activitys.CombineContactMainActivity;
import com.lenovo.leos.cloud.sync.row.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.row.common.compnent.MainTopBar;
import com.lenovo.leos.cloud.sync.row.common.util.AppManagerUtil;
import com.lenovo.leos.cloud.sync.row.common.util.OperateLogTools;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.common.util.WeakRunUtil;
import com.lenovo.leos.cloud.sync.row.common.view.BackupContactPeriodDialog;
import com.lenovo.leos.cloud.sync.row.common.view.BackupSmsPeriodDialog;
import com.lenovo.leos.cloud.sync.row.common.view.Dialogs;
import com.lenovo.leos.cloud.sync.row.common.view.DownLocalDialog;
import com.lenovo.leos.cloud.sync.row.common.view.PhotoBackupDialog;
import com.lenovo.leos.cloud.sync.row.v5.V5ConfKt;
import com.lenovo.lsf.lenovoid.LOGIN_STATUS;
import com.lenovo.lsf.lenovoid.LenovoIDApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends SyncReaperActivity and passes it the page name "setMain" in onCreate; the same name is
 * the page argument of every ReaperUtil.trackUserAction call here.
 */
public class SyncSettingActivity extends SyncReaperActivity {

    public static final String INTENT_ACTION = "com.lenovo.leos.cloud.sync.row.intent.action.SyncSettingActivity";
    public final static String NEW_SHARE_SHOW = "NEW_SHARE_SHOW";
    public final static String NEW_SDCARD_SHOW = "NEW_SDCARD_SHOW";
    public static final String TAG1 = "SyncSettingActivity";

    public static final int SETTING_ACCOUNT = 1;
    public static final int SETTING_SYNC = 2;
    public static final int SETTING_NETWORK = 3;
    public static final int SETTING_CLOUD_DATA = 4;
    public static final int SETTING_LOG = 5;
    public static final int SETTING_ADVICE = 6;
    public static final int SETTING_VERSION_UPDATE = 7;
    public static final int SETTING_DAILY_LOTTERY = 8;
    public static final int SETTING_ABOUT = 9;
    public static final int SETTING_CONNECT = 10;

    /**
     * Row maps for the list. getData fills each with a text resource id, a tag, a type string and
     * an icon, and the adapter later reads these same map objects by position.
     */
    private Map<String, Object> msgBackupPeriodSettingMap = new HashMap<String, Object>();
    private Map<String, Object> contactBackup = new HashMap<String, Object>();
    private Map<String, Object> settingPhotoQuality = new HashMap<String, Object>();
    private Map<String, Object> contactPhoto = new HashMap<String, Object>();
    private Map<String, Object> photoBackup = new HashMap<String, Object>();
    private Map<String, Object> settingAccount = new HashMap<String, Object>();
    private Map<String, Object> autoMerger = new HashMap<String, Object>();
    /**
     * One map object reused for every spacer row: getData adds it to dataList three times and to
     * groupList once, so each spacer position holds this same instance.
     */
    private Map<String, Object> space = new HashMap<String, Object>();
    private Map<String, Object> wifiAutoSyncSetting = new HashMap<String, Object>();

    private final static int TYPE_BLACKLIST = 45;
    public static final int MAX = 20;
    /**
     * The outer TAG and VALUE hold the same strings as GroupListAdapter.TAG and VALUE, so rows
     * written with either key read back in getView. The outer TYPE and TEXT differ in case from
     * the adapter's "TYPE" and "TEXT", which is why getData writes those two with the adapter's
     * constants.
     */
    private final static String TAG = "tag";
    private final static String TYPE = "type";
    private final static String TEXT = "text";
    private final static String VALUE = "value";
    /**
     * Tag of spacer rows; it matches no case in the click switch, so tapping a spacer does
     * nothing.
     */
    private final static int SPACE = -1;
    // 同步联系人
    private final static int SYSN_CONTACT = 0;
    private final static int CONTACTBACKUP = 0;
    // 消息备份(按时间,lenovo)
    private final static int MSGBACKUPPERIOD = 1;
    // 照片备份
    private final static int PHOTOTBACKUP = 2;
    // 联系人照片同步
    private final static int CONTACTPHOTO = 3;
    private final static int SDCARDBACKUP = 4;
    // 设置账户:微云同步页,帐号状态
    private final static int SETTINGACCOUNT = 11;
    // 隐私声明
    private final static int PRIVACY_STATEMENT = 13;
    //问题反馈
    private final static int COMMON_PROBLEM = 14;
    // 日志查看:微云同步页
    private final static int CHECKOPERATE = 6;
    // 登录微云
    private final static int CHECKCLOUD = 5;
    // 用户反馈:微云同步页
    private final static int USERFEEDBACK = 8;
    // 关于:微云同步页
    private final static int ABOUT = 9;
    // 自动合并联系人
    private static final int AUTOMERGERCONTACT = 10;
    // 自动同步
    private final static int AUTO_CONTACT = 15;
    private final static int AUTO_SMS = 16;
    private final static int AUTO_CALLLOG = 17;
    // 设置下载位置
    private final static int DOWNLOAD_LOCATION = 18;
    // WiFi自动同步
    private final static int WIFI_AUTO_SYNC = 22;
    //分享
    private final static int SHARE = 7;
    private final static String MSGBACKUP = "0";
    // 照片备份
    private final static String PHOTOUPLOAD = "2";
    // 照片质量
    private final static String PHOTOQUALITY = "3";
    // 设置类型
    public static final String TYPE_ON_OFF = "0";
    /**
     * Row kind strings stored under the adapter's TYPE key; getView picks layouts by tag and
     * groupList membership, not by these.
     */
    public static final String TYPE_DIALOG = "1";
    public static final String TYPE_TEXT = "2";
    public final static String TYPE_SPACE = "3";

    protected MainTopBar _mainTopBar;

    /**
     * Values from SettingTools captured by getData when the list is built. Click handlers and
     * getStatus read SettingTools again instead of using these fields.
     */
    protected boolean autoMsgBackup;
    protected int autoMsgBackupPeriod;
    protected boolean autoPhotoUpload;
    protected int autoPhotoBackup;
    protected int photoQuality;
    protected int autoContactBackup;
    protected int autoMergetContat;
    protected boolean autoContactPhoto;

    protected ListView settingListView;
    private LoginAuthenticator loginAuthenticator;

    protected GroupListAdapter groupListAdapter;
    private TextView accountTextView;
    /**
     * List returned by getData; buildSettingListAdapter copies it into a fresh list before
     * appending the remaining rows.
     */
    private List<Map<String, Object>> dataList;
    /**
     * Spacer rows; the adapter checks membership here to choose the blank layout and to disable
     * the row.
     */
    private List<Map<String, Object>> groupList = new ArrayList<Map<String, Object>>();
    /**
     * Created lazily in onCreateDialog or onPrepareDialog and kept for reuse; their confirm button
     * listeners are set again each time onCreateDialog runs.
     */
    private BackupSmsPeriodDialog backupSmsDialog;
    private BackupContactPeriodDialog backupContactDialog;
    private PhotoBackupDialog photoBackDialog;
    private DownLocalDialog downLocalDialog;

    private int tag;

    // 系统默认值,-1表示禁止
    public static final int DFT_AUTO_MSG_BACKUP_PERIOD = -1;
    public static final int DFT_AUTO_CONTACT_BACKUP = -1;
    /**
     * getStatus shows sync_setting_text1 when the stored photo value equals this default and
     * sync_setting_text2 otherwise.
     */
    public static final int DFT_AUTO_PHOTO_QUALITY = 6;
    // 用户选择框值
    public static final int AUTO_MSG_BACKUP_PERIOD_DIALOG = 1;
    public static final int AUTO_PHOTO_QUALITY_DIALOG = 2;
    public static final int AUTO_CONTACT_BACKUP_DIALOG = 3;
    public static final int AUTO_PHOTO_BACKUP_DIALOG = 4;

    /**
     * Latest map from StatisticsInfoDataSource, replaced on each data change; freshAccountLabel
     * reads its "USERNAME" entry.
     */
    protected Map<String, String> statisticsData = new HashMap<String, String>();
    /**
     * Assigned in registerStatisticsListener on every onResume; getStatus and onResume call it and
     * rely on that assignment having happened.
     */
    private StatisticsInfoDataSource dataSource;
    private AsyncTask<Void, Void, GroupListAdapter> mLoadTask;

    /**
     * Reads the stored settings into the fields, then builds the first six rows in order: spacer,
     * account, spacer, WiFi auto sync, contact photo switch, spacer. With nothing stored, both
     * backup periods read -1, photo quality reads 6 and contact photo reads true. The spacer map
     * is refilled with identical entries before each add and is finally put in groupList, so the
     * adapter recognises every spacer position.
     */
    private List<Map<String, Object>> getData() {
        this.autoMsgBackup = SettingTools.readBoolean(this,
                "AUTO_MSG_BACKUP", false);
        this.autoMsgBackupPeriod = SettingTools.readInt(this, "AUTO_MSG_BACKUP_PERIOD",
                DFT_AUTO_MSG_BACKUP_PERIOD);

        this.autoPhotoUpload = SettingTools.readBoolean(this, "AUTO_PHOTO_UPLOAD", false);
        this.photoQuality = SettingTools.readInt(this, "AUTO_PHOTO_QUALITY",
                DFT_AUTO_PHOTO_QUALITY);
        this.autoContactBackup = SettingTools.readInt(this, "CONTACT_AUTO_BACKUP_CYCLE_NEW",
                DFT_AUTO_CONTACT_BACKUP);
        this.autoContactPhoto = SettingTools.readBoolean(this, "AUTO_CONTACT_PHOTO", true);
        // 照片备份
        this.autoPhotoBackup = SettingTools.readInt(this, "AUTO_PHOTO_QUALITY", DFT_AUTO_PHOTO_QUALITY);

        dataList = new ArrayList<Map<String, Object>>();

        space.put(GroupListAdapter.TEXT, 0);
        space.put(VALUE, null);
        space.put(TAG, SPACE);
        space.put(GroupListAdapter.TYPE, TYPE_SPACE);
        space.put(GroupListAdapter.ICON2, 0);
        dataList.add(space);

        settingAccount.put(GroupListAdapter.TEXT, R.string.sync_setting_account);
        settingAccount.put(VALUE, this.autoContactBackup);
        settingAccount.put(TAG, SETTINGACCOUNT);
        settingAccount.put(GroupListAdapter.TYPE, TYPE_DIALOG);
        settingAccount.put(GroupListAdapter.ICON2, R.drawable.icon18);
        dataList.add(settingAccount);
        
        space.put(GroupListAdapter.TEXT, 0);
        space.put(VALUE, null);
        space.put(TAG, SPACE);
        space.put(GroupListAdapter.TYPE, TYPE_SPACE);
        space.put(GroupListAdapter.ICON2, 0);
        dataList.add(space);

        // No VALUE entry; tapping this row only opens WifiAutoSyncActivity.
        wifiAutoSyncSetting.put(GroupListAdapter.TEXT, R.string.wifi_auto_sync_setting);
        wifiAutoSyncSetting.put(TAG, WIFI_AUTO_SYNC);
        wifiAutoSyncSetting.put(GroupListAdapter.ICON2, R.drawable.icon18);
        wifiAutoSyncSetting.put(GroupListAdapter.TYPE, TYPE_TEXT);
        dataList.add(wifiAutoSyncSetting);

        contactPhoto.put(GroupListAdapter.TEXT, R.string.sync_setting_autocontactphoto);
        contactPhoto.put(VALUE, this.autoContactPhoto);
        contactPhoto.put(TAG, CONTACTPHOTO);
        contactPhoto.put(GroupListAdapter.TYPE, TYPE_ON_OFF);
        // Initial icon is the on image; getView replaces it with on or off from the stored
        // AUTO_CONTACT_PHOTO flag.
        contactPhoto.put(GroupListAdapter.ICON2, R.drawable.v4_button_on);
        dataList.add(contactPhoto);
        
        space.put(GroupListAdapter.TEXT, 0);
        space.put(VALUE, null);
        space.put(TAG, SPACE);
        space.put(GroupListAdapter.TYPE, TYPE_SPACE);
        space.put(GroupListAdapter.ICON2, 0);
        dataList.add(space);
        
        // Registers the shared spacer map as a group row; since every spacer position holds this
        // object, one entry covers all three.
        groupList.add(space);
        return dataList;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gives the base activity its page name before the content is set.
        super.setActivityName("setMain");
        // Resets AUTO_PHOTO_UPLOAD to false on every creation, before getData reads it, so
        // autoPhotoUpload is false while this screen is built.
        SettingTools.saveBoolean(this, "AUTO_PHOTO_UPLOAD",
                false);
        // Created before the list so the log and cloud row click handlers have an authenticator to
        // call.
        this.loginAuthenticator = new LoginAuthenticator(this);
        // The layout must be set before initMainTopBar and initSettingPageRun, which both look up
        // views in it.
        setContentView(R.layout.sync_setting_list);
        initMainTopBar();
        this.initSettingPageRun();
    }

    /**
     * Binds the top bar from the layout. initInflater runs before the title and left button are
     * set, and the left button simply closes this screen.
     */
    protected void initMainTopBar() {
        _mainTopBar = (MainTopBar) findViewById(R.id.mainTopBar);
        _mainTopBar.initInflater();
        _mainTopBar.setTitle(R.string.netsetting);
        _mainTopBar.setOnClickLeftListener(true, new View.OnClickListener(){

            @Override
            public void onClick(View clickTarget) {
                finish();
            }}, R.string.lesync_common_top_bar_left_button);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called by the framework on the first showDialog of an id. It builds or reuses the matching
     * dialog and sets its confirm button listener. Each listener writes the chosen value,
     * refreshes the list and reports the change with result 1 when the value is not -1 and 0 when
     * it is. An exception is printed and leaves dialog null, and an unknown id also returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle buddle) {
        Dialogs.LenovoDialog dialog = null;
        try {
            // Refreshes the contact photo row's stored value before any dialog is built.
            contactPhoto.put(VALUE, SettingTools.readBoolean(getApplicationContext(),
                    "AUTO_CONTACT_PHOTO", true));
            switch (id) {
                case AUTO_MSG_BACKUP_PERIOD_DIALOG:
                    if (this.backupSmsDialog == null) {
                        this.backupSmsDialog = new BackupSmsPeriodDialog(this);
                    }
                    this.backupSmsDialog.getButton().setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Example: choosing 24 saves AUTO_MSG_BACKUP true and period
                                    // 24, then records result 1 with type "2" and value "24".
                                    // Choosing -1 saves false and records result 0 with value
                                    // "-1".
                                    int period = backupSmsDialog.getBackupPeriod();
                                    SettingTools.saveBoolean(SyncSettingActivity.this,
                                            "AUTO_MSG_BACKUP",
                                            (period != DFT_AUTO_MSG_BACKUP_PERIOD));
                                    SettingTools.saveInt(SyncSettingActivity.this,
                                            "AUTO_MSG_BACKUP_PERIOD", period);
                                    groupListAdapter.notifyDataSetChanged();
                                    backupSmsDialog.dismiss();
                                    // The change time is stored on every confirm, including when
                                    // the period is -1.
                                    SettingTools.saveLong(SyncSettingActivity.this,
                                            "AUTO_BACKUP_MSG_LAST_TIMER", System.currentTimeMillis());
                                    if(period != DFT_AUTO_MSG_BACKUP_PERIOD){
                                        reaperRecord(getApplicationContext(), 1, "2", period+"");
                                    }else{
                                        reaperRecord(getApplicationContext(), 0, "2", period+"");
                                    }
                                }
                            });
                    dialog = this.backupSmsDialog;
                    break;
                case AUTO_CONTACT_BACKUP_DIALOG:
                    if (this.backupContactDialog == null) {
                        this.backupContactDialog = new BackupContactPeriodDialog(this);
                    }
                    this.backupContactDialog.getButton().setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    int period = backupContactDialog.getBackupPeriod();
                                    // Unlike the message dialog, no enabled flag is saved; only
                                    // the period and the change time are stored.
                                    SettingTools.saveInt(SyncSettingActivity.this,
                                            "CONTACT_AUTO_BACKUP_CYCLE_NEW", period);
                                    groupListAdapter.notifyDataSetChanged();
                                    backupContactDialog.dismiss();
                                    SettingTools.saveLong(SyncSettingActivity.this,
                                            "AUTO_BACKUP_CONTACT_LAST_TIMER", System.currentTimeMillis());
                                    if(period!=DFT_AUTO_CONTACT_BACKUP){
                                        reaperRecord(getApplicationContext(), 1, "3", period+"");
                                    }else{
                                        reaperRecord(getApplicationContext(), 0, "3", period+"");
                                    }
                                }
                            });
                    dialog = this.backupContactDialog;
                    break;
                case AUTO_PHOTO_BACKUP_DIALOG:
                    if (this.photoBackDialog == null) {
                        this.photoBackDialog = new PhotoBackupDialog(this);
                    }

                    this.photoBackDialog.getButton().setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    int period = photoBackDialog.getBackupPeriod();
                                    // Stored under AUTO_PHOTO_QUALITY, the key that getData,
                                    // getStatus and getAutoPhoto read for the photo setting.
                                    SettingTools.saveInt(SyncSettingActivity.this,
                                            "AUTO_PHOTO_QUALITY", period);
                                    groupListAdapter.notifyDataSetChanged();
                                    photoBackDialog.dismiss();
                                    // Compares with DFT_AUTO_CONTACT_BACKUP, whose value is -1, so
                                    // the result is 0 only when the chosen value is -1.
                                    if(period != DFT_AUTO_CONTACT_BACKUP){
                                        reaperRecord(getApplicationContext(), 1, "1", period+"");
                                    }else{
                                        reaperRecord(getApplicationContext(), 0, "1", period+"");
                                    }
                                }
                            });
                    dialog = this.photoBackDialog;
                    break;
                case DOWNLOAD_LOCATION:
                    if (this.downLocalDialog == null) {
                        this.downLocalDialog = new DownLocalDialog(this);
                    }
                    this.downLocalDialog.getButton().setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // This dialog's button only refreshes the list and closes the
                                    // dialog; nothing is saved here.
                                    groupListAdapter.notifyDataSetChanged();
                                    downLocalDialog.dismiss();
                                }
                            });
                    dialog = this.downLocalDialog;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dialog;
    }

    /**
     * Looks up the ListView in the inflated layout and attaches a newly built adapter; it must run
     * after setContentView.
     */
    private void initSettingPageRun() {
        this.settingListView = (ListView) findViewById(com.lenovo.leos.cloud.sync.row.R.id.settingListview);
        this.groupListAdapter = this.buildSettingListAdapter();
        this.settingListView.setAdapter(groupListAdapter);
    }

    /**
     * Runs before every showing of a managed dialog, so each dialog is seeded again from the
     * stored value through initBackupup, although onCreateDialog ran only once. DOWNLOAD_LOCATION
     * has no case here; it is reset in processDownloadLocationButtonClick.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case AUTO_MSG_BACKUP_PERIOD_DIALOG:
                if (this.backupSmsDialog == null) {
                    this.backupSmsDialog = new BackupSmsPeriodDialog(this);
                }
                this.backupSmsDialog.initBackupup(getAutoSms());
                break;

            case AUTO_CONTACT_BACKUP_DIALOG:
                if (this.backupContactDialog == null) {
                    this.backupContactDialog = new BackupContactPeriodDialog(this);
                }
                this.backupContactDialog.initBackupup(getAutoContact());
                break;
            case AUTO_PHOTO_BACKUP_DIALOG:
                if (this.photoBackDialog == null) {
                    this.photoBackDialog = new PhotoBackupDialog(this);
                }
                this.photoBackDialog.initBackupup(getAutoPhoto());
                break;
        }
    }

    /**
     * Copies getData's six rows and appends five text rows in order: log, privacy statement,
     * common problem, advice and about. That gives eleven positions, with spacers at 0, 2 and 5.
     * The adapter also receives groupList so it can tell spacers apart.
     */
    private GroupListAdapter buildSettingListAdapter() {
        List<Map<String, Object>> currDataList = new ArrayList<Map<String, Object>>();
        currDataList.addAll(this.getData());
        
        // 日志查看
        Map<String, Object> dataMap5 = new HashMap<String, Object>();
        dataMap5.put(GroupListAdapter.TYPE, TYPE_TEXT);
        dataMap5.put(GroupListAdapter.TEXT, R.string.setting_log);
        dataMap5.put(TAG, CHECKOPERATE);
        dataMap5.put(GroupListAdapter.ICON2, R.drawable.icon18);
        currDataList.add(dataMap5);
        // 隐私声明
        Map<String, Object> dataMap13 = new HashMap<String, Object>();
        dataMap13.put(GroupListAdapter.TYPE, TYPE_TEXT);
        dataMap13.put(GroupListAdapter.TEXT, R.string.setting_privacy_statement);
        dataMap13.put(TAG, PRIVACY_STATEMENT);
        dataMap13.put(GroupListAdapter.ICON2, R.drawable.icon18);
        currDataList.add(dataMap13);
        // 问题反馈
        Map<String, Object> dataMap14 = new HashMap<String, Object>();
        dataMap14.put(GroupListAdapter.TYPE, TYPE_TEXT);
        dataMap14.put(GroupListAdapter.TEXT, R.string.setting_common_problem);
        dataMap14.put(TAG, COMMON_PROBLEM);
        dataMap14.put(GroupListAdapter.ICON2, R.drawable.icon18);
        currDataList.add(dataMap14);
        // 建议
        Map<String, Object> dataMap6 = new HashMap<String, Object>();
        dataMap6.put(GroupListAdapter.TYPE, TYPE_TEXT);
        dataMap6.put(GroupListAdapter.TEXT, R.string.setting_advice);
        dataMap6.put(TAG, USERFEEDBACK);
        dataMap6.put(GroupListAdapter.ICON2, R.drawable.icon18);
        currDataList.add(dataMap6);
        // 关于
        Map<String, Object> dataMap11 = new HashMap<String, Object>();
        dataMap11.put(GroupListAdapter.TYPE, TYPE_TEXT);
        dataMap11.put(GroupListAdapter.TEXT, R.string.setting_about);
        dataMap11.put(TAG, ABOUT);
        dataMap11.put(GroupListAdapter.ICON2, R.drawable.icon18);
        currDataList.add(dataMap11);

        return new GroupListAdapter(this, groupList, currDataList);
    }

    /**
     * Stored SMS backup period, -1 when unset; seeds the SMS dialog in onPrepareDialog.
     */
    private int getAutoSms() {
        return SettingTools.readInt(this, "AUTO_MSG_BACKUP_PERIOD",
                DFT_AUTO_MSG_BACKUP_PERIOD);
    }

    /**
     * Stored contact backup cycle, -1 when unset; seeds the contact dialog in onPrepareDialog.
     */
    private int getAutoContact() {
        return SettingTools.readInt(this, "CONTACT_AUTO_BACKUP_CYCLE_NEW",
                DFT_AUTO_CONTACT_BACKUP);
    }

    /**
     * Stored photo value, 6 when unset; seeds the photo dialog in onPrepareDialog.
     */
    private int getAutoPhoto() {
        return SettingTools.readInt(this, "AUTO_PHOTO_QUALITY",
                DFT_AUTO_PHOTO_QUALITY);
    }

    /**
     * Adapter over the row maps. Each row's "tag" chooses its layout and its click action, and
     * membership in groupList marks spacers. As an inner class, its click handlers call the
     * activity's private helpers and fields directly.
     */
    class GroupListAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;
        private List<Map<String, Object>> dataList;
        private List<Map<String, Object>> groupList;

        public static final int TITLE_TYPE = 0;
        public static final int ITEM_TYPE = 1;

        public static final String TITLE = "TITLE";
        /**
         * Keys used to read the row maps; getData writes TEXT, TYPE and ICON2 through these same
         * constants.
         */
        public static final String TEXT = "TEXT";
        public static final String VALUE = "value";
        public static final String TAG = "tag";
        public static final String TYPE = "TYPE";
        public static final String ICON1 = "ICON1";
        public static final String ICON2 = "ICON2";

        public GroupListAdapter(Context context,
                                List<Map<String, Object>> groupList, List<Map<String, Object>> dataList) {
            this.context = context;
            this.dataList = dataList;
            this.groupList = groupList;
            this.inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return this.dataList.size();
        }

        public Object getItem(int position) {
            return dataList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Disables spacer rows. List.contains uses equals, and HashMap equality compares entries,
         * so a row matches when its entries equal the spacer's; only the spacer carries tag -1.
         */
        @Override
        public boolean isEnabled(int position) {
            if (groupList.contains(dataList.get(position))) {
                return false;
            }
            return super.isEnabled(position);
        }

        /**
         * The account row, ordinary rows and spacers each inflate their own layout, so every call
         * inflates a new view in place of convertView. Non-spacer rows get their icon and label,
         * switch rows get an on or off image from stored flags, and the row's "items" view gets a
         * click listener that dispatches on the tag.
         */
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            // Start time for the debug log that reports how long this row took to build.
            long start = System.currentTimeMillis();
            View currView = convertView;
            // Every row built here stores an Integer under "tag"; a row without one would fail
            // this unboxing.
            final int currTag = (Integer) dataList.get(position).get(TAG);
            // The account row is tested first, so it gets its own layout before the spacer test is
            // reached.
            if (currTag == SETTINGACCOUNT) {
                currView = this.inflater.inflate(
                        R.layout.setting_feature_item_account, null);
            }else if (!groupList.contains(dataList.get(position))) {
                currView = this.inflater.inflate(R.layout.setting_feature_item, null);
            } else if (groupList.contains(dataList.get(position))) {
                currView = this.inflater.inflate(R.layout.setting_feature_item_blank, null);
            }

            if (!groupList.contains(dataList.get(position))) {
                ImageView icon2 = (ImageView) currView.findViewById(R.id.setting_feature_icon2);
                // Label and icon setup is skipped when the inflated view is GONE.
                if (currView.getVisibility() != View.GONE) {
                    TextView text = (TextView) currView.findViewById(R.id.setting_feature_text);
                    
                    icon2.setImageResource((Integer) dataList.get(position).get(ICON2));
                    // Reads the label resource id under the literal "TEXT", the same string as the
                    // TEXT constant, and passes the resolved string through
                    // Builder.toUpperCaseFirst.
                    text.setText(Builder.toUpperCaseFirst(context.getString(((Integer) dataList.get(position).get("TEXT")).intValue())));
                    if (currTag == SETTINGACCOUNT) {
                        TextView statusView = (TextView) currView.findViewById(R.id.sync_setting_status);
                        // getStatus returns an empty string for the account tag and asks the data
                        // source to load the username; freshAccountLabel then shows the name if
                        // statisticsData already holds it.
                        statusView.setText(getStatus(currTag));
                        // Kept so that later data changes and onResume can update the account
                        // label through freshAccountLabel.
                        accountTextView = statusView;
                        freshAccountLabel();
                    }

                }

                // Sets the icon from the current stored flag, which defaults to on, and hides the
                // row's border.
                if (currTag == CONTACTPHOTO) {
                    if (SettingTools.readBoolean(this.context,
                            "AUTO_CONTACT_PHOTO", true)) {
                        icon2.setImageResource(R.drawable.v4_button_on);
                    } else {
                        icon2.setImageResource(R.drawable.v4_button_off);
                    }
                    View border = currView
                            .findViewById(R.id.border);
                    border.setVisibility(View.INVISIBLE);
                }

                if (currTag == AUTO_CONTACT) {
                    if (SettingTools.readBoolean(this.context,
                            "CONTACT_IS_AUTO_SYNC", true)) {
                        icon2.setImageResource(R.drawable.v4_button_on);
                    } else {
                        icon2.setImageResource(R.drawable.v4_button_off);
                    }
                }
                if (currTag == AUTO_SMS) {
                    if (SettingTools.readBoolean(this.context,
                            "SMS_IS_AUTO_SYNC", true)) {
                        icon2.setImageResource(R.drawable.v4_button_on);
                    } else {
                        icon2.setImageResource(R.drawable.v4_button_off);
                    }
                }
                if (currTag == AUTO_CALLLOG) {
                    if (SettingTools.readBoolean(this.context,
                            "CALLLOG_IS_AUTO_SYNC", true)) {
                        icon2.setImageResource(R.drawable.v4_button_on);
                    } else {
                        icon2.setImageResource(R.drawable.v4_button_off);
                    }
                }
            }

            // Rows whose layout has no "items" view get no click handling.
            View itemsView = currView.findViewById(R.id.items);
            if (itemsView != null) {
                itemsView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Dialog cases pass the row position to the dialog through a Bundle,
                        // switch cases flip stored flags and update the icon in place, and the
                        // remaining cases open screens.
                        switch (currTag) {
                            case SYSN_CONTACT:
                                processContactBackupButtonClick(
                                        GroupListAdapter.this.context,
                                        "CONTACT_AUTO_BACKUP_CYCLE_NEW",
                                        position, (TextView) v.findViewById(R.id.sync_setting_value2));
                                break;
                            case MSGBACKUPPERIOD: // 短信备份
                                processMsgBackupPeriodButtonClick(GroupListAdapter.this.context,
                                        "AUTO_MSG_BACKUP_PERIOD",
                                        position, (TextView) v.findViewById(R.id.sync_setting_value));
                                break;
                            case PHOTOTBACKUP: // 照片
                                processPhotoBackupButtonClick(GroupListAdapter.this.context,
                                        "AUTO_PHOTO_QUALITY",
                                        position, (TextView) v.findViewById(R.id.sync_setting_value2));
                                break;
                            case CONTACTPHOTO: // 是否同步联系人照片按钮
                                // Passes the current stored flag; the helper flips it, so the icon
                                // shows the new state without rebuilding the list.
                                ImageView image = (ImageView) v.findViewById(R.id.setting_feature_icon2);
                                boolean flag = SettingTools.readBoolean(
                                        GroupListAdapter.this.context,
                                        "AUTO_CONTACT_PHOTO",
                                        true);
                                buttonOnclickListenerChange(image, flag,
                                        GroupListAdapter.this.context);
                                break;
                            case SDCARDBACKUP:
                                ReaperUtil.trackUserAction("sdcardBtn", "setMain");
                                openActivity(NewOneKeyActivity.class);
                                break;
                            case DOWNLOAD_LOCATION:
                                processDownloadLocationButtonClick(
                                        GroupListAdapter.this.context,
                                        null,
                                        position, (TextView) v.findViewById(R.id.sync_setting_value2));
                                break;
                            case AUTO_CONTACT: // 是否自动同步联系人按钮
                                ImageView image2 = (ImageView) v.findViewById(R.id.setting_feature_icon2);
                                autoButtonOnclickListenerChange(image2,
                                        currTag, GroupListAdapter.this.context);
                                break;
                            case AUTO_SMS: // 是否自动同步短信按钮
                                ImageView image3 = (ImageView) v
                                        .findViewById(R.id.setting_feature_icon2);
                                autoButtonOnclickListenerChange(image3,
                                        currTag, GroupListAdapter.this.context);
                                break;
                            case AUTO_CALLLOG: // 是否自动同步通话记录按钮
                                ImageView image4 = (ImageView) v
                                        .findViewById(R.id.setting_feature_icon2);
                                autoButtonOnclickListenerChange(image4,
                                        currTag, GroupListAdapter.this.context);
                                break;
                            case AUTOMERGERCONTACT: // 自动合并联系人
                                startActivity(new Intent(SyncSettingActivity.this,
                                        CombineContactMainActivity.class));
                                break;
                            case CHECKOPERATE: // 日志查看
                                // The log screen opens only after the authenticator reports
                                // success; failures go to processAuthFail, and an unreachable
                                // server does nothing.
                                loginAuthenticator.hasLogin("", new LoginAuthenticator.Callback() {
                                    public void onSuccess(String lpsust, String realmId) {
                                        queryLogActivity();//日志记录查询
                                    }

                                    public void onFail(int errCode,
                                                       String errMsg) {
                                        processAuthFail(errCode, errMsg);
                                    }

                                    public void onServerUnReachable() {
                                    }
                                });
                                break;
                            case USERFEEDBACK: // 用户反馈
                                openActivity(UserAdviceActivity.class);
                                break;

                            case ABOUT: // 关于
                                openActivity(AboutActivity.class);
                                break;
                            case SETTINGACCOUNT: // 账户并设置
                                // Opens the account page from LenovoIDApi on top of this activity.
                                LenovoIDApi.showAccountPage(SyncSettingActivity.this, "realm.sync.example");
                                break;
                            case PRIVACY_STATEMENT: // 隐私声明
                                V5ConfKt.openPrivacyPolicy(SyncSettingActivity.this);
                                break;
                            case COMMON_PROBLEM: //问题反馈
                                openActivity(CommonProblemActivity.class);
                                break;
                            case CHECKCLOUD: // 登录微云
                                // The user action below is tracked as soon as the login check
                                // starts, whatever the check returns.
                                loginAuthenticator.hasLogin("", new LoginAuthenticator.Callback() {
                                    public void onSuccess(String lpsust, String realmId) {
                                        AppManagerUtil.requestCloud(SyncSettingActivity.this, lpsust);
                                    }

                                    public void onFail(int errCode,
                                                       String errMsg) {
                                        processAuthFail(errCode, errMsg);
                                    }

                                    public void onServerUnReachable() {
                                    }
                                });

                                ReaperUtil.trackUserAction("setCloudDataBtn", "setMain");
                                break;
                            case WIFI_AUTO_SYNC:
                                openActivity(WifiAutoSyncActivity.class);
                                break;
                        }
                    }
                });
            }
            // Logs under "tag", the inner TAG constant, with the elapsed milliseconds for this
            // row.
            Log.d(TAG, "getView item:(" + position + ") time:" + (System.currentTimeMillis() - start));
            return currView;
        }
    }

    /**
     * Flips one auto-sync flag; any tag other than AUTO_CONTACT or AUTO_SMS falls to the call log
     * key. Example: with CONTACT_IS_AUTO_SYNC stored true, or unset and so defaulting to true, the
     * icon becomes off and false is saved. The icon is set from the old value before saving, so it
     * shows the new state.
     */
    private void autoButtonOnclickListenerChange(ImageView view,
                                                 int tag, Context context) {
        String key;
        String userAction;
        if (tag == AUTO_CONTACT) {
            key = "CONTACT_IS_AUTO_SYNC";
            userAction = "setContactSyncBtn";
        } else if (tag == AUTO_SMS) {
            key = "SMS_IS_AUTO_SYNC";
            userAction = "setSMSBackupBtn";
        } else {
            key = "CALLLOG_IS_AUTO_SYNC";
            userAction = "setCalllogBackupBtn";
        }
        boolean curFlag = SettingTools.readBoolean(context, key, true);
        if (!curFlag) {
            view.setImageResource(R.drawable.v4_button_on);
        } else {
            view.setImageResource(R.drawable.v4_button_off);
        }
        SettingTools.saveBoolean(context, key, !curFlag);
        ReaperUtil.trackUserAction(userAction, "setMain");
    }

    /**
     * flag is the current AUTO_CONTACT_PHOTO value. The icon shows its inverse, the contact backup
     * and restore flags are both reset to false, and processToggleButtonClick saves !flag and
     * reports it.
     */
    private void buttonOnclickListenerChange(ImageView view, boolean flag,
                                             Context context) {
        if (!flag) {
            view.setImageResource(R.drawable.v4_button_on);
        } else {
            view.setImageResource(R.drawable.v4_button_off);
        }
        SettingTools.saveBoolean(context,
                "contact_backup_flag", false);
        SettingTools.saveBoolean(context,
                "contact_restore_flag", false);
        processToggleButtonClick(context,
                "AUTO_CONTACT_PHOTO", !flag);
        ReaperUtil.trackUserAction("setContactPhotoBtn", "setMain");
    }

    /**
     * Saves the flag, then records result 1 for true or 0 for false. The type is "5" for
     * AUTO_CONTACT_PHOTO and "4" for any other key, and the value is empty.
     */
    private void processToggleButtonClick(Context context, String key,
                                          boolean flag) {
        SettingTools.saveBoolean(context, key, flag);
        if (flag) {
            if (key.equals("AUTO_CONTACT_PHOTO")) {
                reaperRecord(context, 1, "5", "");
            } else {
                reaperRecord(context, 1, "4", "");
            }
        } else {
            if (key.equals("AUTO_CONTACT_PHOTO")) {
                reaperRecord(context, 0, "5", "");
            } else {
                reaperRecord(context, 0, "4", "");
            }
        }
    }

    /**
     * Shows the SMS period dialog with the row position under "settingItem". context is cast to
     * SyncSettingActivity, so it must be this activity, which holds because the adapter is built
     * with this.
     */
    private void processMsgBackupPeriodButtonClick(Context context, String key,
                                                   int position, TextView valueText) {
        Bundle bundle = new Bundle();
        bundle.putInt("settingItem", position);
        ((SyncSettingActivity) context).showDialog(AUTO_MSG_BACKUP_PERIOD_DIALOG, bundle);
        ReaperUtil.trackUserAction("setSMSBackupBtn", "setMain");
    }

    /**
     * Same pattern as the SMS case, for the contact backup dialog, tracked as "setContactSyncBtn".
     */
    private void processContactBackupButtonClick(Context context, String key,
                                                 int position, TextView valueText) {
        Bundle bundle = new Bundle();
        bundle.putInt("settingItem", position);
        ((SyncSettingActivity) context).showDialog(AUTO_CONTACT_BACKUP_DIALOG, bundle);
        ReaperUtil.trackUserAction("setContactSyncBtn", "setMain");
    }

    /**
     * Same pattern for the photo dialog, tracked as "setPhotoQualityBtn".
     */
    private void processPhotoBackupButtonClick(Context context, String key,
                                               int position, TextView valueText) {
        Bundle bundle = new Bundle();
        bundle.putInt("settingItem", position);
        ((SyncSettingActivity) context)
                .showDialog(AUTO_PHOTO_BACKUP_DIALOG, bundle);
        ReaperUtil.trackUserAction("setPhotoQualityBtn", "setMain");
    }

    /**
     * Resets the adapter of an already built download location dialog before showing it, since
     * onPrepareDialog has no case for this id. On the first show the dialog does not exist yet,
     * and onCreateDialog builds it.
     */
    private void processDownloadLocationButtonClick(Context context, String key,
                                                    int position, TextView valueText) {
        Bundle bundle = new Bundle();
        bundle.putInt("settingItem", position);
        if(this.downLocalDialog!=null){
            downLocalDialog.reSetAdapter();
        }
        ((SyncSettingActivity) context).showDialog(DOWNLOAD_LOCATION, bundle);
        ReaperUtil.trackUserAction("setDocBtn", "setMain");
    }

    /**
     * Maps stored values to status strings. For the contact and SMS tags, 3, 24 and 168 give the
     * three-hour, one-day and one-week strings, and any other value, including -1, gives the close
     * string. Example: SMS period 168 gives one_week_interval.
     */
    private String getStatus(int tag) {
        int currAutoContactBackup = SettingTools.readInt(getApplicationContext(), "CONTACT_AUTO_BACKUP_CYCLE_NEW", DFT_AUTO_CONTACT_BACKUP);
        int currAutoMsgBackupPeriod = SettingTools.readInt(getApplicationContext(), "AUTO_MSG_BACKUP_PERIOD", DFT_AUTO_MSG_BACKUP_PERIOD);
        if (tag == SYSN_CONTACT) {
            if (Integer.valueOf("3").intValue() == currAutoContactBackup) {
                return getApplicationContext().getString(R.string.three_hours_interval);
            } else if (Integer.valueOf("24").intValue() == currAutoContactBackup) {
                return getApplicationContext().getString(R.string.one_day_interval);
            } else if (Integer.valueOf("168").intValue() == currAutoContactBackup) {
                return getApplicationContext().getString(R.string.one_week_interval);
            } else {
                return getApplicationContext().getString(R.string.close_hours_interval);
            }
        } else if (tag == MSGBACKUPPERIOD) {
            if (currAutoMsgBackupPeriod == 3) {
                return getApplicationContext().getString(R.string.three_hours_interval);
            } else if (currAutoMsgBackupPeriod == 24) {
                return getApplicationContext().getString(R.string.one_day_interval);
            } else if (currAutoMsgBackupPeriod == 168) {
                return getApplicationContext().getString(R.string.one_week_interval);
            } else {
                return getApplicationContext().getString(R.string.close_hours_interval);
            }
        } else if (tag == PHOTOTBACKUP) {
            int currPhotoBackup = SettingTools.readInt(getApplicationContext(), "AUTO_PHOTO_QUALITY", DFT_AUTO_PHOTO_QUALITY);
            return currPhotoBackup == DFT_AUTO_PHOTO_QUALITY ?
                    getApplicationContext().getString(R.string.sync_setting_text1) :
                    getApplicationContext().getString(R.string.sync_setting_text2);
        } else if (tag == SETTINGACCOUNT) {
            // Starts a username load and returns an empty status; the visible name comes later
            // through freshAccountLabel.
            dataSource.loadUsername();
            return "";
        } else {
            return "";
        }
    }

    /**
     * Hands the report to WeakRunUtil.execute, which runs a task that sets param slot 1 to the
     * switch type and slot 2 to the value. It then tracks a "PCMGen"/"SET" event with the user
     * name and the result code.
     */
    public void reaperRecord(final Context context, final int result,
                             final String operateType, final String operateValue) {
        WeakRunUtil.execute(new Runnable() {
            public void run() {
                ReaperUtil.setParam(1, "switcherType", operateType);
                ReaperUtil.setParam(2, "switcherValue", operateValue);
                ReaperUtil.trackEvent("PCMGen", "SET", Utility.getUserName(context), result);
            }
        });
    }

    /**
     * getDimension returns a float in pixels, which is made into a string, stripped of the listed
     * suffixes and cut at the decimal point. Example: 24.0 becomes "24.0", then "24", and returns
     * 24; 16.5 returns 16. A negative value such as -3.0 leaves "-3", which is not digits only, so
     * defaultValue is returned.
     */
    public int getDimenValue(int dimenResourceId, int defaultValue) {
        String value = getApplicationContext().getResources().getDimension(
                dimenResourceId)
                + "";
        value =value.replace(".0px", "");
        value =value.replace("0.dip", "");
        value =value.replace("0.dp", "");
        int dot = value.indexOf('.');
        if (dot >= 0) {
            value = value.substring(0, dot);
        }

        if (TextUtils.isDigitsOnly(value)) {
            return Integer.parseInt(value);
        } else {
            return defaultValue;
        }
    }

    private void openActivity(Class<?> activity) {
        Intent intent = new Intent(this, activity);
        startActivity(intent);
    }

    /******** 日志查询 ************/
    private void queryLogActivity() {
        // Opens the log screen only when at least one operation log exists; with zero logs a short
        // toast appears instead.
        int count = OperateLogTools.getLogCount(this);
        if (count > 0) {
            Intent intent = new Intent(this, QueryLogActivity.class);
            super.startActivity(intent);
        } else {
            Toast.makeText(this, R.string.log_message_alert, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 处理登陆失败登陆
     */
    protected void processAuthFail(final int errCode, final String errMsg) {
        final SyncSettingActivity activity = this;
        // Posted with runOnUiThread so the dialog is shown on the UI thread whichever thread calls
        // this; error code 1 shows the network dialog, and other codes show nothing.
        runOnUiThread(new Runnable() {
            public void run() {
                if(errCode == 2){
                }
                if (errCode == 1) {
                    Utility.getNetDialog((Activity) activity).show();
                } else if (!TextUtils.isEmpty(errMsg)) {
                }
            }
        });
    }

    /**
     * Registers the listener first so dataSource is set before doLoadUsername; the null check
     * skips the refresh if the adapter was never built.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerStatisticsListener();
        if (groupListAdapter != null) {
            freshAccountLabel();
            dataSource.doLoadUsername();
            groupListAdapter.notifyDataSetChanged();

        }
    }

    @Override
    protected void onPause() {
        // Removes the listener that onResume registered under the same class name key.
        unRegisterStatisticsListener();
        super.onPause();
    }

    /**
     * Gets the data source from StatisticsInfoDataSource.getInstance and registers under this
     * class's name. Each data change replaces statisticsData and posts a label refresh to the UI
     * thread, so the TextView is only changed there.
     */
    private void registerStatisticsListener() {
        dataSource = StatisticsInfoDataSource.getInstance(this);
        dataSource.addDataChangeListener(this.getClass().getName(), new StatisticsInfoDataSource.DataChangeListener() {
            @Override
            public void onDataChange(Map<String, String> statisticsData) {
                SyncSettingActivity.this.statisticsData = statisticsData;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        freshAccountLabel();
                    }
                });
            }
        });
    }

    private void unRegisterStatisticsListener() {
        dataSource.removeDataChangeListener(this.getClass().getName());
    }

    /**
     * Returns early until getView has bound the account row, or while there is no statistics map.
     * When the user is logged in, it shows the USERNAME entry and hides the view if that entry is
     * null or empty; otherwise it clears and hides the view.
     */
    private void freshAccountLabel() {
        if (accountTextView == null) {
            return;
        }
        if (statisticsData == null) {
            return;
        }

        if (isUserLogin(this)) {
            String username = statisticsData.get("USERNAME");
            accountTextView.setText(username == null ? "" : username);
            if (username == null || username.length() == 0) {
                accountTextView.setVisibility(View.GONE);
            } else {
                accountTextView.setVisibility(View.VISIBLE);
            }
        } else {
            accountTextView.setText("");
            accountTextView.setVisibility(View.GONE);
        }
    }

    /**
     * 判断用户是否登录
     */
    public static boolean isUserLogin(Context context) {
        return getUserStatus(context) == LOGIN_STATUS.ONLINE;
    }

    /**
     * 返回用户状态
     */
    public static LOGIN_STATUS getUserStatus(Context context) {
        // Starts as OFFLINE, so any exception from LenovoIDApi.getStatus yields OFFLINE, which
        // isUserLogin treats as logged out.
        LOGIN_STATUS status = LOGIN_STATUS.OFFLINE;
        try {
            status = LenovoIDApi.getStatus(context);
            Log.d("butnet", "PsAuthenServiceL.getStatus " + status);
        } catch (Exception e) {
            Log.d("butnet", "PsAuthenServiceL.getStatus exception " + status, e);
        }
        return status;
    }
}
