/*
 * Builds result text for the "ro" language code by overriding only build; everything else,
 * including buildMessage, comes from the base class.
 */
package com.lenovo.leos.cloud.sync.common.message;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.util.Devices;

import java.util.Locale;

public class RoMessageBuilder extends Messagebuilder{

	protected RoMessageBuilder(Context context) {
		super(context);
	}

	@Override
	public String build(String head, int mode1ID, int mOpType, int... counts) {
		Log.d(TAG,"mode1ID:"+mode1ID);
		Log.d(TAG,"mOpType:"+mOpType);
		String message;
		int count = 0;
		for (int i : counts) {
			count+=i;
		}
		if(count == 0){
			message = getString(R.string.result_nochange);
		}else{
			int add = counts[0];
			int edit = counts[1];
			int del = counts[2];
			StringBuffer buff = new StringBuffer();
			if (add > 0) {
				switch (mode1ID) {
				case 0:
					// For mode1ID 0 and mOpType 2 the add clause is a fixed literal. When the head
					// equals the tip_group_phone_3 string, the group wording is used and head is
					// cleared so it is not appended again below. Other combinations use the
					// resource insert text.
					if (mOpType == 2) {
						// the group header is folded into the message itself
						if (getString(R.string.tip_group_phone_3).equals(head)) {
							buff.append(Devices.getLocaleNum(add) + " (de) grupuri adăugate din acest dispozitiv");
							head = null;
						} else {
							buff.append(Devices.getLocaleNum(add) + " (de) contacte adăugate din acest dispozitiv");
						}

					} else {
						buff.append(getString(R.string.tip_insert_first_msg_3,Devices.getLocaleNum(add)));
					}
					break;

				default:
					buff.append(getString(R.string.tip_insert_first_msg_3,Devices.getLocaleNum(add)));
					break;
				}
				
			}
			if (edit > 0) {
				if (buff.length() == 0) {
					buff.append(getString(R.string.tip_update_first_msg_3, Devices.getLocaleNum(edit)));
				} else {
					buff.append(", ");
					buff.append(getString(R.string.tip_update_first_msg_3, Devices.getLocaleNum(edit)).toLowerCase(Locale.ENGLISH));
				}
			}
			if (del > 0) {
				if (buff.length() == 0) {
					buff.append(getString(R.string.tip_delete_first_msg_3, Devices.getLocaleNum(del)));
				} else {
					buff.append(", ");
					buff.append(getString(R.string.tip_delete_first_msg_3, Devices.getLocaleNum(del)).toLowerCase(Locale.ENGLISH));
				}
			}
			if (!TextUtils.isEmpty(head)) {
				buff.append(" ");
				buff.append(head);
			}
			message = format(buff);
		}
		return message;
	}
	
}
