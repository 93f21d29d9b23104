/*
 * Backs up the device's black and white lists to the server. start reads every row of both lists
 * through BlackListDaoImpl and adds them, with the device id, to a BlackListBackupRequest. It
 * posts the request only if it holds at least one record. The reply is read as gzip text and
 * parsed as JSON, and its result field sets the returned code.
 */
package com.lenovo.leos.cloud.sync.row.lesafe.blacklist.task;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.common.task.TaskAdapter;
import com.lenovo.leos.cloud.sync.row.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.lesafe.blacklist.dao.BlackListDao;
import com.lenovo.leos.cloud.sync.row.lesafe.blacklist.dao.impl.BlackListDaoImpl;
import com.lenovo.leos.cloud.sync.row.lesafe.blacklist.dao.vo.BlackListRecord;
import com.lenovo.leos.cloud.sync.row.lesafe.blacklist.protocol.BlackListBackupRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BlackListBackupTask extends TaskAdapter {

	private BlackListDao dao;
	
	public BlackListBackupTask(Context context) {
		super(context);
		dao = new BlackListDaoImpl(context);
	}

	@Override
	public int start() {
		// 0 = success, 2 = failure, 110 = nothing to back up
		int code = 2;
		// Any exception, whether from a query, the network or JSON parsing, is printed and leaves
		// code at 2.
		try {
			BlackListBackupRequest request = new BlackListBackupRequest();
			request.setDeviceId(Utility.getDeviceId(context));
			buildBlackListRequest(request);
			buildWhiteListRequest(request);
			if(request.getRecordSize() > 0) {
				String respContent = doBackup(request);
				JSONObject jResp = new JSONObject(respContent);
				// optInt returns 0 when result is absent, so a reply object without that field
				// counts as success.
				if(jResp.optInt("result") == 0) {
					code = 0;
				} else {
					code = 2;
				}
			} else {
				code = 110;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return code;
	}

	private String doBackup(BlackListBackupRequest request) throws Exception,
			IOException {
		// The reply is read with readTextFromGzipStream, which matches the gzip=true flag in this
		// URL.
		String requestUrl = "v4/safe/backup.action?gzip=true";
		HttpURIMaker uriMaker = Utility.getContactURIMaker(
				context, requestUrl);
		uriMaker.setSSL(true);
		InputStream inputStream = postRequest(
				uriMaker, request);
		String respContent = readTextFromGzipStream(inputStream);
		return respContent;
	}

	private void buildBlackListRequest(BlackListBackupRequest request)
			throws JSONException {
		// A null filter, null arguments and a null sort order select every row.
		List<BlackListRecord> blacks = dao.queryBlackList(null, null, null);
		for(BlackListRecord rec : blacks) {
			request.addBlackListRecord(rec);
		}
	}
	
	private void buildWhiteListRequest(BlackListBackupRequest request) throws JSONException {
		List<BlackListRecord> blacks = dao.queryWhiteList(null, null, null);
		for(BlackListRecord rec : blacks) {
			request.addWhiteListRecord(rec);
		}
	}
	
	@Override
	public String getStatusDiscription(int progressStatus) {
		return "";
	}

}
