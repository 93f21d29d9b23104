/*
 * Keeps one list row's checkbox and two text views for reuse.
 */
package com.lenovo.leos.cloud.sync.row.combine.model;

import android.widget.CheckBox;
import android.widget.TextView;

/**
 * 联系人列表中每一项的视图缓存
 */
class Holder {
    CheckBox checkBox;
    
    TextView name;
    
    TextView phoneNumber;
}
