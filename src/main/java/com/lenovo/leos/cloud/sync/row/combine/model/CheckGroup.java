/*
 * Parcelable holder for a group id, an item count and a list of CheckItems. Only groupId and
 * itemCount are written and read back, in that order, so a group rebuilt from a parcel has an
 * empty item list.
 */
package com.lenovo.leos.cloud.sync.row.combine.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class CheckGroup implements Parcelable {
    private int groupId;
    private int itemCount;
    private List<CheckItem> items = new ArrayList<CheckItem>();
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(groupId);
        dest.writeInt(itemCount);
    }
    
    /**
     * Appends one item per call and leaves itemCount unchanged.
     */
    public void setItems(CheckItem item){
        items.add(item);
    }
    
    public static final Parcelable.Creator<CheckGroup> CREATEOR = new Parcelable.Creator<CheckGroup>() {

        @Override
        public CheckGroup createFromParcel(Parcel source) {
            CheckGroup item = new CheckGroup();
            item.groupId = source.readInt();
            item.itemCount = source.readInt();
            return item;
        }

        @Override
        public CheckGroup[] newArray(int size) {
            return new CheckGroup[size];
        }

    };

    /**
     * Android looks up the field named CREATOR, which here refers to the same creator object.
     */
    public static final Parcelable.Creator<CheckGroup> CREATOR = CREATEOR;
    
   
    
}
