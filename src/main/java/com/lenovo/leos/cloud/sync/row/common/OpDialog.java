/*
 * Shows a dialog that cannot be canceled while a backup or restore runs over several modules, then
 * turns it into a per-module result report. setArguments must be called before the dialog is
 * shown, because onCreate builds one progress row per true checked flag, and onStart calls the
 * subclass's startAction to launch the work. The work reports back through the ProgressListener
 * methods: onProgress updates one row found by view id, and onFinish swaps in a report list from
 * displayTaskList and sets the host activity's result. The finish and autoFinishActivity flags
 * then decide what the button and dismissal do.
 */
package com.lenovo.leos.cloud.sync.row.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.row.common.activity.sdcardHolder.SDCardHolder;
import com.lenovo.leos.cloud.sync.row.common.activity.sdcardHolder.SDCardTaskStatus;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.row.common.task.TaskHolder;
import com.lenovo.leos.cloud.sync.row.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.row.common.task.vo.TaskStatus;
import com.lenovo.leos.cloud.sync.row.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.common.view.Dialogs;
import com.lenovo.leos.cloud.sync.row.sms.util.SmsCheckUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * T is the argument type passed on to the task holder; the SD card restore and backup dialogs use
 * String[].
 */
public abstract class OpDialog<T> extends Dialogs.LenovoDialog implements ProgressListener {

    /**
     * getOperationType lets subclasses choose a message per operation, as SdcardRestoreDialog does
     * for its file-not-exist text.
     */
    public static final int OPERATION_TYPE_BACKUP = 1;
    public static final int OPERATION_TYPE_REGAIN = 2;
    private final int operationType;
    /**
     * Set only by setActivityResult on a non-canceled outcome, and read by the dismiss listener.
     */
    private boolean autoFinishActivity;
    private OnTaskFinishListenner finishListenner;
    protected Context mContext;
    /**
     * Indexed like FIEXD_ITEMS, so its length must not exceed four or onCreate reads past that
     * array.
     */
    protected boolean[] checked;
    protected TaskHolder holder;
    protected T param;
    protected ListView listView;
    /**
     * Becomes true in onFinish; from then on the button only closes the dialog, and dismissal does
     * not call the finish listener a second time.
     */
    protected boolean finish = false;
    protected List<AppInfo> selectedApps;

