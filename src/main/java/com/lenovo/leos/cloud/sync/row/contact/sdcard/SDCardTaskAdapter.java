/*
 * Base for the SD-card import and export tasks. It stubs out the sync hooks of ContactTaskAdapter
 * with empty bodies or null and 0 results. It adds the state both tasks share (groupMap and start
 * and end times), the checksum preparation each runs before reading data, progress scaling, event
 * tracking and export file constants.
 */
package com.lenovo.leos.cloud.sync.row.contact.sdcard;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.row.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.Group;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.field.Field;
import com.lenovo.leos.cloud.sync.row.contact.protocol.v2.ChecksumResponse;
import com.lenovo.leos.cloud.sync.row.contact.protocol.v2.CommonSyncResponse;
import com.lenovo.leos.cloud.sync.row.contact.task.ContactTaskAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SDCardTaskAdapter extends ContactTaskAdapter {

	/**
	 * Group id to Group, filled by the export's group pass and read while building contact
	 * entries.
	 */
	protected Map<Integer, Group> groupMap = new HashMap<Integer, Group>();

	protected long startTime = 0;
	
	protected long endTime = 0;
	
	public SDCardTaskAdapter(Context context) {
		super(context);
	}
	
	@Override
	protected void startNoChecksumVirtualTask() {
		// 空实现
		return;
	}

	@Override
	protected void initExtraTask(Context context) {
		// 空实现
		return;
	}

	@Override
	protected CommonSyncResponse onStartContactTask(ChecksumResponse checksumResponse)
			throws Exception {
		// 空实现
		return null;
	}

	@Override
	protected void onPostContactTask(CommonSyncResponse backupResponse) throws Exception {
		// 空实现
		return;
	}

	@Override
	protected void onStartGroupTask() {
		// 空实现
		return;
	}

	@Override
	protected void onStartPhotoTask() {
		// 空实现
		return;
	}

	@Override
	protected void onSuccess() {
		// 空实现
		return;
	}

	@Override
	protected String getActionDescription() {
		return null;
	}

	@Override
	protected String getTaskTypeString() {
		return null;
	}

	@Override
	protected int getCompareNetActionValue() {
		return 0;
	}
	
	@Override
	protected int getCompareDiffDBActionValue() {
		return 0;
	}
	
	@Override
	protected int queryBackupType() {
		return 0;
	}
	
	/**
	 * costTime is computed from startTime and endTime, which the subclasses' start methods set.
	 */
	@Override
	protected void addOtherFinishParam(Bundle data) {
		super.addOtherFinishParam(data);
		data.putLong("costTime", endTime - startTime);
	}

	@Override
	protected List<Long> seperateGroupIds(List<Field> fields) {
		List<Long> deleteGroupIds = new ArrayList<Long>();
		return deleteGroupIds;
	}
	
	/**
	 * Prepares the checksum request, then runs deleteRepeatContactsV3. A UserCancelException
	 * propagates to the subclass's start.
	 */
	protected void buildContactChecksum(Context context) throws UserCancelException{
		prepareChecksumRequest();
		deleteRepeatContactsV3();
	}
	
	@Override
	protected void notifySubProgress(float progress) {
		// Sub-progress is scaled into 0–20; for example, 0.5 gives 10.
		super.notifyProgress((int) (progress * 20));
	}

	
	protected void notifyMainProgress(final int progress) {
		// Main progress 0–100 is scaled into 20–100 with truncation; for example, 99 gives 79 + 20
		// = 99, and 0 gives 20.
		int totalProgress = (int)(progress * 0.8) + 20;
		super.notifyProgress(totalProgress);
	}
	
	/**
	 * Sets the user name and the sum of the add, delete and update counts, then tracks a
	 * "PCMContact" event with the action, the result code and the time cost cast to int.
	 */
	protected void reaperRecord(String category, String action, String currentUser, int result, long timeCost) {
		ReaperUtil.setParam(1, "userName", currentUser);
		ReaperUtil.setParam(2, "contactNum", String.valueOf(opAddCount + opDeleteCount + opUpdateCount));
		ReaperUtil.trackEvent("PCMContact", action, String.valueOf(result), (int) timeCost);
	}

	@Override
	public String getStatusDiscription(int status) {
		return null;
	}
	
	
	protected static final String DFT_EXPORT_PATH = "/"
		+ "data"
		+ "/" + "com.lenovo.leos.cloud.sync.row"
		+ "/" + "backup"
		;
	
	protected static final String DFT_EXPORT_FORMAT = ".zip";

	/**
	 * Photo flush threshold used by the export visitor.
	 */
	protected static final int PHOTO_PAGE_NUMBER = 50;
	
	/**
	 * Prefix of export package file names, combined with DFT_EXPORT_FORMAT by the writer.
	 */
	protected static final String MODE_NAME = "contact-";
	
}
