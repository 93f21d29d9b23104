/*
 * Runs the app's main screen: a four-page ViewPager (contact, SMS, call log, box) kept in step
 * with a bottom RadioGroup, plus a top bar, per-page backup/restore buttons, statistic labels and
 * an exit dialog. A button press arrives as a Message in syncExecuteHandler, which maps the button
 * id and module string to taskTypeValue and taskModuleValue and hands them to startTask, or to the
 * contact backup path, which checks the network and canRunning before execute. onCreate must build
 * views in order: the pager inflates the page roots that the navigation, button and label setup
 * search, and the default page is chosen last. onResume refreshes login state, runs a pending
 * contact backup requested by the intent, reattaches progress listeners to a running task and
 * reopens a saved last activity. refreshCloudData formats the statisticsData counts into the page
 * labels.
 */
package com.lenovo.leos.cloud.sync.row.common.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.common.view.v4.MainButton;
import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.app.utils.Networks;
import com.lenovo.leos.cloud.sync.row.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.row.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.row.common.auto.AppInitWork;
import com.lenovo.leos.cloud.sync.row.common.compnent.SyncButton;
import com.lenovo.leos.cloud.sync.row.common.task.ParentTaskHolderAbs;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.row.common.task.TaskHolder;
import com.lenovo.leos.cloud.sync.row.common.task.vo.TaskStatus;
import com.lenovo.leos.cloud.sync.row.common.util.AppManagerUtil;
import com.lenovo.leos.cloud.sync.row.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.row.common.util.DeviceUtil;
import com.lenovo.leos.cloud.sync.row.common.util.Devices;
import com.lenovo.leos.cloud.sync.row.common.util.DrawableUtil;
import com.lenovo.leos.cloud.sync.row.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.common.util.ServerAppConfig;
import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.row.common.util.SimCardUtil;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.common.util.VersionUpdateUtil;
import com.lenovo.leos.cloud.sync.row.common.view.AccountMainTopBar;
import com.lenovo.leos.cloud.sync.row.common.view.SyncSettingDialog;
import com.lenovo.leos.cloud.sync.row.common.view.WifiDialog;
import com.lenovo.leos.cloud.sync.row.contact.activity.ContactPreviewActivity;
import com.lenovo.leos.cloud.sync.row.contact.util.ContactUtil;
import com.lenovo.leos.cloud.sync.row.sms.util.SmsUtil;
import com.lenovo.leos.cloud.sync.row.v5.V5ConfKt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends SingleTaskActivity; _mainTopBar, loginAuthenticator, statisticsData, progressDialog,
 * taskTypeValue and taskModuleValue are not declared here and so come from the superclass chain,
 * as do the overridden hooks this class fills in.
 */
public class MainActivity2 extends SingleTaskActivity {
    private static final String TAG = "MainActivity2";

    /**
     * Set to this activity at the start of onCreate; listeners and worker threads use it for
     * intents and SettingTools access.
     */
    private Context context;

    /**
     * Key read both as an intent extra and as a stored setting in getDefaultItemId;
     * initDefaultItem removes the stored copy after one use.
     */
    public static final String DEFAULT_ITEM = "DEFAULT_ITEM";
    /**
     * Intent extra copied into the static defaultAction; a value of 1 or 2 makes onCreate start a
     * contact task, with 2 choosing restore.
     */
    public static final String DEFAULT_ACTION = "default_action";
    /**
     * Request code for ContactPreviewActivity, matched again in onActivityResult.
     */
    public static final int CONTACT_PREVIEW_REQUSET_CODE = 99;
    public static final String IS_SHOW_FINISH_DLG = "isShowFinishDlg";
    /**
     * The Handler is built without a Looper argument, so it binds to the thread that constructs
     * the activity. msg.what carries the pressed button's view id and msg.obj the module string
     * given to setHandler in initSyncButton. Backup buttons set type 1, restore buttons 2 and the
     * SMS manage button 4; module is 0 for contact, 1 for SMS and 2 for call log.
     */
    private Handler syncExecuteHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            int btnId = msg.what;
            String model = (String) msg.obj;