    public OpDialog(Context context, int theme, int optType) {
        super(context, theme);
        mContext = context;
        // Default holder; SdcardRestoreDialog replaces it with the one its caller passes in.
        this.holder = new SDCardHolder();
        this.operationType = optType;
        // With both flags off, the back key and outside touches do nothing, so the button is the
        // user's way out.
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
        this.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // After a successful result has set autoFinishActivity, dismissing finishes the
                // host activity and the finish listener is skipped. Otherwise the listener runs,
                // unless onFinish has already called it.
                if (mContext instanceof Activity) {
                    Activity activity = (Activity) mContext;
                    // The isFinishing check keeps finish from being called on an activity that is
                    // already closing.
                    if (autoFinishActivity && !activity.isFinishing()) {
                        activity.finish();
                        return;
                    }
                }
                if (finishListenner != null && !finish) {
                    finishListenner.onFinish();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<Item> items = new ArrayList<Item>();
        // Example: checked {true, false, true, false} gives two rows, contact (id 0) and call log
        // (id 2).
        for (int i = 0; i < checked.length; i++) {
            if (checked[i]) {
                items.add(FIEXD_ITEMS[i]);
            }
        }
        // ItemAdapter sets each row's view id to itemStartId plus the item id, which is how
        // changeProgress finds a row later.
        ItemAdapter adapter = new ItemAdapter(getContext(), R.layout.v4_sdcard_progress_row, R.id.head, items);
        listView.setAdapter(adapter);
    }

    /**
     * Must run before the dialog is shown: onCreate reads checked, and startAction passes param
     * and selectedApps to the holder.
     */
    public void setArguments(T message, boolean[] checked,
            List<AppInfo> selectedApps) {
        this.param = message;
        this.checked = checked;
        this.selectedApps = selectedApps;
    }

    public void setFinishListenner(OnTaskFinishListenner finishListenner) {
        this.finishListenner = finishListenner;
    }

    protected int getTitleResId() {
        return R.string.regain_sdcard;
    }

    @Override
    protected void initBodyView(Context context) {
        setContentView(R.layout.v4_sdcard_progress_dialog);
        setTitle(getTitleResId());
        TextView handleTitle = (TextView) mBody
                .findViewById(R.id.handle_title);
        handleTitle.setText(R.string.during_restore);

        listView = (ListView) mBody.findViewById(R.id.lenovo_dialog_list_id);
        // The list is disabled so the progress rows do not react to touches.
        listView.setEnabled(false);

        View button = mBody.findViewById(R.id.button1);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // While SmsCheckUtil.isSYNCitDefaultSms is true for this context, the click is
                // ignored and the dialog stays open.
                if (SmsCheckUtil.isSYNCitDefaultSms(mContext)) {
                    return;
                }
                dismiss();
                // After onFinish the task is already done, so the button only closes the report
                // and sends no cancel.
                if (!finish) {
                    cancelTask();
                }
            }
        });
    }
    
    protected void cancelTask() {
        holder.cancelTask();
    }

    protected abstract void startAction();
    
    @Override
    protected void onStart() {
        super.onStart();
        // Starting the work here means the rows built in initBodyView and onCreate already exist
        // when progress arrives.
        startAction();
    }

    @Override
    public void onProgress(int status, final int[] progressFactor, Bundle data) {
        final int taskId = getTaskId(data);

        ThreadUtil.runOnUiThread(new Runnable() {
            public void run() {
                changeProgress(taskId, progressFactor[0]);
            }
        });
    }

    protected int getTaskId(Bundle data) {
        // A bundle without moduleKey yields 0 from getInt, which points at the contact row.
        final int taskId = data.getInt("moduleKey");
        return taskId;
    }

    private void updateProgress(View item, int progress) {
        // Keeping the percent in the Item lets ItemAdapter.getView restore it when a row is
        // rebound.
        Item tag = (Item) item.getTag();
        if (tag != null) {
            tag.percent = progress;
        }
        ProgressBar progressBar = (ProgressBar) item
                .findViewById(R.id.contanct_progress_bar);
        progressBar.setProgress(progress);

        TextView percent = (TextView) item.findViewById(R.id.contact_percent);
        percent.setText(Utility.formatPercentage(progress));
    }

    public void changeProgress(int taskId, int progress) {
        // Example: taskId 2 gives view id 1002, the call log row; a module that was not checked
        // has no row, so the lookup returns null and nothing changes.
        View item = (View) listView.findViewById(itemStartId + taskId);
        if (item != null) {
            // Values above 100 are shown as 100; for example, 130 becomes 100.
            updateProgress(item, Math.min(progress, 100));
        }
    }

    @Override
    public void onTransferProgress(int status, int[] progressFactor, Bundle data) {

    }

    // Row views are given this offset plus the module id as their view id
    protected static final int itemStartId = 1000;

    /**
     * A report or progress line: id matches the module key and TaskInfo.taskType, text is a string
     * resource, and percent holds the last progress shown.
     */
    public static class Item {

        int id;
        int text;
        int percent;

        public Item(int id, int text) {
            this.id = id;
            this.text = text;
        }
    }

    /**
     * Each entry's index equals its id, which onCreate relies on when it takes items by checked
     * position.
     */
    protected Item[] FIEXD_ITEMS = {
            new Item(0, R.string.contact_text),
            new Item(1, R.string.sms_text_with_colon),
            new Item(2, R.string.calllog_text_with_colon),
            new Item(3, R.string.app_text_with_colon) };

    private class ItemAdapter extends ArrayAdapter<Item> {

        public ItemAdapter(Context context, int resource,
                int textViewResourceId, List<Item> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView inflates or reuses the row; the id, text, tag and progress are then
            // set on every bind, because a reused view may still carry another item's values.
            View view = super.getView(position, convertView, parent);
            Item item = getItem(position);
            view.setId(itemStartId + item.id);
            TextView head = (TextView) view.findViewById(R.id.head);
            head.setText(item.text);
            view.setTag(item);
            updateProgress(view, item.percent);
            return view;
        }
    }

    public static interface OnTaskFinishListenner {
        public void onFinish();
    }

    protected final int getOperationType() {
        return operationType;
    }

    /**
     * Builds the finish report rows: the module label is taken from FIEXD_ITEMS by taskType, and
     * the message comes from TaskInfo.message.
     */
    private class TaskInfoAdapter extends ArrayAdapter<TaskInfo> {

        private int mResource;

        public TaskInfoAdapter(Context context, int resource,
                List<TaskInfo> objects) {
            super(context, resource, objects);
            mResource = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = getInflater().inflate(mResource, parent, false);
            }
            TaskInfo item = getItem(position);

            TextView text = (TextView) view.findViewById(R.id.head);
            Item[] items = FIEXD_ITEMS;
            // When no item matches taskType, the header keeps whatever text the inflated or reused
            // view already had.
            for (Item it : items) {
                if (it.id == item.taskType) {
                    text.setText(it.text);
                    break;
                }
            }

            text = (TextView) view.findViewById(R.id.message);
            text.setText(item.message);
            view.setTag(item);
            return view;
        }
    }

    protected int getCountOfAddTextResId() {
        return R.string.new_in_phone1;
    }
    /**
     * Example: countOfAdd 3 and countOfUpdate 0 give addText from getCountOfAddTextResId with 3,
     * with empty comma and update parts, all formatted into in_phone with the title; when both
     * counts are non-zero, a comma separates them.
     */
    protected String updateOperationMsg(TaskInfo taskInfo) {
        String message;
        if (taskInfo.countOfAdd == 0 && taskInfo.countOfUpdate == 0) {
            message = mContext.getString(R.string.no_change_in_phone, mContext.getString(taskInfo.titleResource));
        } else {
            String titleValue = mContext.getString(taskInfo.titleResource);
            String addText = "";
            String forkText = "";
            String updateText = "";
            if (taskInfo.countOfAdd != 0) {
                addText = mContext.getString(getCountOfAddTextResId(), taskInfo.countOfAdd);
            }
            if (taskInfo.countOfUpdate != 0) {
                updateText = mContext.getString(
                        R.string.changed_in_phone1, taskInfo.countOfUpdate);
            }
            if (!TextUtils.isEmpty(addText)
                    && !TextUtils.isEmpty(updateText)) {
                forkText = ",";
            }
            message = mContext.getString(R.string.in_phone,
                    titleValue, addText, forkText,
                    updateText);
        }
        return message;
    }

    @Override
    public void onFinish(final Bundle data) {
        if (finishListenner != null) {
            finishListenner.onFinish();
        }
        // Setting this flag after the listener call stops the dismiss listener from running it
        // again.
        finish = true;
        final TaskInfoAdapter adapter = new TaskInfoAdapter(mContext,
                R.layout.v4_sdcard_finish_row, displayTaskList(data));
        ThreadUtil.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                setCanceledOnTouchOutside(false);
                setFinishTitle();
                mBody.findViewById(R.id.handle_title).setVisibility(View.GONE);
                listView.setAdapter(adapter);
                // The result is set after the report is shown, so a successful run finishes the
                // activity only once the user closes the report.
                setActivityResult(data);
            }
        });

    }

    protected int getFinishTitleResId() {
        return R.string.restroe_report;
    }

    protected int getFinishConfirmTextResId() {
        return R.string.confirm;
    }

    protected void setFinishTitle() {
        setTitle(getFinishTitleResId());
        Button button = (Button) mBody.findViewById(R.id.button1);
        button.setText(getFinishConfirmTextResId());
    }

    /**
     * The result is RESULT_CANCELED when the bundle's task_iscanceled flag is true or the holder's
     * taskStatus is -1; otherwise it is RESULT_OK. A context that is not an Activity gets no
     * result.
     */
    protected void setActivityResult(Bundle data) {
        if (mContext instanceof Activity) {
            Activity activity = (Activity) mContext;
            if (data.getBoolean("task_iscanceled", false) || holder.getCurrentStatus().taskStatus == -1) {
                activity.setResult(Activity.RESULT_CANCELED, buildResultData(data));
            } else {
                activity.setResult(Activity.RESULT_OK, buildResultData(data));
                autoFinishActivity = true;
            }
        }
    }

    /**
     * When the holder's status is an SDCardTaskStatus, the intent gets one extra per bundle in
     * taskIdentifiersProgress; otherwise it is built from the single finish bundle.
     */
    protected Intent buildResultData(Bundle data) {
        Intent intent;
        TaskStatus status = holder.getCurrentStatus();
        if (status instanceof SDCardTaskStatus) {
            intent = ResultIntentBuilder.build(((SDCardTaskStatus) status).taskIdentifiersProgress.values());
        } else {
            intent = ResultIntentBuilder.build(data);
        }
        return intent;
    }

    protected abstract List<TaskInfo> displayTaskList(Bundle data);
}
