/*
 * Backs a list of SMS messages whose rows come from a SmsListProxy and whose check state lives in
 * a SmsChooser. The proxy can hold fewer rows than exist: getCount is what is loaded and
 * getAllCount the total. UPDATE_DATA messages on the main-looper handler ask the proxy for more.
 * Data changes from any thread reach notifyDataSetChanged through that handler. Selection changes
 * from clicks and selectAll are reported to the DataUpdatedCallback as the selected count. A
 * search keyword is passed to the proxy and highlighted in message bodies.
 */
package com.lenovo.leos.cloud.sync.row.smsv2.view;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.lenovo.leos.cloud.sync.common.message.DateFormat;
import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.row.sms.dao.po.Sms;
import com.lenovo.leos.cloud.sync.row.smsv2.helper.SmsChooseResult;
import com.lenovo.leos.cloud.sync.row.smsv2.helper.SmsChooser;
import com.lenovo.leos.cloud.sync.row.smsv2.helper.SmsListProxy;
import com.lenovo.leos.cloud.sync.row.smsv2.service.SmsServiceV2;
import com.lenovo.leos.cloud.sync.row.smsv2.util.ContactNameCache;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SmsListAdapter extends BaseAdapter {
    private SmsListProxy smsListProxy;
    private SmsChooser smsChooser;
    private Activity mContext;
    private Handler mHandler;
    private static final int VIEW_TYPE_INBOX = 0;
    private static final int VIEW_TYPE_SENT = 1;
    private static final int VIEW_TYPE_EMPTY = 2;
    /**
     * Given both to the proxy and to each SmsChooser built in refreshData.
     */
    private long chooseType;

    private final int UPDATE_DATA = 1;
    private final int NOTIFY_DATA_SET_CHANGED = 2;
    /**
     * Stays null until doSearch; getView only highlights when it is set and non-empty.
     */
    private String keyword = null;
    private DataUpdatedCallback dataUpdatedCallback;

    /**
     * UPDATE_DATA redraws and then asks the proxy to load more, and reports the message as
     * handled. NOTIFY_DATA_SET_CHANGED only redraws.
     */
    private Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == UPDATE_DATA) {
                notifyDataSetChanged();
                smsListProxy.updateData();
                return true;
            } else if (msg.what == NOTIFY_DATA_SET_CHANGED) {
                notifyDataSetChanged();
            }
            return false;
        }
    };

    public SmsListAdapter(Activity context, long chooseType, DataUpdatedCallback dataUpdatedCallback, SmsServiceV2 smsServiceV2) {
        this.mContext = context;
        // Bound to the main looper, so notifyDataSetChanged always runs on the UI thread even when
        // the message is sent from a worker thread.
        this.mHandler = new Handler(context.getMainLooper(), handlerCallback);
        this.chooseType = chooseType;
        smsListProxy = new SmsListProxy(context, chooseType, dataUpdatedCallback, smsServiceV2);
        this.dataUpdatedCallback = dataUpdatedCallback;
        mDateFormat = new DateFormat(mContext);
        monthFormat = new SimpleDateFormat(mContext.getString(R.string.sms_month_format));
        // The selection starts empty, so the callback is told zero before any data loads.
        dataUpdatedCallback.onCountChanged(0);
    }

    /**
     * smsChooser is only created here, so getChooseResult, getSelectedCount, selectAll and
     * doSearch need refreshData to run first. The chooser is sized to the total count at this
     * moment.
     */
    public void refreshData() {
        safeNotifyDataSetChanged();
        smsChooser = new SmsChooser(smsListProxy.getAllCount(), chooseType);
        smsListProxy.refreshData();
    }

    public int getAllCount() {
        return smsListProxy.getAllCount();
    }

    /**
     * The counts are read on a background thread, and loading is only requested when rows remain;
     * with 20 loaded of 50 an UPDATE_DATA message is sent, with 50 of 50 nothing happens.
     */
    public void updateDataIfPossible() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int count = getCount();
                int allCount = getAllCount();
                if (count < allCount) {
                    mHandler.sendEmptyMessage(UPDATE_DATA);
                }
            }
        }).start();
    }

    /**
     * The adapter may only notify on the UI thread, so calls from other threads are posted to the
     * handler instead.
     */
    private void safeNotifyDataSetChanged() {
        if (ThreadUtil.isUiThread()) {
            notifyDataSetChanged();
        } else {
            mHandler.sendEmptyMessage(NOTIFY_DATA_SET_CHANGED);
        }
    }

    public void recoverCacheData() {
        safeNotifyDataSetChanged();
        smsListProxy.recoverData();
    }

    /**
     * Clears the chosen list and deselects everything before the search. The chooser is then
     * resized to the number of matches, so no old selection carries over. The list reloads last:
     * its matches never show before the chooser holds the keyword that "select all" restores by.
     */
    public void doSearch(String searchStr) {
        SmsChooseResult smsChooseResult = getChooseResult();
        List smsList = smsChooseResult.getSmsList();
        smsList.clear();
        smsChooser.selectAll(false);
        smsListProxy.setKeyword(searchStr);
        int count = smsListProxy.getAllCount();
        smsChooser.setAllSmsListSize(count);
        smsChooser.setKeyword(searchStr);
        keyword = searchStr;
        smsListProxy.refreshData();
    }

    public SmsChooseResult getChooseResult() {
        return this.smsChooser.getChooseResult();
    }

    public int getSelectedCount() {
        return smsChooser.getSelectedCount();
    }

    /**
     * Unlike doSearch, this reports the new selected count to the callback.
     */
    public void selectAll(boolean chooseAll) {
        smsChooser.selectAll(chooseAll);
        safeNotifyDataSetChanged();
        dataUpdatedCallback.onCountChanged(smsChooser.getSelectedCount());
    }

    @Override
    public int getCount() {
        // The loaded row count, which can be lower than getAllCount while data is still loading.
        return smsListProxy.getCurrentCount();
    }

    public boolean hasQueryData() {
        return smsListProxy.hasQueryData();
    }

    @Override
    public Object getItem(int position) {
        return smsListProxy.getSms(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Rows not yet loaded get the placeholder type. Only type 1 gets the inbox layout. Every other
     * type gets the sent layout.
     */
    @Override
    public int getItemViewType(int position) {
        Sms sms = smsListProxy.getSms(position);
        if (sms == null) {
            return VIEW_TYPE_EMPTY;
        }
        if (sms.type == 1) {
            return VIEW_TYPE_INBOX;
        } else {
            return VIEW_TYPE_SENT;
        }
    }

    /**
     * Must match the three layouts above, so that a recycled convertView always has the layout for
     * its type.
     */
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * Requires keyword to be non-null. Matching ignores case, and each search resumes after the
     * previous match, so matches never overlap. For body "Abab" and keyword "ab", the spans cover
     * 0 to 2 and 2 to 4.
     */
    private SpannableStringBuilder highlightKeyword(String body) {
        String bodyLowercase = body.toLowerCase();
        String keywordLowercase = keyword.toLowerCase();
        SpannableStringBuilder spannable = new SpannableStringBuilder(body);
        int curentPos = 0;
        int keywordPos;
        do {
            keywordPos = bodyLowercase.indexOf(keywordLowercase, curentPos);
            if(keywordPos == -1){
                break;
            }
            curentPos = keywordPos + keyword.length();
            spannable.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#ff7272")), keywordPos,
                    curentPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } while(keywordPos != -1);

        return spannable;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = mContext.getLayoutInflater();
            // A row not yet loaded gets the sent layout at this point and is replaced below.
            if (getItemViewType(position) == VIEW_TYPE_INBOX) {
                view = inflater.inflate(R.layout.sms_list_item_inbox, parent, false);
            } else {
                view = inflater.inflate(R.layout.sms_list_item_sent, parent, false);
            }
        }
        // A holder is built on every call and no tag is cached, so the views are looked up again
        // each time.
        final OneSmsViewHolder viewHolder = new OneSmsViewHolder(view);
        final Sms sms = smsListProxy.getSms(position);
        if(sms == null) {
            // The returned view is the placeholder layout, not the view the holder wraps, so
            // nothing below is set on it.
            view = mContext.getLayoutInflater().inflate(R.layout.sms_list_item_empty, parent, false);
        } else {
            if (sms.locked == 1) {
                viewHolder.getImageFavorite().setVisibility(View.VISIBLE);
            } else {
                viewHolder.getImageFavorite().setVisibility(View.GONE);
            }
            // The chooser is null before refreshData; the box then keeps whatever state the
            // recycled view had.
            if (smsChooser != null) {
                viewHolder.getCheckBox().setChecked(smsChooser.isSmsSelected(sms));
            }
            // The new state comes from the chooser rather than the box, and the box is then set to
            // match it.
            viewHolder.getCheckBox().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (smsChooser != null) {
                        boolean isSelected = smsChooser.isSmsSelected(sms);
                        smsChooser.select(sms, !isSelected);
                        ((CheckBox) v).setChecked(!isSelected);
                        dataUpdatedCallback.onCountChanged(getSelectedCount());
                    }
                }
            });

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (smsChooser != null) {
                        boolean isSelected = smsChooser.isSmsSelected(sms);
                        smsChooser.select(sms, !isSelected);
                        CheckBox cb = (CheckBox) v.findViewById(R.id.smsCheckBox);
                        cb.setChecked(!isSelected);
                        dataUpdatedCallback.onCountChanged(getSelectedCount());
                    }
                }
            });

            // Hidden first because a recycled view may still show the header from another
            // position.
            viewHolder.getMonthText().setVisibility(View.GONE);
            String nameText = ContactNameCache.getInstance(mContext).getPhoneAndName(sms.address);
            String nameTextSub = nameText;
            // Names longer than 11 characters are cut to 11 and followed by "..."; a 15-character
            // name becomes 14 characters.
            if(nameText.length() > 11){
                StringBuilder builder = new StringBuilder();
                builder.append(nameText.substring(0, 11));
                builder.append("...");
                nameTextSub = builder.toString();
            }
            viewHolder.getNameText().setText(nameTextSub);
            String body = sms.body;
            // Highlighting only happens when the body contains the keyword ignoring case;
            // otherwise the plain body is shown.
            if (keyword != null && !keyword.equals("") && body.toLowerCase().contains(keyword.toLowerCase())) {
                viewHolder.getContentText().setText(highlightKeyword(sms.body));
            } else {
                viewHolder.getContentText().setText(body);
            }
            Date date = new Date(sms.date);
            viewHolder.getTimeText().setText(mDateFormat.dateTimeFormat(date));
            // The month header shows on the first row, and on any row whose month differs from the
            // month of the loaded row before it. If the previous row is not loaded, no header is
            // shown.
            if(position == 0) {
                viewHolder.getMonthText().setVisibility(View.VISIBLE);
                viewHolder.getMonthText().setText(monthFormat.format(date));
            } else {
                Sms lastSms = smsListProxy.getSms(position - 1);
                if(lastSms != null){
                    Date lastDate = new Date(lastSms.date);
                    if(lastDate.getMonth() != date.getMonth()) {
                        viewHolder.getMonthText().setVisibility(View.VISIBLE);
                        viewHolder.getMonthText().setText(monthFormat.format(date));
                    }
                }
            }
        }
        return view;
    }

    /**
     * Both formatters are created in the constructor from the activity's context; monthFormat uses
     * the pattern from the sms_month_format string.
     */
    private DateFormat mDateFormat;
    private java.text.DateFormat monthFormat;
}