            // Contact backup does not reach startTask: it returns after
            // autoStartContactBackupTask, which does its own network and canRunning checks.
            if ((btnId == R.id.backup_button) && "contact".equals(model)) {
                // checkExistsAutoTask(0) is asked for the contact module only; when it returns
                // true the press is dropped.
                if (checkExistsAutoTask(0)) {
                    return;
                }
                taskTypeValue = 1;
                taskModuleValue = 0;
                autoStartContactBackupTask();
                ReaperUtil.trackUserAction("contactBackupBtn", "contactMain");
                return;
            } else if ((btnId == R.id.restore_button) && "contact".equals(model)) {
                // Contact restore uses the same guard but then falls through to startTask like the
                // SMS and call log branches, which have no such guard.
                if (checkExistsAutoTask(0)) {
                    return;
                }
                taskTypeValue = 2;
                taskModuleValue = 0;
                ReaperUtil.trackUserAction("contactRestoreBtn", "contactMain");
            } else if ((btnId == R.id.backup_button) && "sms".equals(model)) {
                ReaperUtil.trackUserAction("smsBackupBtn", "smsMain");
                taskTypeValue = 1;
                taskModuleValue = 1;
            } else if ((btnId == R.id.restore_button) && "sms".equals(model)) {
                ReaperUtil.trackUserAction("smsRestoreBtn", "smsMain");
                taskTypeValue = 2;
                taskModuleValue = 1;
            } else if ((btnId == R.id.manage_button) && "sms".equals(model)) {
                ReaperUtil.trackUserAction("smsOperateBtn", "smsMain");
                taskTypeValue = 4;
                taskModuleValue = 1;
            } else if ((btnId == R.id.backup_button) && "calllog".equals(model)) {
                ReaperUtil.trackUserAction("calllogBackupBtn", "calllogMain");
                taskTypeValue = 1;
                taskModuleValue = 2;
            } else if ((btnId == R.id.restore_button) && "calllog".equals(model)) {
                ReaperUtil.trackUserAction("calllogRestoreBtn", "calllogMain");
                taskTypeValue = 2;
                taskModuleValue = 2;
            }
            // A button id and module pair matching no branch reaches here with whatever
            // taskTypeValue and taskModuleValue already held.
            startTask(taskTypeValue, taskModuleValue);
        }
    };

    /**
     * Attached to the dialog built for WIFI_DIALOG in onCreateDialog; choosing to go on runs
     * onStartOnekeyTask, which calls execute.
     */
    private WifiDialog.OnGoingListener onBackupListener = new WifiDialog.OnGoingListener() {

        @Override
        public void onGoing() {
            onStartOnekeyTask();

        }
    };

    /**
     * what 1, sent by runAutoVersionUpdate, runs VersionUpdateUtil.autoUpdateVersion with this
     * handler passed along; what 2 shows the no-network dialog; other values are ignored.
     */
    private Handler updateVersionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    VersionUpdateUtil.autoUpdateVersion(MainActivity2.this, this);
                    break;
                case 2:
                    Utility.getNetDialog(MainActivity2.this).show();
                    break;
            }
        }
    };

    /**
     * Page indexes match the order views are added to listViews in initListViews: contact, SMS,
     * call log, box.
     */
    public static final int CONTACT_PAGER = 0;
    public static final int SMS_PAGER = 1;
    public static final int CALLLOG_PAGER = 2;
    public static final int BOX_PAGER = 3;

    public static final int DEFAULT_PAGER = CONTACT_PAGER;

    /**
     * Maps page index to the name given to ReaperUtil.trackPage in onResume; filled in initData,
     * and an index with no entry falls back to "onekeyMain".
     */
    Map<Integer, String> pagerMap = new HashMap<Integer, String>();

    /**
     * Only acts when offline, showing the network dialog; with a connection it records the tap and
     * returns.
     */
    protected class CloudPhotosClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            ReaperUtil.trackUserAction("photoCloudBtn", "photoMain");
            if (Utility.isNetworkConnected(MainActivity2.this)) {
                return;
            } else {
                // 网络未连接提示框
                Utility.getNetDialog(MainActivity2.this).show();
            }
        }

    }
    /**
     * Set when the exit entry of the exit dialog is tapped; onPause clears it and then broadcasts
     * and finishes, so the exit work runs once the back press has paused the activity.
     */
    boolean exitAppBtnClicked = false;

    /**
     * Shared contact backup entry used by the button handler, the preview result and the login
     * callback in onResume. Offline it only shows the network dialog; online it moves to the
     * contact page, sets type 1 and module 0, and either blocks further taps through
     * OperationEnableTimer and calls execute, or shows a "task running" toast when canRunning
     * refuses.
     */
    protected void autoStartContactBackupTask() {

        if (!Utility.isNetworkConnected(MainActivity2.this)) {
            Utility.getNetDialog(MainActivity2.this).show();
        } else {
            setCurrentItem(CONTACT_PAGER, false);
            taskTypeValue = 1;
            taskModuleValue = 0;
            if (canRunning(taskTypeValue, taskModuleValue)) {
                OperationEnableTimer.disableOperation();
                execute();
            } else {
                Toast.makeText(MainActivity2.this, getString(R.string.task_state_runing_message),
                        Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Keeps the bottom buttons, top bar title, window title and page tracking in step when the
     * user swipes between pages.
     */
    public class ViewPagerOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

            Log.i(TAG, "onPageScrollStateChanged--arg0:" + arg0);

        }

        @Override
        public void onPageSelected(int position) {
            // The same StatisticsInfoDataSource instance is used for the page-specific reloads and
            // the username reload below.
            StatisticsInfoDataSource dataSource = StatisticsInfoDataSource.getInstance(MainActivity2.this);
            switch (position) {
                case CONTACT_PAGER:
                    navigationGroup.check(R.id.navigationContact);
                    _mainTopBar.setTitle(R.string.head_contact);
                    setTitle(R.string.head_contact);
                    // Only the contact and box pages reload cloud data on selection; the SMS and
                    // call log pages do not.
                    dataSource.reloadEmptyCloudContactData();
                    ReaperUtil.trackPage("contactMain");
                    break;
                case SMS_PAGER:
                    navigationGroup.check(R.id.navigationSms);
                    _mainTopBar.setTitle(R.string.navigation_sms);
                    setTitle(R.string.navigation_sms);
                    ReaperUtil.trackPage("smsMain");
                    break;
                case CALLLOG_PAGER:
                    navigationGroup.check(R.id.navigationCalllog);
                    _mainTopBar.setTitle(R.string.navigation_calllog);
                    setTitle(R.string.navigation_calllog);
                    ReaperUtil.trackPage("calllogMain");
                    break;
                case BOX_PAGER:
                    navigationGroup.check(R.id.navigationBox);
                    _mainTopBar.setTitle(R.string.navigation_box);
                    setTitle(R.string.navigation_box);
                    dataSource.reloadEmptyCloudInfomationData();
                    ReaperUtil.trackPage("boxMain");
                    break;
                default:
                    break;
            }
            // Runs for every position, including any outside the four known pages.
            dataSource.reloadEmptyUsername();
            // Checks the radio button again through translateTo; a negative position is skipped,
            // and any other unknown index ends up checking the contact button.
            translateCursor(position);
        }

        private void translateCursor(int position) {
            if (position >= 0) {
                translateTo(position);
            }
        }

    }

    /**
     * Serves the four views prebuilt in listViews; each view is its own key, so isViewFromObject
     * compares the view with the returned object. Because listViews keeps every view, a page
     * removed in destroyItem can be added again in instantiateItem.
     */
    public class ViewPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return listViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Two null arguments count as a match; otherwise View.equals decides.
            return view == null ? object == null : view.equals(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(listViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(listViews.get(position));
            return listViews.get(position);
        }

    }
    /**
     * Created in initViewPager; setCurrentItem and onResume move it.
     */
    private ViewPager viewPager;// 滑动frame布局管理器
    /**
     * Holds the page roots in page index order; getCount returns its size.
     */
    private List<View> listViews;// 各滑动frame视图
    /**
     * Found in initNavigationButton; it must exist before setCurrentItem or translateTo run.
     */
    private RadioGroup navigationGroup;// 底部导航按钮
    private ProgressableTask syncTask;

    /**
     * Cancels syncTask when one is set; with null nothing happens.
     */
    protected void cancelTask() {
        if (null != syncTask) {
            syncTask.cancel();
        }
    }

    /**
     * Posts what 1 to updateVersionHandler only when hasNetworkInConnected reports a connection.
     * Posting through the handler moves the update onto the handler's thread, so
     * showMainNotifyDialog can call this from its worker thread.
     */
    private void runAutoVersionUpdate() {

        if (Utility.hasNetworkInConnected(getApplicationContext())) {
            Message updateMsg = new Message();
            updateMsg.what = 1;
            updateVersionHandler.sendMessage(updateMsg);
        }

    }

    /**
     * Opens ContactPreviewActivity for the local or cloud change label; the choice made there
     * comes back through onActivityResult.
     */
    private class ContactPreviewClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Debounce: the first tap disables operations for 500 ms and goes on, and any tap
            // during that window returns at once.
            if (OperationEnableTimer.isEnable()) {
                OperationEnableTimer.disableOperation(500L);
            } else {
                return;
            }
            Intent intent = new Intent(context, ContactPreviewActivity.class);
            // The local-change label sends "local"; any other view with this listener sends
            // "cloud".
            if (v.getId() == R.id.number_local_change) {
                intent.putExtra("flag", "local");
                ReaperUtil.trackUserAction("contactLocalChangeBtn", "contactMain");
            } else {
                intent.putExtra("flag", "cloud");
                ReaperUtil.trackUserAction("contactCloudChangeBtn", "contactMain");
            }
            startActivityForResult(intent, CONTACT_PREVIEW_REQUSET_CODE);
        }

    }

    @Override
    protected void setCustomContentView() {
        // This layout must contain mainTopBar, viewPager and navigationGroup, which later init
        // steps look up with findViewById.
        setContentView(R.layout.main_pager);
    }

    @Override
    protected void initMainTopBarTitle() {
        _mainTopBar.unvisibilityText();
    }

    @Override
    protected void initRightForMainTopBar() {
        // The right top-bar button starts as a settings icon that opens SyncSettingActivity;
        // changeRightButtonFunction can later replace both its look and its listener.
        StateListDrawable drawable = DrawableUtil.getStateDrawable(this, R.drawable.v4_main_setting_icon);
        _mainTopBar.getRightButton().setCompoundDrawables(drawable, null, null, null);
        _mainTopBar.setOnClickRightListener(true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), SyncSettingActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void initLeftForMainTopBar() {
    }

    /**
     * Reads a class name stored under "last_activity" and brings that activity to the front, then
     * deletes the key so it happens once. If the class cannot be found, the key is not removed and
     * the attempt repeats on the next onResume.
     */
    private void restoreLastActivity() {
        String klass = SettingTools.readString(getApplicationContext(), "last_activity", null);
        if (klass != null) {
            try {
                Class<?> c = Class.forName(klass);
                Intent i = new Intent(context, c);
                i.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                startActivity(i);
                SettingTools.remove(context, "last_activity");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * @param newConfig The new device configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Portrait orientation is requested again on every configuration change.
        super.onConfigurationChanged(newConfig);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned first because listeners and threads created by the later init steps read
        // context.
        context = this;
        tryRoot();

        // The top bar is set up before the pages so setLogin and the title hooks have _mainTopBar.
        initMainTopBar();
        showTopBarRightButton();

        // Must come before initStatisticsData and initSyncButton, which search the page roots it
        // inflates; initNavigationButton must come before initDefaultItem, which checks radio
        // buttons.
        initViewPager();
        initMorePager();
        initNavigationButton();
        initSyncButton();

        initStatisticsData();
        initData();
        // initDefaultItem calls getDefaultItemId, which also copies the intent's DEFAULT_ACTION
        // and IS_SHOW_FINISH_DLG extras into the static fields, so it has to run before
        // defaultAction is tested below.
        initDefaultItem();
        // A null savedInstanceState means a fresh start; the reachability check is skipped when
        // the activity is recreated.
        if(null==savedInstanceState){
            checkNetWorkConnected();//检查网络连接状态
        }
        DeviceUtil.logDensity(this);
        DeviceUtil.logScreen(this);
        DeviceUtil.logScreenDip(this);
        DeviceUtil.logPx2dip(this, 10);

        AppInitWork.getInstance(getApplicationContext()).init();
        setAutoReaper(false);

        initExitDialog();
        // An intent-requested contact backup (1) or restore (2) starts at once; otherwise the
        // startup dialogs and version check run, again only on a fresh start.
        if (1 == defaultAction
                || 2 == defaultAction) {
            autoStartContactTask();
        } else {
            if (savedInstanceState == null) {
                showMainNotifyDialog();
            }
        }

    }

    private void tryRoot() {
    }

    /**
     * Inflates the top bar layout, runs the title, left and right hooks, then shows login state
     * from loginAuthenticator.
     */
    @Override
    protected void initMainTopBar() {
        _mainTopBar = (AccountMainTopBar) findViewById(R.id.mainTopBar);
        _mainTopBar.initInflater(R.layout.v4_main_page_top_bar);
        initMainTopBarTitle();
        initLeftForMainTopBar();
        initRightForMainTopBar();
        setLogin(loginAuthenticator.isAccountReady());
    }

    /**
     * Casts _mainTopBar to AccountMainTopBar; initMainTopBar assigns that type, so it must have
     * run first.
     */
    private void setLogin( boolean isLoggedin){
        ((AccountMainTopBar)_mainTopBar).setLogin(isLoggedin);
    }

    private void initMorePager() {

    }

    /**
     * Checks server reachability on a new thread, counting any exception as unreachable; the
     * failure toast goes through runOnUiThread because the check runs off the UI thread.
     */
    private void checkNetWorkConnected(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isNetWorkConnected = false;
                try {
                    isNetWorkConnected = Utility.isServerReachable(MainActivity2.this);
                }catch (Exception e){
                    e.printStackTrace();
                    isNetWorkConnected = false;
                }
                if(!isNetWorkConnected){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity2.this, getResources().getString(R.string.net_not_connect), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }



    /**
     * Selects the start page without animation, then drops the stored DEFAULT_ITEM so a saved
     * choice applies to one launch only.
     */
    private void initDefaultItem() {
        setCurrentItem(getDefaultItemId(), false);
        SettingTools.remove(getApplicationContext(), DEFAULT_ITEM);
    }

    /**
     * Static, so the values outlive this instance; getDefaultItemId overwrites both from each
     * intent it reads.
     */
    private static int defaultAction = -1;
    private static boolean bShowFinishDlg = true;

    public static void setShowFinishDlg(boolean val) {
        bShowFinishDlg = val;
    }

    public static void setDefaultAction(int defaultAction) {
        MainActivity2.defaultAction = defaultAction;
    }

    /**
     * Picks the start page by priority: the intent's DEFAULT_ITEM extra, then the stored
     * DEFAULT_ITEM setting (default "contactMain"), then DEFAULT_PAGER. For example an extra of
     * "SMSMAIN" gives 1, while a missing extra yields null, then -1, and the stored value is
     * tried.
     */
    public int getDefaultItemId() {

        int itemId = -1;

        Intent intent = getIntent();
        if (intent != null) {
            String itemKey = intent.getStringExtra(DEFAULT_ITEM);
            itemId = convertItemKey2Id(itemKey);
            // Side effect on each call: the static flags are reset from this intent, defaulting to
            // true and -1 when the extras are absent.
            MainActivity2.setShowFinishDlg(intent.getBooleanExtra(IS_SHOW_FINISH_DLG, true));
            MainActivity2.setDefaultAction(intent.getIntExtra(DEFAULT_ACTION, -1));
        }
        if (itemId == -1) {
            String itemKey = SettingTools.readString(getApplicationContext(), DEFAULT_ITEM, "contactMain");
            itemId = convertItemKey2Id(itemKey);
        }
        // Reached when the stored key also names no known page, so the contact page is used.
        if (itemId == -1) {
            itemId = DEFAULT_PAGER;
        }

        return itemId;

    }

    /**
     * Matching ignores case; null or any other string gives -1, since equalsIgnoreCase returns
     * false for null.
     */
    private int convertItemKey2Id(String itemKey) {
        int itemId = -1;
        if ("contactMain".equalsIgnoreCase(itemKey)) {
            itemId = CONTACT_PAGER;
        } else if ("smsMain".equalsIgnoreCase(itemKey)) {
            itemId = SMS_PAGER;
        } else if ("calllogMain".equalsIgnoreCase(itemKey)) {
            itemId = CALLLOG_PAGER;
        } else if ("boxMain".equalsIgnoreCase(itemKey)) {
            itemId = BOX_PAGER;
        }
        return itemId;
    }

    /**
     * Moves the pager and then checks the matching radio button directly, so the buttons agree
     * even when the pager is already on that page and fires no selection event.
     */
    private void setCurrentItem(int defaultPage, boolean smoothScroll) {
        viewPager.setCurrentItem(defaultPage, smoothScroll);
        translateTo(defaultPage);
    }

    /**
     * Any index outside the four pages checks the contact button.
     */
    private void translateTo(int defaultPage) {
        switch (defaultPage) {
            case CONTACT_PAGER:
                navigationGroup.check(R.id.navigationContact);
                break;
            case SMS_PAGER:
                navigationGroup.check(R.id.navigationSms);
                break;
            case CALLLOG_PAGER:
                navigationGroup.check(R.id.navigationCalllog);
                break;
            case BOX_PAGER:
                navigationGroup.check(R.id.navigationBox);
                break;
            default:
                navigationGroup.check(R.id.navigationContact);
                break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Login state can change while the activity is paused, so the top bar is refreshed on
        // every resume.
        setLogin(loginAuthenticator.isAccountReady());

        // The worker thread only posts back to the UI thread, so the block below runs on the main
        // thread after the current resume work, including restoreLastActivity, has finished.
        new Thread(new Runnable() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int curIndex = viewPager.getCurrentItem();
                        // Looks up the tracking name for the visible page, using "onekeyMain" when
                        // pagerMap has none.
                        String pageName = pagerMap.get(curIndex)== null ? "onekeyMain" : pagerMap.get(curIndex);

                        Intent intent = MainActivity2.this.getIntent();
                        boolean combineBackupContact = SettingTools.readBoolean(MainActivity2.this.context,
                                "backupContact", false);
                        // A combined contact backup runs only when both the intent extra and the
                        // stored "backupContact" flag are true.
                        if (intent != null && intent.getBooleanExtra("backupContact", false) && combineBackupContact) {
                            viewPager.setCurrentItem(SMS_PAGER);
                            LoginAuthenticator loginAuthenticator = new LoginAuthenticator(MainActivity2.this);
                            // Starts the contact backup only after hasLogin reports success;
                            // failure and an unreachable server are ignored here.
                            loginAuthenticator.hasLogin("contact.cloud.sync.example", new LoginAuthenticator.Callback() {
                                @Override
                                public void onSuccess(String token, String jid) {
                                Log.d("authtrace", "lpsust received");
                                    autoStartContactBackupTask();
                                }

                                @Override
                                public void onFail(int errCode, String errMsg) {

                                }

                                @Override
                                public void onServerUnReachable() {

                                }

                            });
                            // The extra is removed, the intent cleared and the stored flag reset,
                            // so the request fires once; with the intent set to null, later
                            // getIntent calls return null, which setCurrentTabByIntent and
                            // getDefaultItemId check for.
                            intent.putExtra("backupContact", false);
                            intent.removeExtra("backupContact");
                            MainActivity2.this.setIntent(null);
                            SettingTools.saveBoolean(MainActivity2.this.context, "backupContact",
                                    false);

                        }
                        resumeTaskState();
                        ReaperUtil.trackPage(pageName);
                    }
                });
            }
        }).start();
        restoreLastActivity();// 用户直接在多任务列表中点击仍在后台的MainActivity，加此判断
    }

    /**
     * Does nothing unless TaskHoldersManager has a current task holder.
     */
    private void resumeTaskState() {
        if (TaskHoldersManager.getCurrent() != null) {
            resumeOtherTaskStatus();
        }

    }

    /**
     * Reattaches this screen to a task still alive: status 2 only registers a listener, status 1
     * first shows the progress dialog, and other statuses register nothing. Module 0 gets
     * contactProgressListener and any other module progressListeners; the tab is then reset in
     * both cases.
     */
    private void resumeOtherTaskStatus() {
        TaskHolder taskHolder = TaskHoldersManager.getCurrent();
        if (taskHolder != null) {
            TaskStatus status = taskHolder.getCurrentStatus();
            if (status.taskStatus == 2) {
                taskHolder.registerListener(status.module_id == 0 ? contactProgressListener
                        : progressListeners);
            } else if (status.taskStatus == 1) {
                showProgressDialog();
                taskHolder.registerListener(status.module_id == 0 ? contactProgressListener
                        : progressListeners);
            }
            resetTabPosition(taskHolder);
        }
    }

    /**
     * Only a ParentTaskHolderAbs whose module id is 0 moves the pager, to the contact page; every
     * other holder leaves the page as it is.
     */
    public void resetTabPosition(TaskHolder taskHolder) {
        if (taskHolder instanceof ParentTaskHolderAbs) {
            int moduleid = ((ParentTaskHolderAbs) taskHolder).getTaskModuleId();
            switch (moduleid) {
                case 0:
                    viewPager.setCurrentItem(CONTACT_PAGER);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 统计每个页面的
        ReaperUtil.trackPage(null);
        if (exitAppBtnClicked) {
            exitAppBtnClicked = false;
            exitAppBtnClick();
        }
    }

    /**
     * Starts the network config read and the statistics reload, marks the UI as running (finished
     * clears it), and fills pagerMap with the tracking names.
     */
    private void initData() {

        ServerAppConfig.readConfigFromNetwork(this, null);
        StatisticsInfoDataSource.getInstance(this).reloadData();
        AppInitWork.getInstance(this).setUiRuning(true);

        pagerMap.put(CONTACT_PAGER, "contactMain");
        pagerMap.put(SMS_PAGER, "smsMain");
        pagerMap.put(CALLLOG_PAGER, "calllogMain");
        pagerMap.put(BOX_PAGER, "boxMain");
    }

    @Override
    protected void initStatisticsData() {
        // The contact, call log and SMS roots share the v4_main_pager layout, so the same ids are
        // looked up in each root.
        contactLocalNumberLabel = (TextView) contactRootView.findViewById(R.id.number_local);
        contactCloudNumberLabel = (TextView) contactRootView.findViewById(R.id.number_cloud);

        calllogLocalNumberLabel = (TextView) calllogRootView.findViewById(R.id.number_local);
        calllogCloudNumberLabel = (TextView) calllogRootView.findViewById(R.id.number_cloud);

        smsLocalNumberLabel = (TextView) smsRootView.findViewById(R.id.number_local);
        smsCloudNumberLabel = (TextView) smsRootView.findViewById(R.id.number_cloud);

        contactLocalNumberChangeLabelBar = contactRootView.findViewById(R.id.number_local_change);
        contactCloudNumberChangeLabelBar = contactRootView.findViewById(R.id.number_cloud_change);

        // These find the same views as the two "Bar" fields, typed as TextView so refreshCloudData
        // can set their text.
        contactLocalNumberChangeLabel = (TextView) contactRootView.findViewById(R.id.number_local_change);
        contactCloudNumberChangeLabel = (TextView) contactRootView.findViewById(R.id.number_cloud_change);

        contactLocalNumberChangeLabelBar.setOnClickListener(new ContactPreviewClickListener());
        contactCloudNumberChangeLabelBar.setOnClickListener(new ContactPreviewClickListener());

        // The change labels stay hidden until refreshCloudData finds a non-zero pending count.
        contactLocalNumberChangeLabelBar.setVisibility(View.INVISIBLE);
        contactCloudNumberChangeLabelBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Reads count strings from statisticsData and writes them into the labels. A pending backup or
     * restore count is dropped when the matching contact total is null, empty or "0"; for example
     * CONTACTS_LOCAL "0" with PREPARE_OPERATE_BACKUP "5" hides the backup label.
     */
    @Override
    protected void refreshCloudData() {

        String contactPrepareOperateBackupNumber = statisticsData.get("PREPARE_OPERATE_BACKUP");
        String contactPrepareOperateRestoreNumber = statisticsData.get("PREPARE_OPERATE_RESTORE");

        String contactLocalNumber = statisticsData.get("CONTACTS_LOCAL");
        String contactRemoteNumber = statisticsData.get("CONTACTS_REMOTE");

        String calllogLocalNumber = statisticsData.get("CALLLOG_LOCAL");
        String calllogRemoteNumber = statisticsData.get("CALLLOG_REMOTE");

        String smsLocalNumber = statisticsData.get("SMS_LOCAL");
        String smsRemoteNumber = statisticsData.get("SMS_REMOTE");

        if (contactLocalNumber == null || contactLocalNumber.length() == 0 || "0".equals(contactLocalNumber)) {
            contactPrepareOperateBackupNumber = null;
        }
        changeBackupContactLabel(contactPrepareOperateBackupNumber);
        if (contactRemoteNumber == null || contactRemoteNumber.length() == 0 || "0".equals(contactRemoteNumber)) {
            contactPrepareOperateRestoreNumber = null;
        }

        changeRestoreContactLabel(contactPrepareOperateRestoreNumber);

        setNumber(R.string.main_statistics_test4, contactLocalNumberLabel, contactLocalNumber);
        setNumber(R.string.main_statistics_test5, contactCloudNumberLabel, contactRemoteNumber);

        setNumber(R.string.main_statistics_test4, calllogLocalNumberLabel, calllogLocalNumber);
        setNumber(R.string.main_statistics_test5, calllogCloudNumberLabel, calllogRemoteNumber);

        setNumber(R.string.main_statistics_test4, smsLocalNumberLabel, smsLocalNumber);
        setNumber(R.string.main_statistics_test5, smsCloudNumberLabel, smsRemoteNumber);

    }

    /**
     * A numeric value is parsed and formatted again with %d, so "007" becomes "7"; text that will
     * not parse is kept as is, and null becomes an empty string. The label shows only the value,
     * while its content description is getString(res), a space, then the value.
     */
    private void setNumber(int res, TextView original, String value) {
        if (value != null) {
            try {
                int count = Integer.parseInt(value);
                value = String.format("%d", count);
            } catch (Exception e) {
            }
        }
        if (value == null) {
            value = "";
        }
        String oriStrDesc = getString(res);
        String newStrDesc = oriStrDesc + " " + value;
        original.setText(value);
        original.setContentDescription(newStrDesc);
    }

    private void changeRestoreContactLabel(String contactPrepareOperateRestoreNumber) {
        // Despite its name, isRestoreVisible is true when the label must be hidden: for null, ""
        // or "0".
        boolean isRestoreVisible = contactPrepareOperateRestoreNumber == null
                || "".equals(contactPrepareOperateRestoreNumber) || "0".equals(contactPrepareOperateRestoreNumber);

        if (!isRestoreVisible) {
            contactCloudNumberChangeLabel.setText(contactPrepareOperateRestoreNumber);
            contactCloudNumberChangeLabelBar.setVisibility(View.VISIBLE);
        } else {
            contactCloudNumberChangeLabelBar.setVisibility(View.INVISIBLE);
        }
    }

    private void changeBackupContactLabel(String contactPrepareOperateBackupNumber) {
        // isBackupVisible likewise means hidden; any other string is shown as the pending local
        // count.
        boolean isBackupVisible = contactPrepareOperateBackupNumber == null
                || "".equals(contactPrepareOperateBackupNumber) || "0".equals(contactPrepareOperateBackupNumber);

        if (!isBackupVisible) {
            contactLocalNumberChangeLabel.setText(contactPrepareOperateBackupNumber);
            contactLocalNumberChangeLabelBar.setVisibility(View.VISIBLE);
        } else {
            contactLocalNumberChangeLabelBar.setVisibility(View.INVISIBLE);
        }
    }

    protected void initLinkDisplay() {

    }

    /**
     * Click listeners, not checked-change listeners, drive page changes, so checking a button in
     * code does not move the pager.
     */
    private void initNavigationButton() {
        // 底部导航按钮
        navigationGroup = (RadioGroup) findViewById(R.id.navigationGroup);
        RadioButtonListener radioBtnListener = new RadioButtonListener();
        navigationGroup.findViewById(R.id.navigationContact).setOnClickListener(radioBtnListener);
        navigationGroup.findViewById(R.id.navigationSms).setOnClickListener(radioBtnListener);
        navigationGroup.findViewById(R.id.navigationCalllog).setOnClickListener(radioBtnListener);
        navigationGroup.findViewById(R.id.navigationBox).setOnClickListener(radioBtnListener);
    }

    private void initViewPager() {
        // 滑动层管理
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // The views must be in listViews before the adapter is set, because getCount reads its
        // size.
        initListViews();
        viewPager.setAdapter(new ViewPagerAdapter());
        viewPager.setOnPageChangeListener(new ViewPagerOnPageChangeListener());
    }

    /**
     * The order of listViews.add sets the page indexes (contact, SMS, call log, box), not the
     * order of inflation; the call log and SMS pages reuse the contact layout.
     */
    private void initListViews() {
        LayoutInflater inflater = getLayoutInflater();
        listViews = new ArrayList<View>();
        contactRootView = inflater.inflate(R.layout.v4_main_pager, null);
        calllogRootView = inflater.inflate(R.layout.v4_main_pager, null);
        smsRootView = inflater.inflate(R.layout.v4_main_pager, null);
        boxRootView = inflater.inflate(R.layout.main_pager_box, null);
        listViews.add(contactRootView);
        listViews.add(smsRootView);
        listViews.add(calllogRootView);
        listViews.add(boxRootView);
    }

    private class RadioButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.navigationContact) {
                setCurrentItem(CONTACT_PAGER, false);
            } else if (v.getId() == R.id.navigationSms) {
                setCurrentItem(SMS_PAGER, false);
            } else if (v.getId() == R.id.navigationCalllog) {
                setCurrentItem(CALLLOG_PAGER, false);
            } else if (v.getId() == R.id.navigationBox) {
                setCurrentItem(BOX_PAGER, false);
            }
        }
    }

    /**
     * fillSyncButton finds each button by id inside the given page root; setHandler ties it to
     * syncExecuteHandler with the module string that the handler matches on. The box page gets no
     * buttons here.
     */
    @Override
    protected void initSyncButton() {

        backupContactBtn = fillSyncButton(contactRootView, R.id.backup_button, new SyncButton.Field(
                R.drawable.v4_mainbutton_backup, R.string.backup_contact, R.string.tip_contact_backup_button));
        backupContactBtn.setHandler(syncExecuteHandler, "contact");

        restoreContactBtn = fillSyncButton(contactRootView, R.id.restore_button, new SyncButton.Field(
                R.drawable.v4_mainbutton_restore, R.string.regain_contact, R.string.tip_contact_restore_button));
        restoreContactBtn.setHandler(syncExecuteHandler, "contact");

        backupCalllogBtn = fillSyncButton(calllogRootView, R.id.backup_button, new SyncButton.Field(
                R.drawable.v4_mainbutton_backup, R.string.backup_calllog, R.string.backup_calllog_desc));
        backupCalllogBtn.setHandler(syncExecuteHandler, "calllog");

        restoreCalllogBtn = fillSyncButton(calllogRootView, R.id.restore_button, new SyncButton.Field(
                R.drawable.v4_mainbutton_restore, R.string.regain_calllog, R.string.regain_calllog_desc));
        restoreCalllogBtn.setHandler(syncExecuteHandler, "calllog");

        backupSmsBtn = fillSyncButton(smsRootView, R.id.backup_button, new SyncButton.Field(R.drawable.v4_mainbutton_backup,
                R.string.backup_sms, R.string.backup_sms_desc));
        backupSmsBtn.setHandler(syncExecuteHandler, "sms");

        restoreSmsBtn = fillSyncButton(smsRootView, R.id.restore_button, new SyncButton.Field(R.drawable.v4_mainbutton_restore,
                R.string.regain_sms, R.string.regain_sms_desc));
        restoreSmsBtn.setHandler(syncExecuteHandler, "sms");

        operateSmsBtn = fillSyncButton(smsRootView, R.id.manage_button, new SyncButton.Field(R.drawable.v4_mainbutton_manage,
                R.string.operate_sms, R.string.operate_sms_desc));
        operateSmsBtn.setHandler(syncExecuteHandler, "sms");

    }

    /**
     * Builds the Wi-Fi reminder dialog for WIFI_DIALOG, with its message from Devices.replaceWLAN;
     * every other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dlg = null;
        switch (id) {
            case WIFI_DIALOG:
                WifiDialog wifiDialog = new WifiDialog(this);
                dlg = wifiDialog;
                wifiDialog.setTitle(R.string.dialog_coutesy_reminder);
                wifiDialog.setMessage(Devices.replaceWLAN(getApplicationContext(), R.string.photo_app_dialog_wifi_model));
                wifiDialog.setOnGoingListener(onBackupListener);
                break;
            default:
                dlg = super.onCreateDialog(id, args);
                break;
        }
        return dlg;
    }

    private View contactRootView;
    private View smsRootView;
    private View boxRootView;
    private View calllogRootView;

    public static final int DIALOG_PRESELECT = 8;
    public static final int WIFI_DIALOG = 33;

    private MainButton backupContactBtn;
    private MainButton restoreContactBtn;

    private MainButton backupCalllogBtn;
    private MainButton restoreCalllogBtn;

    private MainButton backupSmsBtn;
    private MainButton restoreSmsBtn;
    private MainButton operateSmsBtn;

    private View contactLocalNumberChangeLabelBar;
    private View contactCloudNumberChangeLabelBar;

    /**
     * Finishes the activity, clears the UI-running flag set in initData, and asks ApplicationUtil
     * to kill background processes.
     */
    private void finished() {
        super.finish();
        AppInitWork.getInstance(this).setUiRuning(false);
        ApplicationUtil.killBackgroudProcess(MainActivity2.this.context);
    }

    /**
     * A "TYPE" extra of "BACKUP" checks the contact button and "REGAIN" the box button; only the
     * radio state changes, the pager is not moved. It runs on every onStart.
     */
    private void setCurrentTabByIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            String type = intent.getStringExtra("TYPE");
            if (type != null && type.equals("BACKUP")) {
                navigationGroup.check(R.id.navigationContact);
            } else if (type != null && type.equals("REGAIN")) {
                navigationGroup.check(R.id.navigationBox);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        setCurrentTabByIntent();
    }

    private Dialog exitdDialog;
    private View exitLayout;
    private View updateLayout;
    private ImageView exitAdvImageView;

    /**
     * Builds the exit dialog once, without a title; fitsSystemWindows is only set on API 14 and
     * up. The advert image starts with alpha 0, fully transparent.
     */
    @SuppressLint("NewApi")
    private void initExitDialog() {

        exitdDialog = new Dialog(this, R.style.exit_dialog);
        View rootView = LayoutInflater.from(this).inflate(R.layout.dialog_exit_layout, null);

        exitdDialog.setContentView(rootView);
        exitdDialog.setTitle(null);

        if (Build.VERSION.SDK_INT >= 14) {
            rootView.setFitsSystemWindows(true);
        }

        exitLayout = rootView.findViewById(R.id.ll_exit);
        updateLayout = rootView.findViewById(R.id.ll_exit_checkupdate);
        exitAdvImageView = (ImageView) rootView.findViewById(R.id.iv_exit_adv);
        exitAdvImageView.setAlpha(0);
    }

    private SyncSettingDialog dlg;

    /**
     * Returns true and shows the auto-sync setting dialog, creating it once and reusing it, while
     * "EASY_SYNC_SETTING_AUTO_SYNC" is not yet true; returns false once it is. The caller skips
     * the version update whenever it gets true.
     */
    private boolean checkAndSettingAutoSyncParam() {

        boolean hasSetting = SettingTools.readBoolean(getApplicationContext(),
                "EASY_SYNC_SETTING_AUTO_SYNC", false);
        boolean result = false;
        if (!hasSetting) {
            if (dlg == null) {
                dlg = new SyncSettingDialog(this, R.style.install_dialog);
            }
            if (!dlg.isShowing()) {
                dlg.show();
            }
            result = true;
        }

        return result;

    }

    /**
     * Gravity is applied after show, placing the dialog across the bottom of the screen.
     */
    private void showExitDiolg() {
        exitdDialog.show();
        exitdDialog.getWindow().setGravity(Gravity.FILL_HORIZONTAL | Gravity.BOTTOM);
    }

    /**
     * Dispatches by view id for the exit dialog's entries. Exit sets exitAppBtnClicked and calls
     * super.onBackPressed, skipping this class's override, which would only show the dialog again.
     */
    public void onClickEvent(View v) {
        int vid = v.getId();

        if (vid == R.id.ll_exit) {
            if (exitdDialog.isShowing()) {
                exitdDialog.dismiss();
            }
            exitAppBtnClicked = true;

            super.onBackPressed();
        } else if (vid == R.id.ll_exit_checkupdate) {
            // Opening the market page through V5ConfKt.openGPMarket may throw; the exception is
            // only printed.
            try {
                V5ConfKt.openGPMarket(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (vid == R.id.iv_exit_adv) {
            if (exitdDialog.isShowing()) {
                exitdDialog.dismiss();
            }
        }

    }

    /**
     * Sends a broadcast with action "finish" before finishing this activity.
     */
    private void exitAppBtnClick() {

        Intent exitBroadCastIntent = new Intent();
        exitBroadCastIntent.setAction("finish");
        sendBroadcast(exitBroadCastIntent);
        finished();
    }

    @Override
    protected void onDestroy() {
        // Restores the default SMS application and clears the start flag before the superclass
        // teardown.
        SmsUtil.restoreDefaultSmsApplication(MainActivity2.this);
        AppInitWork.getInstance(getApplicationContext()).setStartMainActivity(false);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent lets onStart and onResume read its extras through getIntent.
        setIntent(intent);
    }

    public void onUpdateProgress(Integer currentProgress) {
        onUpdateProgress(currentProgress, null);
    }

    /**
     * Does nothing without a progress dialog; the message is only replaced when it is non-empty
     * and differs from the current one.
     */
    public void onUpdateProgress(Integer currentProgress, String message) {
        if (progressDialog != null) {
            progressDialog.changeProgress(currentProgress);
            if (!TextUtils.isEmpty(message)) {
                if (!progressDialog.getMessage().equals(message)) {
                    progressDialog.setMessage(message);
                }
            }
        }

    }

    /**
     * 让 BitmapDrawable 背景在横向和纵向都平铺显示
     * 
     * @param view
     */
    public static void fixBackgroundRepeat(View view) {
        // Null views, missing backgrounds and non-bitmap drawables are left unchanged.
        if (view != null) {
            Drawable bg = view.getBackground();
            if (bg != null) {
                if (bg instanceof BitmapDrawable) {
                    BitmapDrawable bmp = (BitmapDrawable) bg;
                    bmp.mutate(); // make sure that we aren't sharing state anymore
                    bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                }
            }
        }
    }

    private void onStartOnekeyTask() {
        // 正常备份开始
        execute();
    }

    /**
     * Delegates straight to the superclass with the realm and lpsust arguments.
     */
    @Override
    protected void startTask(String realm, String lpsust) {
        super.startTask(realm, lpsust);

    }

    /**
     * Reloads statistics for "contact", "sms", "app" or "calllog" through the application context
     * in Devices.sApplicationContext; any other identifier reloads nothing.
     */
    public void reloadUIData(String identifer) {
        Context ctx = Devices.sApplicationContext;
        if (identifer.equals("contact")) {
            StatisticsInfoDataSource.getInstance(ctx).reloadContactData();
        }
        if (identifer.equals("sms")) {
            StatisticsInfoDataSource.getInstance(ctx).reloadSmsData();
        }
        if (identifer.equals("app")) {
            StatisticsInfoDataSource.getInstance(ctx).reloadAppData();
        }
        if (identifer.equals("calllog")) {
            StatisticsInfoDataSource.getInstance(ctx).reloadCalllogData();
        }
    }

    @Override
    public void onBackPressed() {
        // bShowFinishDlg comes from the IS_SHOW_FINISH_DLG extra; when true, back opens the exit
        // dialog instead of leaving.
        if (bShowFinishDlg) {
            showExitDiolg();
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Queries the local contact count on a worker thread. With a non-empty, non-"0" count it
     * validates login, and on success, if the activity is not finishing and is on top of the
     * stack, it shows the auto-sync setting dialog or, when that is not needed, starts the version
     * check. With no contacts the version check starts at once.
     */
    private void showMainNotifyDialog() {
        new Thread(new Runnable() {

            @Override
            public void run() {

                String count = ContactUtil.doQueryLocalContactNumber(context);

                if ((!TextUtils.isEmpty(count)) && (!count.equals("0"))) {
                    LoginAuthenticator loginAuthenticator = new LoginAuthenticator(MainActivity2.this);
                    loginAuthenticator.validateLogin("contact.cloud.sync.example", new LoginAuthenticator.Callback() {
                        @Override
                        public void onSuccess(String token, String jid) {
                            Log.d("authtrace", "lpsust received");
                            if (!isFinishing()) {
                                //如果上次的Dialog显示，则Main先不弹出Dialog。
                                if (isStackTop()) {
                                    boolean hasShowSyncParam = checkAndSettingAutoSyncParam();
                                    if (!hasShowSyncParam) {
                                        runAutoVersionUpdate();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFail(int errCode, String errMsg) {

                        }

                        @Override
                        public void onServerUnReachable() {

                        }
                    });
                } else {
                    runAutoVersionUpdate();
                }

            }
        }).start();

    }

    /**
     * Starts the contact task requested through defaultAction: 2 means restore (type 2) and any
     * other value backup (type 1). With a ready SIM and no ready account it logs in first through
     * autoLoginAndExecute; with no SIM it calls execute without checking the account.
     */
    protected void autoStartContactTask() {

        if (!Utility.isNetworkConnected(MainActivity2.this)) {
            Utility.getNetDialog(MainActivity2.this).show();
        } else {
            if (defaultAction == 2) {
                taskTypeValue = 2;
            } else {
                taskTypeValue = 1;
            }

            taskModuleValue = 0;
            if (canRunning(taskTypeValue, taskModuleValue)) {
                OperationEnableTimer.disableOperation();
                if (SimCardUtil.isSimReady(getApplicationContext())) {
                    if (!loginAuthenticator.isAccountReady()) {
                        autoLoginAndExecute();
                    } else {
                        execute();
                    }
                } else {
                    execute();
                }
            } else {
                Toast.makeText(MainActivity2.this, getString(R.string.task_state_runing_message), Toast.LENGTH_SHORT).show();
            }
        }

    }

    @Override
    protected void showAccountName(String userName) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK; any other result code is ignored.
        if (resultCode == -1) {
            switch (requestCode) {
                case CONTACT_PREVIEW_REQUSET_CODE:
                    String flag = data.getExtras().getString("result");
                    // "local" starts a contact backup; any other result, including "cloud" or a
                    // missing one, starts a contact restore through startTask.
                    if ("local".equals(flag)) {
                        if (checkExistsAutoTask(0)) {
                            return;
                        }
                        taskTypeValue = 1;
                        taskModuleValue = 0;
                        autoStartContactBackupTask();
                        ReaperUtil.trackUserAction("contactBackupBtn", "contactMain");

                    } else {
                        if (checkExistsAutoTask(0)) {
                            return;
                        }
                        taskTypeValue = 2;
                        taskModuleValue = 0;
                        ReaperUtil.trackUserAction("contactRestoreBtn", "contactMain");
                        startTask(taskTypeValue, taskModuleValue);
                    }
                    break;
                // Request code 999 switches the top bar's right button to the cloud data function.
                case 999:

                    changeRightButtonFunction();
                    break;
            }
        }

    }

    /**
     * Replaces the settings icon with a text button. A tap runs hasLogin; on success the lpsust
     * token is kept for Networks.checkNetwork, whose onGoing calls AppManagerUtil.requestCloud,
     * and on failure processAuthFail gets the error code and message.
     */
    private void changeRightButtonFunction() {
        _mainTopBar.setRightButtonBackground(R.drawable.advice_commit_bg_selector);
        _mainTopBar.setRightButtonText(R.string.setting_cloud_data);
        _mainTopBar.setOnClickRightListener(true,new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginAuthenticator.hasLogin("", new LoginAuthenticator.Callback() {
                    @Override
                    public void onSuccess(final String lpsust, String realmId) {

                        Log.d("authtrace", "lpsust received");
                                Networks.checkNetwork(context, new Networks.NetworkCallback() {
                                    @Override
                                    public void onGoing() {
                                        AppManagerUtil.requestCloud(MainActivity2.this,lpsust);
                                    }
                                });
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        processAuthFail(errCode, errMsg);
                    }

                    @Override
                    public void onServerUnReachable() {

                    }

                });
            }
        });
    }

}
