package com.lenovo.leos.cloud.sync.row.contact.icc.activity;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.contact.icc.entity.IccContact;

import java.util.List;

/**
 * One row per SIM contact: the name, and below it the numbers and emails joined by ", ". Uses the
 * same row layout as the change preview.
 */
public class IccContactListAdapter extends BaseAdapter {
    private Context mContext;
    private List<IccContact> contacts;

    public IccContactListAdapter(Context context, List<IccContact> contacts) {
        this.mContext = context;
        this.contacts = contacts;
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.contact_preview_list_item_normal, null);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.contactName);
            holder.detail = (TextView) convertView.findViewById(R.id.contactPhone);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        IccContact contact = contacts.get(position);
        holder.name.setText(contact.getName());
        StringBuilder detail = new StringBuilder();
        for (String part : new String[] { contact.getNumber(), contact.getNumber2(), contact.getEmails() }) {
            if (!TextUtils.isEmpty(part)) {
                if (detail.length() > 0) {
                    detail.append(", ");
                }
                detail.append(part);
            }
        }
        holder.detail.setText(detail.toString());
        return convertView;
    }

    static class ViewHolder {
        TextView name;
        TextView detail;
    }
}
