/*
 * Extends the SD card app list adapter with item counts for its contact, SMS and call log groups.
 * The constructor starts a background thread that queries the three local counts, then posts
 * notifyDataSetChanged to the UI thread so initGroupView redraws the group labels with them.
 */
package com.lenovo.leos.cloud.sync.row.common.view;

import android.content.Context;
import android.view.View;

import com.lenovo.leos.cloud.sync.row.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.row.calllog.util.CalllogUtil;
import com.lenovo.leos.cloud.sync.row.common.Config;
import com.lenovo.leos.cloud.sync.row.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.row.contact.util.ContactUtil;
import com.lenovo.leos.cloud.sync.row.sms.util.SmsUtil;

import java.util.List;
import java.util.Map;

public class SDcardAppBackupExpandableAdatper extends SDcardAppExpandableAdatper {

	public SDcardAppBackupExpandableAdatper(Context context, List<LocalAppInfo> appList,Map<String ,String> statisticsData) {
		super(context, appList);
		updateNumber();
	}

	/**
	 * The queries run off the UI thread; until the posted notify runs, group labels show whatever
	 * the inherited count fields held before.
	 */
	private void updateNumber() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				calllogCount = getString2Count(CalllogUtil.doQueryLocalCalllogNumber(mContext));
				SMSCount = getString2Count(SmsUtil.doQueryLocalSmsNumber(mContext));
				contactCount = getString2Count(ContactUtil.doQueryLocalContactNumber(mContext));
				ThreadUtil.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						notifyDataSetChanged();
					}
				});
			}
		});
		thread.start();
	}

	@Override
	public NoChildGroupHolder initGroupView(int groupPosition,
			View groupView) {
		NoChildGroupHolder groupHolder = super.initGroupView(groupPosition,groupView);
		// Group positions are 0 contacts, 1 SMS, 2 call log; the call log label is written only
		// when Config reports call log enabled, while groups 0 and 1 are always labelled.
		if ((Config.isCalllogEnabled() || groupPosition != 2)) {
			switch (groupPosition) {
			case 0:
				groupHolder.groupText.setText(formatNumber(contactCount));
				break;
			case 1:
				groupHolder.groupText.setText(formatNumber(SMSCount));
				break;

			case 2:
				groupHolder.groupText.setText(formatNumber(calllogCount));
				break;
			default:
				break;
			}
		}
		return groupHolder;
	}
}
