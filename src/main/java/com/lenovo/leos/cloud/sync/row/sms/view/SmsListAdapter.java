/*
 * Backs a selectable list of SMS conversations, keeping a parallel list of check flags and a
 * running total of messages in the checked conversations, which is reported to the listener after
 * each change. The flag list must stay the same length and order as the conversation list, so
 * adding or removing a conversation rebuilds the flags by selecting everything. Row and checkbox
 * clicks recompute the total from scratch over all flags, while selectAll and selectNone reset
 * every flag at once.
 */
package com.lenovo.leos.cloud.sync.row.sms.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.sms.dao.po.SmsConversation;

import java.util.ArrayList;
import java.util.List;

public class SmsListAdapter extends BaseAdapter {
    /**
     * Conversations shown as rows; index i here matches index i in mChecked.
     */
    private List<SmsConversation> list;
    private Context context;
    private OnSmsCountChangedListener listener;
    /**
     * One flag per row, true when that conversation is selected; all of getView's listeners read
     * and write it by row index.
     */
    public List<Boolean> mChecked;
    /**
     * Sum of getCount() over checked conversations, e.g. counts 3, 5 and 2 all checked give 10.
     */
    private int smsCount;

    /**
     * Any earlier selection is lost: after removal every remaining conversation is checked again
     * and the total is recomputed.
     */
    public void removeFromList(SmsConversation s) {
        this.list.remove(s);
        selectAll();
        notifyDataSetChanged();
    }

    public void addFromList(SmsConversation s) {
        this.list.add(s);
        selectAll();
        notifyDataSetChanged();
    }

    /**
     * Every conversation starts checked, so the first total is the sum of all counts; with an
     * empty list the listener is not called here.
     */
    public SmsListAdapter(Context context, List<SmsConversation> list, OnSmsCountChangedListener listener) {
        this.context = context;
        this.list = list;
        this.listener = listener;
        mChecked = new ArrayList<Boolean>();
        smsCount = 0;
        if (list.size() > 0) {
            for (SmsConversation info : list) {
                mChecked.add(true);
                smsCount += info.getCount();
            }
            listener.onCountChanged(smsCount);
        }
    }

    public int getCount() {
        return list.size();
    }

    public Object getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Rows are recycled through the ViewHolder tag, so the checkbox state is set from mChecked on
     * every call, not only on inflation.
     */
    public View getView(final int index, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (null == convertView) {
            convertView = LayoutInflater.from(context).inflate(R.layout.sms_list_item, null);
            holder = new ViewHolder();

            holder.selected = (CheckBox) convertView.findViewById(R.id.smsCheckBox);
            holder.content = (TextView) convertView.findViewById(R.id.contentText);
            holder.name = (TextView) convertView.findViewById(R.id.nameText);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        convertView.setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(View v) {

                // Returning true consumes the long press so it does not also count as a click.
                return true;

            }
        });
        // Tapping the row flips its checkbox and rebuilds the total, e.g. unchecking the middle of
        // 3, 5 and 2 gives 5.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) (v.findViewById(R.id.smsCheckBox));
                cb.setChecked(!cb.isChecked());
                smsCount = 0;
                mChecked.set(index, cb.isChecked());
                for (int i = 0; i < list.size(); i++) {
                    if (mChecked.get(i)) {
                        smsCount += list.get(i).getCount();
                    }
                }
                listener.onCountChanged(smsCount);
            }
        });
        holder.selected.setChecked(mChecked.get(index));
        // A tap on the checkbox itself has already flipped its state when this runs, so the stored
        // flag takes that new value before the total is summed again.
        holder.selected.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v instanceof CheckBox) {
                    CheckBox cb = (CheckBox) v;
                    cb.setChecked(cb.isChecked());
                    smsCount = 0;
                    mChecked.set(index, cb.isChecked());
                    for (int i = 0; i < list.size(); i++) {
                        if (mChecked.get(i)) {
                            smsCount += list.get(i).getCount();
                        }
                    }
                    listener.onCountChanged(smsCount);
                    // Redraws the list so recycled rows pick up the updated flags.
                    SmsListAdapter.this.notifyDataSetChanged();
                }
            }
        });
        String name = list.get(index).getName();
        // Conversations without a name are shown by address instead, followed by the message count
        // in parentheses, such as "name(3)".
        if (TextUtils.isEmpty(name)) {
            name = list.get(index).getAddress();
        }
        holder.name.setText(name + "(" + list.get(index).getCount() + ")");
        holder.content.setText(list.get(index).getContent() == null ? "" : list.get(index).getContent());
        return convertView;
    }


    /**
     * Re-sends the stored total without recounting, for example after the listener's view has been
     * rebuilt.
     */
    public void refreshCount() {

        listener.onCountChanged(smsCount);
    }

    public void selectAll() {
        mChecked.clear();
        smsCount = 0;
        for (SmsConversation info : list) {
            mChecked.add(true);
            smsCount += info.getCount();
        }
        listener.onCountChanged(smsCount);
        notifyDataSetChanged();
    }

    /**
     * Leaves one false flag per conversation so indexes still line up with the list.
     */
    public void selectNone() {
        mChecked.clear();
        for (SmsConversation info : list) {
            mChecked.add(false);
        }
        smsCount = 0;
        listener.onCountChanged(smsCount);
        notifyDataSetChanged();
    }

    /**
     * 回调短信总数
     */
    public interface OnSmsCountChangedListener {

        public void onCountChanged(int count);
    }

    static class ViewHolder {
        CheckBox selected;
        TextView content;
        TextView name;
    }

}
