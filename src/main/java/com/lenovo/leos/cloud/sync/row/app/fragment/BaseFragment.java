/*
 * Shows a selectable list of app items taken from one AppContext group and lets the user select
 * items, then start, cancel or leave an operation run through an AppTaskHolder. Subclasses supply
 * the holder, the context and the group id, and override hooks such as executeOperation and
 * getOperationText. update() refills the GroupListAdapter from the group, and the into*State
 * methods switch the views between empty, normal and operating, recording the choice in
 * mCurrentState. Starting an operation passes through prepareOperation, which may ask for
 * confirmation in a WifiDialog on a metered network before executeOperation runs. For
 * AppDataBackupFragment, each selection change also debits or credits the shared AppBackupContext
 * available space.
 */
package com.lenovo.leos.cloud.sync.row.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.app.AsyncTaskExecuter;
import com.lenovo.leos.cloud.sync.row.app.TaskStartListener;
import com.lenovo.leos.cloud.sync.row.app.adapter.GroupListAdapter;
import com.lenovo.leos.cloud.sync.row.app.biz.AppBackupContext;
import com.lenovo.leos.cloud.sync.row.app.biz.AppContext;
import com.lenovo.leos.cloud.sync.row.app.content.CloudAppInfo;
import com.lenovo.leos.cloud.sync.row.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.row.app.content.Status;
import com.lenovo.leos.cloud.sync.row.app.data.util.RootUtils;
import com.lenovo.leos.cloud.sync.row.app.installer.AppInstallerProxy;
import com.lenovo.leos.cloud.sync.row.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.row.app.layout.ListItemLayout;
import com.lenovo.leos.cloud.sync.row.app.layout.Updatable;
import com.lenovo.leos.cloud.sync.row.app.task.AppTaskHolder;
import com.lenovo.leos.cloud.sync.row.app.utils.AppLayoutUtils;
import com.lenovo.leos.cloud.sync.row.app.utils.IOUtils;
import com.lenovo.leos.cloud.sync.row.app.utils.Networks;
import com.lenovo.leos.cloud.sync.row.app.utils.Toasts;
import com.lenovo.leos.cloud.sync.row.common.activity.HowToRootActivity;
import com.lenovo.leos.cloud.sync.row.common.task.vo.TaskStatus;
import com.lenovo.leos.cloud.sync.row.common.util.Devices;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.common.view.LoadingDialog;
import com.lenovo.leos.cloud.sync.row.common.view.WifiDialog;
import com.lenovo.lsf.lenovoid.OnAuthenListener;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public abstract class BaseFragment
        extends Fragment
        implements AdapterView.OnItemClickListener, View.OnClickListener, OnAuthenListener {

    private static final String TAG = "BaseFragment";
    /**
     * View ids exposed publicly for the four layouts that this fragment toggles between.
     */
    public static final int NETWORK_ERROR_LAYOUT = R.id.app_group_error_tab;
    public static final int NETWORK_LOADING_LAYOUT = R.id.app_loading_tab;
    public static final int OPERATION_LAYOUT = R.id.operation_layout;
    public static final int OPERATION_CANCEL_LAYOUT = R.id.operation_cancel_layout;

    /**
     * Performs installs for the per-row install buttons; used only from the background thread
     * started by mInstallListener.
     */
    private AppInstallerProxy installer = new AppInstallerProxy();
    /**
     * Receives count updates and state codes such as refresh and cancel; set through
     * setOnStateListener, not setStateListener.
     */
    private OnStateListener stateListener;
    /**
     * Local running flag, set around a start or cancel; separate from the holder status read by
     * isTaskRunning.
     */
    private boolean taskIsRunning;
    private TaskStartListener taskStartListener;
    private Button operationButton;
    private Button selectAllButton;

    /**
     * Read once in the constructor from getGroupId(); every later group lookup and change-state
     * reset uses this id.
     */
    private int mGroupId;

    /**
     * When true, onCreateView opens in the operating state instead of the normal one.
     */
    private boolean isReload;

    protected Activity mContext;

    protected GroupListAdapter adapter;

    private AppContext mAppContext;

    private AppContext.Group group;

    private View mBodyView;

    protected View mListContainer;

    protected LoadingDialog loadingDialog;

    protected View mBlankLayout;

    protected TextView blanckText;
    protected TextView learnMore;

    protected View mCancelLayout;

    protected View mOperationLayout;

    /**
     * Holds one of VIEW_EMPTY, VIEW_NORMAL or VIEW_OPERATING; onPageEntered and update compare it
     * with the adapter count to move between empty and normal.
     */
    protected int mCurrentState;

    protected static final int VIEW_EMPTY = 0;
    protected static final int VIEW_NORMAL = 1;
    protected static final int VIEW_OPERATING = 2;

    protected AppTaskHolder holder;

    /**
     * Picks the backup or restore event names in the trackUserAction* methods; true unless a
     * subclass changes it.
     */
    protected boolean isBackup = true;

    protected ListView mListView;

    /**
     * Network name recorded by allowCurrentNetworkType before an operation starts on a non-WiFi
     * network; not set when on WiFi.
     */
    String networkName;

    /**
     * Calls the abstract getters during construction, before subclass field initializers have run,
     * so overrides must not rely on subclass instance fields. Because the adapter does not exist
     * yet, update() here only fetches the group and clears its change flag.
     */
    public BaseFragment() {
        holder = getHolder();
        mAppContext = getAppContext();
        mGroupId = getGroupId();
        update();
    }


    /**
     * Stores the TaskStartListener whose onTaskStart is called right after executeOperation starts
     * work; it is separate from the OnStateListener.
     */
    public void setStateListener(TaskStartListener startListener) {
        this.taskStartListener = startListener;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    /**
     * Unregisters the holder listener before the fragment is torn down, so task callbacks stop
     * reaching this instance.
     */
    @Override
    public void onDestroy() {
        holder.unRegisterListener();
        super.onDestroy();
    }

    /**
     * Refreshes the list if the group changed, then reconciles the view state with the item count:
     * a normal view with zero items turns empty, and an empty view with items turns normal. An
     * operating view is left alone.
     */
    public void onPageEntered() {
        updateIfNeed();
        if (adapter == null)
            return;
        int count = adapter.getCount();
        if (mCurrentState == VIEW_NORMAL &&
                count == 0)
            intoEmptyState();
        if (mCurrentState == VIEW_EMPTY &&
                count > 0) {
            intoNormalState();
        }
        this.adapter.notifyDataSetChanged();
    }

    protected abstract AppTaskHolder getHolder();

    protected abstract AppContext getAppContext();

    protected abstract int getGroupId();

    /**
     * Looks the group up again through getAppContext() on every call instead of reusing
     * mAppContext.
     */
    protected AppContext.Group getLastGroup() {
        return getAppContext().getGroupById(mGroupId);
    }

    /**
     * Schedules update() on the UI thread only when the context reports this group as changed;
     * update() clears that flag, so repeated calls do no work until the next change.
     */
    protected void updateIfNeed() {
        boolean changed = mAppContext.isGroupChanged(mGroupId);
        if (changed) {
            ThreadUtil.runOnUiThread(new Runnable() {
                public void run() {
                    update();
                }
            });
        }
    }

    public void setInitInOperating(boolean reload) {
        this.isReload = reload;
    }

    /**
     * Refreshes the data and then forces the normal layout, even from the operating state; the
     * debug log shows whether the list is empty and its selectable and selected counts.
     */
    public void reloadAndUpdate() {
        update();
        intoNormalState();
        if (adapter != null) {
            Log.d(TAG, String.format("reload: %b, %d/%d", adapter.isEmpty(), adapter.getSelectableCount(), adapter.getSelectedCount()));
        }
    }

    /**
     * Replaces the adapter contents with the current group and clears the group change flag, even
     * if the adapter is null. When the group is null the adapter keeps its old rows. View-state
     * work runs only while attached, because the button updates need resources.
     */
    public final void update() {
        group = getLastGroup();
        mAppContext.resetChangeState(mGroupId);
        if (adapter != null) {
            if (group != null) {
                if (Utility.isDebug(ApplicationUtil.getAppContext()))
                    Log.d(TAG, "update list data: " + group.size() + "groupId = " + group.groupId);
                // Change notification is off while clearing and re-adding, so the list is redrawn
                // once by the notifyDataSetChanged call that follows the loop.
                adapter.setNotifyOnChange(false);
                adapter.clear();
                for (ListItem listItem : group) {
                    adapter.add(listItem);
                }
                adapter.notifyDataSetChanged();
                if (isAdded()) {
                    // Example: a normal view whose group shrank from three items to zero becomes
                    // empty here. An operating view is also moved to empty when the count is zero,
                    // but is not moved to normal when items remain.
                    if (adapter.getCount() == 0) {
                        intoEmptyState();
                    }
                    updateButtonText();
                    int count = adapter.getCount();
                    if (mCurrentState == VIEW_NORMAL &&
                            count == 0)
                        intoEmptyState();
                    if (mCurrentState == VIEW_EMPTY &&
                            count > 0) {
                        intoNormalState();
                    }
                }
            }
        } else {
            if (Utility.isDebug(ApplicationUtil.getAppContext()))
                Log.d(TAG, "adapter is null, update canceled!");
        }
    }

    /**
     * Runs on the UI thread: clears focus, issues a zero-distance smooth scroll, then selects row
     * 0 so the list shows its first item when an operation starts.
     */
    public void doScrollToTop(final ListView view) {
        ThreadUtil.runOnUiThread(new Runnable() {
            public void run() {
                view.clearFocus();
                view.smoothScrollBy(0, 0);
                view.setSelection(0);
            }
        });
    }

    /**
     * Handler passed to the adapter for icon updates; null unless a subclass overrides it.
     */
    protected Handler getIconUpdateHandler() {
        return null;
    }

    /**
     * Builds the list screen and creates the adapter from the group fetched in the constructor. It
     * wires the button ids that exist in the layout, then picks the initial state from isReload.
     * The blank, cancel and operation layouts start hidden or are set by the state call at the
     * end.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mBodyView = inflater.inflate(R.layout.app_backup_list_fragment, container, false);
        this.mListView = ((ListView) this.mBodyView.findViewById(R.id.app_list));
        mListView.setOnItemClickListener(this);
        mListContainer = this.mBodyView.findViewById(R.id.list_container);
        mOperationLayout = this.mBodyView.findViewById(R.id.operation_layout);
        mCancelLayout = this.mBodyView.findViewById(R.id.operation_cancel_layout);
        mCancelLayout.setVisibility(View.GONE);
        mBlankLayout = this.mBodyView.findViewById(R.id.app_blank_tab);
        mBlankLayout.setVisibility(View.GONE);
        blanckText = ((TextView) this.mBlankLayout.findViewById(R.id.blank_info));
        learnMore = ((TextView) this.mBlankLayout.findViewById(R.id.learn_more));
        setLearnMoreListener();
        setBlankTips(blanckText);
        // Takes the activity again from getActivity(), which is the same activity stored in
        // onAttach.
        mContext = getActivity();
        this.adapter = new GroupListAdapter(this.mContext, this.group, getListItemStateResId(), getIconUpdateHandler(), this.mInstallListener);
        this.mListView.setAdapter(this.adapter);
        // Ids missing from the inflated layout are skipped by the null check below. cancelButton
        // becomes the select-all toggle and backupButton the operation button, and every id found
        // gets this fragment as its click listener.
        int[] buttons = new int[]{R.id.cancelButton, R.id.backupButton, R.id.cancel_button, R.id.app_list_refresh, R.id.app_list_set};

        for (int button : buttons) {
            View view = this.mBodyView.findViewById(button);
            if (view != null) {
                if (button == R.id.cancelButton) {
                    this.selectAllButton = ((Button) view);
                    this.selectAllButton.setText(R.string.app_cancelall_button_text);
                }
                if (button == R.id.backupButton) {
                    this.operationButton = ((Button) view);
                    updateButtonText(operationButton, 0);
                }
                view.setOnClickListener(this);
            }
        }
        updateButtonText();
        // isReload must be set through setInitInOperating before the view is created to have any
        // effect here.
        if (!isReload) {
            intoNormalState();
        } else {
            intoOperatingState();
        }
        return this.mBodyView;
    }

    /**
     * The learn-more link under the blank message opens HowToRootActivity.
     */
    private void setLearnMoreListener() {
        learnMore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                BaseFragment.this.startActivity(new Intent(getActivity(), HowToRootActivity.class));
            }
        });
    }

    /**
     * Array resource of row state labels handed to the adapter; subclasses can override it with
     * their own labels.
     */
    protected int getListItemStateResId() {
        return R.array.app_backup_states;
    }

    /**
     * Hook for subclasses to fill the empty-state message; does nothing by default.
     */
    protected void setBlankTips(TextView blackText) {
    }

    /**
     * Always re-enables the button while attached. Example: selected 3 sets the text to
     * getOperationText() formatted with 3, and selected 0 sets it to the cancel string, which
     * onClick treats as a return. Does nothing while detached, because getString needs an attached
     * fragment.
     */
    protected void updateButtonText(Button button, int selected) {
        if (isAdded()) {
            button.setEnabled(true);
            if (selected > 0) {
                button.setText(getString(getOperationText(), new Object[]{Integer.valueOf(selected)}));
            } else {
                button.setText(R.string.cancel);
            }
        }
    }

    /**
     * String resource with one format argument for the selected count; restore subclasses can
     * override it.
     */
    protected int getOperationText() {
        return R.string.backup_app_button_text;
    }

    public void setVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    public void setTaskRunning(boolean isRunning) {
        this.taskIsRunning = isRunning;
    }


    public boolean taskIsRunning() {
        return this.taskIsRunning;
    }

    public void setOnStateListener(OnStateListener stateListener) {
        this.stateListener = stateListener;
    }

    /**
     * Null check because operationButton is set only if the layout contains backupButton.
     */
    protected final void setOperationEnabled(boolean enabled) {
        if (this.operationButton != null)
            this.operationButton.setEnabled(enabled);
    }

    /**
     * The select-all button reads select-all when nothing is selected and cancel-all otherwise,
     * and the operation button shows the selected count. The state listener is told to refresh
     * counts even when the adapter is null.
     */
    protected void updateButtonText() {
        if (this.adapter != null) {
            if (this.adapter.getSelectedCount() == 0) {
                this.selectAllButton.setText(R.string.app_selectall_button_text);
            } else {
                this.selectAllButton.setText(R.string.app_cancelall_button_text);
            }
            updateButtonText(this.operationButton, this.adapter.getSelectedCount());
        }

        if (this.stateListener != null)
            this.stateListener.onUpdateCount();
    }

    private boolean canSelect(ListItem item) {
        return false;
    }


    /**
     * Toggles a row only if it is a ListItemLayout tagged with a selectable item whose checkbox is
     * enabled. In AppDataBackupFragment the space bookkeeping runs first: deselecting adds the
     * item's data size back, and selecting needs available space strictly larger than the size.
     * Example: available 100 and size 40 leaves 60; available 100 and size 100 is refused with a
     * toast and the row stays unselected.
     */
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        if (v != null && (v instanceof ListItemLayout)) {
            ListItemLayout layout = (ListItemLayout) v;
            ListItem item = (ListItem) layout.getTag();
            if (item != null && (item.isSelectable())) {
                if (!layout.checkbox.isEnabled()) {
                    return;
                }
                if(this instanceof AppDataBackupFragment){
                    AppBackupContext backupContext=AppBackupContext.getInstance();
                    long availableSpace = backupContext.getAvailableSpace();
                    Long currentSize=item.getAppDataSize();
                    if(item.isSelected() == true){
                        backupContext.setAvailableSpace(currentSize+availableSpace);
                    }else{
                        if(availableSpace<=currentSize){
                            Toast.makeText(mContext, R.string.cloud_space_not_enough_for_app_data, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        backupContext.setAvailableSpace(availableSpace-currentSize);
                    }
                }
                // Flips the selection only after the space check passes, so a refused selection
                // leaves both the item and the space unchanged.
                item.setSelected(!item.isSelected() ? true : false);
                layout.update(item);
                updateButtonText();
            }
        }

    }

    /**
     * The null check allows the call before onCreateView; mCurrentState is still updated so later
     * reconciliation sees the empty state.
     */
    public void intoEmptyState() {
        Log.d("State", getClass().getSimpleName() + ":VIEW_EMPTY");
        this.mCurrentState = VIEW_EMPTY;
        if (this.mListContainer != null) {
            this.mListContainer.setVisibility(View.GONE);
            this.mBlankLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the same blank layout as the empty state and records VIEW_EMPTY, so onPageEntered
     * later treats it as empty.
     */
    public void intoUnauthenticationState() {
        Log.d("State", getClass().getSimpleName() + ":Unauthentication");
        this.mCurrentState = VIEW_EMPTY;
        if (this.mListContainer != null) {
            this.mListContainer.setVisibility(View.GONE);
            this.mBlankLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * True only when the holder's current status field equals 1; it does not read the local flag
     * set by setTaskRunning.
     */
    public boolean isTaskRunning() {
        TaskStatus status = this.holder.getCurrentStatus();
        if (status.taskStatus == 1)
            return true;
        return false;
    }

    /**
     * Operating layout: the list stays visible, the cancel bar shows and the operation bar hides.
     */
    public void intoOperatingState() {
        Log.d("State", getClass().getSimpleName() + ":VIEW_OPERATING");
        this.mCurrentState = VIEW_OPERATING;
        if (this.mListContainer != null) {
            this.mListContainer.setVisibility(View.VISIBLE);
            this.mBlankLayout.setVisibility(View.GONE);
            this.mCancelLayout.setVisibility(View.VISIBLE);
            this.mOperationLayout.setVisibility(View.GONE);
        }

    }


    /**
     * Records VIEW_NORMAL before the null check, so the state changes even without an adapter.
     * With zero items it goes to the empty state instead, which overwrites mCurrentState. With
     * items but none selectable, both the cancel and operation bars are hidden.
     */
    public void intoNormalState() {
        Log.d("State", getClass().getSimpleName() + ":VIEW_NORMAL");
        this.mCurrentState = VIEW_NORMAL;
        if (adapter == null) {
            return;
        }
        int count = this.adapter.getCount();
        if (count == 0) {
            intoEmptyState();
        } else {
            this.mListContainer.setVisibility(View.VISIBLE);
            this.mBlankLayout.setVisibility(View.GONE);
            int selectableCount = this.adapter.getSelectableCount();
            if (selectableCount == 0) {
                this.mCancelLayout.setVisibility(View.GONE);
                this.mOperationLayout.setVisibility(View.GONE);
            } else {
                this.mCancelLayout.setVisibility(View.GONE);
                this.mOperationLayout.setVisibility(View.VISIBLE);
            }
            updateButtonText();
        }
    }

    /**
     * Dispatches the button ids wired in onCreateView. Any other view id does nothing.
     */
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.cancelButton) {
            // selectAll is true when something is already selected; toggleAll(!selectAll) then
            // clears every selection, and otherwise selects every item.
            boolean selectAll = this.adapter.getSelectedCount() > 0;
            // Selecting all in AppDataBackupFragment sums the data sizes of AppBackupContext group
            // 3 and needs that total to be at most the available space. Example: available 500
            // with items of 200 and 250 needs 450, leaving 50; with 600 needed the toast shows and
            // nothing is selected.
            if(this instanceof AppDataBackupFragment && !selectAll){
                AppBackupContext backupContext=AppBackupContext.getInstance();
                long availableSpace = backupContext.getAvailableSpace();
                AppContext.Group group = AppBackupContext.getInstance().getGroupById(3);
                long needSpace = 0;
                for(ListItem item:group){
                    needSpace+=item.getAppDataSize();
                }
                if(needSpace>availableSpace){
                    Toast.makeText(mContext, R.string.cloud_space_not_enough_for_app_data, Toast.LENGTH_SHORT).show();
                    return;
                }
                backupContext.setAvailableSpace(availableSpace-needSpace);
            } else if(this instanceof AppDataBackupFragment){
                AppBackupContext backupContext=AppBackupContext.getInstance();
                long freedSpace = 0;
                for(ListItem item:this.adapter.getSelectListItems()){
                    if(item.isSelectable()){
                        freedSpace+=item.getAppDataSize();
                    }
                }
                backupContext.setAvailableSpace(backupContext.getAvailableSpace()+freedSpace);
            }
            this.adapter.toggleAll(!selectAll);
            updateButtonText();
        } else if (viewId == R.id.backupButton) {
            // With nothing selected the button acts as a return: it tracks the return and finishes
            // the activity unless the local running flag is set.
            if (this.adapter.getSelectedCount() == 0) {
                trackUserActionReturn();
                if(!taskIsRunning()){
                    getActivity().finish();
                }
            }
            else {
                // The running flag is set and the button disabled before prepareOperation, so a
                // second tap cannot start twice. When prepareOperation returns false, because a
                // confirmation dialog is showing or the check was aborted, both are restored;
                // confirming the dialog sets them again in onGoing.
                setTaskRunning(true);
                setOperationEnabled(false);
                final List<ListItem> list = this.adapter.getSelectListItems();
                if (prepareOperation(list)) {
                    trackUserActionStart();
                    doScrollToTop(this.mListView);
                    executeOperation(list);
                    taskStartListener.onTaskStart();
                } else {
                    setTaskRunning(false);
                    setOperationEnabled(true);
                }
            }
        } else if (viewId == R.id.cancel_button) {
            // The cancel path reports state 1, cancels the holder's task, clears the local flag
            // and hides the cancel bar.
            if (stateListener != null)
                this.stateListener.onStateChanged(1);
            this.holder.cancelTask();
            setTaskRunning(false);
            trackUserActionCancel();
            mCancelLayout.setVisibility(View.GONE);
        } else if (viewId == R.id.app_list_refresh) {
            stateListener.onStateChanged(10);
        }else if (viewId == R.id.app_list_set) {
            Networks.opentNetworkSettingActivity(getActivity());
        }
    }

    /**
     * Each of the four trackers sends the backup event when isBackup is true and the restore event
     * otherwise, always with the select page as the second argument.
     */
    protected void trackUserActionCancel() {
        if (isBackup)
            ReaperUtil.trackUserAction("appBackupCancel", "appBackupSelect");
        else {
            ReaperUtil.trackUserAction("appRestoreCancel", "appRestoreSelect");
        }
    }

    protected void trackUserActionStart() {
        if (isBackup)
            ReaperUtil.trackUserAction("appBackupStart", "appBackupSelect");
        else
            ReaperUtil.trackUserAction("appRestoreStart", "appRestoreSelect");
    }

    protected void trackUserActionReturn() {
        if (isBackup)
            ReaperUtil.trackUserAction("appBackupReturn", "appBackupSelect");
        else
            ReaperUtil.trackUserAction("appRestoreReturn", "appRestoreSelect");
    }

    protected void trackUserActionFinish() {
        if (isBackup)
            ReaperUtil.trackUserAction("appBackupFinish", "appBackupSelect");
        else
            ReaperUtil.trackUserAction("appRestoreFinish", "appRestoreSelect");
    }

    /**
     * Adds sizes for download estimation: a LocalAppInfo counts only when its status is
     * NOT_EXISTS, and any other item is cast to CloudAppInfo and counted in full. Example: a
     * missing local app of 5000, an existing local app of 3000 and a cloud app of 2000 give 7000.
     */
    protected long computeFlux(List<ListItem> list) {
        long flux = 0;
        for (ListItem item : list) {
            if (item instanceof LocalAppInfo) {
                LocalAppInfo appInfo = (LocalAppInfo) item;
                if (appInfo.getStatus() == Status.NOT_EXISTS) {
                    flux += appInfo.getSize();
                }
            } else {
                CloudAppInfo appInfo = (CloudAppInfo) item;
                flux += appInfo.getSize();
            }
        }
        return flux;
    }

    /**
     * Message shown in the mobile-network confirmation dialog; subclasses can override it.
     */
    protected String getNetworkConfirmMessage() {
        return Devices.replaceWLAN(getActivity(), R.string.backup_app_suggestion, getString(R.string.action_backup));
    }

    /**
     * On WiFi it returns true at once. Otherwise the total from computeFlux is compared with the
     * prompt_size integer resource. Above the limit, a WifiDialog is shown and false is returned,
     * and the dialog's onGoing later repeats the start steps from onClick. At or below the limit,
     * the network name is recorded and true is returned. An AbortException also yields false.
     * Example: limit 1000 with flux 1500 shows the dialog; flux 800 starts directly.
     */
    protected boolean prepareOperation(final List<ListItem> list) {
        boolean started = false;
        try {
            if (!Networks.isWIFI(getActivity())) {
                int limit = getResources().getInteger(R.integer.prompt_size);
                long flux = computeFlux(list);
                if (flux > limit) {
                    WifiDialog dialog = new WifiDialog(getActivity());
                    dialog.setTitle(R.string.dialog_coutesy_reminder);
                    dialog.setMessage(getNetworkConfirmMessage());
                    dialog.setOnGoingListener(new WifiDialog.OnGoingListener() {
                        public void onGoing() {
                            BaseFragment.this.setTaskRunning(true);
                            BaseFragment.this.setOperationEnabled(false);
                            allowCurrentNetworkType();
                            BaseFragment.this.trackUserActionStart();
                            BaseFragment.this.doScrollToTop(BaseFragment.this.mListView);
                            BaseFragment.this.executeOperation(list);
                            BaseFragment.this.taskStartListener.onTaskStart();
                        }
                    });
                    dialog.show();
                    return started;
                }
                allowCurrentNetworkType();
            }
            started = true;
        } catch (AsyncTaskExecuter.AbortException localAbortException) {
        }
        return started;
    }

    /**
     * Stores the current network name in networkName for use while the operation runs.
     */
    private void allowCurrentNetworkType() {
        this.networkName = Networks.getNetworkName(getActivity());
    }

    /**
     * Subclasses perform the actual operation on the selected items here; the default does
     * nothing.
     */
    protected void executeOperation(List<ListItem> list) {
    }

    /**
     * Replays a result bundle that arrived while the fragment was detached, then clears it so it
     * is handled once.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (this.lastBundle != null) {
            processLastBundle(this.lastBundle);
            this.lastBundle = null;
        }
    }

    /**
     * Only the most recent bundle is kept; a newer one received while detached replaces the older
     * one.
     */
    private Bundle lastBundle;

    /**
     * Hook for replaying a deferred result; the default does nothing, and the replay does not go
     * through the toast switch in onNetwordOrAuthErrorFinish.
     */
    protected void processLastBundle(Bundle lastBundle) {
    }

    /**
     * While detached the bundle is stored for onStart and true is returned. While attached, result
     * codes -3, 4 and 501 each show their toast and return true; any other code returns false so
     * the caller handles it.
     */
    public boolean onNetwordOrAuthErrorFinish(Bundle data) {
        boolean handled = true;
        Context mCurrContext = getActivity();
        if ((!isAdded()) || (mCurrContext == null)) {
            this.lastBundle = data;
        } else {
            int result = data.getInt("result");
            switch (result) {
                case -3:
                    Toasts.toast(mCurrContext, R.string.network_slow_message);
                    break;
                case 4:
                    Toasts.toast(mCurrContext, R.string.dialog_authorization_error_message);
                    break;
                case 501:
                    Toasts.toast(mCurrContext, R.string.app_none_space);
                    break;
                default:
                    handled = false;
            }
        }
        return handled;
    }

    /**
     * Posts to the UI thread and reports state 10 on success or state 4 on failure; does nothing
     * when detached or when no state listener is set.
     */
    public void onFinished(final boolean ret, final String info) {
        if (getActivity() != null && stateListener != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ret) {
                        stateListener.onStateChanged(10);
                    } else {
                        stateListener.onStateChanged(4);
                    }
                }
            });
        }
    }

    /**
     * Runs on the UI thread and always re-enables the install view. On result 1 it moves the
     * package to the installed set of the regain context, refreshes the list and buttons, then
     * calls Devices.recycleAppFileSpace for that package. Codes -4, -13 and -2 show their failure
     * toasts, and any other code only re-enables the view.
     */
    private void installFinish(final ListItem data, final View v, final int resultCode) {
        final FragmentActivity activity = getActivity();
        if (activity != null && v != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    v.setEnabled(true);
                    switch (resultCode) {
                        case 1:
                            Toast.makeText(activity, R.string.app_installed_success, Toast.LENGTH_SHORT).show();
                            holder.getRegainContext().moveToInstalled(data.getPackageName());
                            update();
                            updateButtonText();
                            Devices.recycleAppFileSpace(data.getPackageName());
                            break;
                        case -4:
                            Toast.makeText(activity, R.string.app_installed_insufficient_storage_fail, Toast.LENGTH_SHORT).show();
                            break;
                        case -13:
                            Toast.makeText(activity, R.string.app_recommend_duplicated, Toast.LENGTH_SHORT).show();
                            break;
                        case -2:
                            Toast.makeText(activity, R.string.app_installed_apk_invalid_fail, Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            });
        }
    }

    /**
     * Checks the app's private files list for a file named busybox and copies it from assets only
     * when absent; an existing file is not checked again.
     */
    protected void checkIfBusyboxExists() {
        String fileNameArray[] = mContext.fileList();
        for (String fileName : fileNameArray) {
            if (fileName.equals("busybox"))
                return;
        }
        prepareBusybox();
    }

    /**
     * Makes the copied binary executable with mode 755 through a root command; an IOException goes
     * to prepareBusybox's handler.
     */
    private void changeBusyboxPermission() throws IOException {
        String filePath = mContext.getFilesDir() + "/busybox";
        String cmd = "chmod 755 " + filePath;
        RootUtils.runRootCommand(cmd);
    }

    // Copies the bundled busybox binary from assets into the app's files directory.
    private void prepareBusybox() {
        // On any IOException the streams are released through IOUtils.cleanup and the partial file
        // is deleted, so the next checkIfBusyboxExists call copies it again.
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            is = mContext.getAssets().open("busybox");
            fos = mContext.openFileOutput("busybox", Context.MODE_PRIVATE);
            byte[] buffer = new byte[1024];
            int count = 0;
            // Copies in 1024-byte chunks until read returns a non-positive count.
            while ((count = is.read(buffer)) > 0)
                fos.write(buffer, 0, count);
            is.close();
            fos.close();
            changeBusyboxPermission();
        } catch (IOException e) {
            e.printStackTrace();
            IOUtils.cleanup(is, fos);
            mContext.deleteFile("busybox");
        }
    }

    /**
     * Any exception thrown by dismiss is discarded.
     */
    public void hideLoadingDialog() {
        try {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Creates a new non-cancelable dialog on each call and keeps it in loadingDialog for
     * hideLoadingDialog; does nothing while detached, and exceptions are discarded.
     */
    public void showLoadingDialog(int strId) {
        try {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                loadingDialog = new LoadingDialog(activity, strId);
                loadingDialog.setCancelable(false);
                loadingDialog.show();
            }
        } catch (Exception e) {
        }
    }

    public OnStateListener getStateListener() {
        return this.stateListener;
    }

    /**
     * Passed to the adapter for each row's install button. It marks the item as installing,
     * redraws the row and disables the button, then runs the installer on a new thread. The result
     * code goes to installFinish, which re-enables the button on the UI thread.
     */
    private Updatable.InstallListener mInstallListener = new Updatable.InstallListener() {
        public void onInstall(final Updatable<ListItem> parent, final ListItem data, final View v) {
            AppLayoutUtils.setInstalling(data);
            parent.update(data);
            v.setEnabled(false);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int resultCode = installer.normalInstallApk(getActivity(), Devices.getDownloadFile(data.getPackageName()));
                    installFinish(data, v, resultCode);
                }
            }).start();
        }
    };
}
