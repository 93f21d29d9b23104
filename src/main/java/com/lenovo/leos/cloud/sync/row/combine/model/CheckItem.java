package com.lenovo.leos.cloud.sync.row.combine.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One contact of a duplicate group on the merge screens: raw contact id, name, phones joined by
 * "\n", photo bytes, whether it is checked (1) or not (0) and whether its group is merged.
 */
public class CheckItem implements Parcelable {
    /**
     * Set for a contact that may not be selected.
     */
    public boolean isExist;
    private Integer checkItemId;
    private String userName;
    private String phoneNumber;
    private byte[] image;
    private int isCheacked;
    private boolean finish;

    public Integer getCheckItemId() {
        return checkItemId;
    }

    public void setCheckItemId(Integer checkItemId) {
        this.checkItemId = checkItemId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public byte[] getImage() {
        return image;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }

    public int getIsCheacked() {
        return isCheacked;
    }

    public void setIsCheacked(int isCheacked) {
        this.isCheacked = isCheacked;
    }

    public boolean isFinish() {
        return finish;
    }

    public void setFinish(boolean finish) {
        this.finish = finish;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // CREATOR reads these back in this same order.
        dest.writeValue(checkItemId);
        dest.writeString(userName);
        dest.writeString(phoneNumber);
        dest.writeByteArray(image);
        dest.writeInt(isCheacked);
        dest.writeInt(finish ? 1 : 0);
        dest.writeInt(isExist ? 1 : 0);
    }

    public static final Parcelable.Creator<CheckItem> CREATOR = new Parcelable.Creator<CheckItem>() {

        @Override
        public CheckItem createFromParcel(Parcel source) {
            CheckItem item = new CheckItem();
            item.checkItemId = (Integer) source.readValue(Integer.class.getClassLoader());
            item.userName = source.readString();
            item.phoneNumber = source.readString();
            item.image = source.createByteArray();
            item.isCheacked = source.readInt();
            item.finish = source.readInt() == 1;
            item.isExist = source.readInt() == 1;
            return item;
        }

        @Override
        public CheckItem[] newArray(int size) {
            return new CheckItem[size];
        }
    };
}
