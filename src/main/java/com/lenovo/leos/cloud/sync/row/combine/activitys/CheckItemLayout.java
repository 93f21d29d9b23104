/*
 * A row view for one selectable item. It inflates its layout into itself and binds a CheckItem's
 * name, number, checked flag and image through initItemMessage. The check box reports changes to
 * the listener given at construction, and setIsChecked writes a choice back into the bound item as
 * 1 or 0. Setters replace text and picture, and showFinished swaps the check box for the finished
 * icon.
 */
package com.lenovo.leos.cloud.sync.row.combine.activitys;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.combine.model.CheckItem;
import com.lenovo.leos.cloud.sync.row.common.util.ScalingUtilities;

public class CheckItemLayout extends LinearLayout{

	private ImageView accountPic;
	private TextView accountName;
	private CheckBox checkBox;
	/**
	 * Null until initItemMessage runs, so setIsChecked throws if it is called earlier.
	 */
	private CheckItem checkItem;
	private TextView accountPhoneNumber;
	private ImageView combinedIcon;

	public CheckItemLayout(Context context, CompoundButton.OnCheckedChangeListener listener) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.new_check_item_layout, this);
		accountPic = (ImageView) findViewById(R.id.user_icon);
		accountName = (TextView) findViewById(R.id.user_name);
		accountPhoneNumber = (TextView) findViewById(R.id.user_phoneNumber);
		checkBox = (CheckBox) findViewById(R.id.contact_check);
		// Checked before the listener is attached, so this first state never fires it.
		checkBox.setChecked(true);
		checkBox.setOnCheckedChangeListener(listener);
		combinedIcon = (ImageView) findViewById(R.id.combined_icon);
	}

	public void setIsChecked(boolean isChecked) {
		checkItem.setIsCheacked(isChecked ? 1 : 0);
	}
	

	public void hideCheckbox() {
		// INVISIBLE keeps the box's space in the row, unlike the GONE in showFinished.
		checkBox.setVisibility(View.INVISIBLE);
	}

	public CheckItem getCheckItem() {
		return checkItem;
	}

	public void initItemMessage(CheckItem checkItem) {
		this.accountPic.setImageBitmap(null); // 清除原来的图片
		// The item is stored before the check box changes, so a listener fired by setChecked
		// already sees the new item through getCheckItem; the picture is cleared first so a reused
		// row never keeps an old one.
		this.checkItem = checkItem;
		this.accountName.setText(checkItem.getUserName());
		this.accountPhoneNumber.setText(checkItem.getPhoneNumber());
		// The check box follows the item's flag, checked only when it is 1.
		this.checkBox.setChecked(checkItem.getIsCheacked() == 1);
		// 在此做ImageView的处理
		if (checkItem.getImage() != null) {
			try {
				byte[] bitMapByte = checkItem.getImage();
				int length = bitMapByte.length;
				Log.d("butnet",checkItem.getUserName()+"的图片大小:"+length);
				// The picture is scaled to a 60 by 60 square with FIT logic; any exception is
				// caught and the picture stays cleared.
				Bitmap bitMap = ScalingUtilities.createSquareScaledThumbnail(
						bitMapByte, ScalingUtilities.ScalingLogic.FIT,60,60);
				this.accountPic.setImageBitmap(bitMap);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void showFinished() {
		this.combinedIcon.setVisibility(View.VISIBLE);
		this.checkBox.setVisibility(View.GONE);
	}

	/*
	 * 将图片字节解码后设置为头像
	 */
	public void setImage(byte[] imageStream) {
		// There is no scaling or catch here: bytes that cannot be decoded give a null bitmap,
		// which clears the picture.
		Bitmap bm = BitmapFactory.decodeByteArray(imageStream, 0, imageStream.length);
		this.accountPic.setImageBitmap(bm);
	}

	public void setAccountName(String name) {
		this.accountName.setText(name);
	}

	public void setAccountPhoneNumber(String phoneNumber) {
		this.accountPhoneNumber.setText(phoneNumber);
	}

	public void setAccountPic(Drawable d) {
		// This sets the background, so it shows behind any bitmap set by the other overload.
		this.accountPic.setBackgroundDrawable(d);
	}

	public void setAccountPic(Bitmap bitmap) {
		this.accountPic.setImageBitmap(bitmap);
	}

}
