/*
 * Restores black and white list entries from the server. start fetches the reply with a GET to the
 * revert endpoint and parses it into a BlackListRestoreResponse. When its result is 0, it inserts
 * each black entry and then each white entry through BlackListDaoImpl.
 */
package com.lenovo.leos.cloud.sync.row.lesafe.blacklist.task;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.common.task.TaskAdapter;
import com.lenovo.leos.cloud.sync.row.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.lesafe.blacklist.dao.BlackListDao;
import com.lenovo.leos.cloud.sync.row.lesafe.blacklist.dao.impl.BlackListDaoImpl;
import com.lenovo.leos.cloud.sync.row.lesafe.blacklist.dao.vo.BlackListRecord;
import com.lenovo.leos.cloud.sync.row.lesafe.blacklist.protocol.BlackListRestoreResponse;

import java.io.InputStream;
import java.util.List;

import org.json.JSONException;

public class BlackListRestoreTask extends TaskAdapter{

	private BlackListDao dao;
	
	public BlackListRestoreTask(Context context) {
		super(context);
		dao = new BlackListDaoImpl(context);
	}

	@Override
	public int start() {
		// 0 = success, 2 = failure
		int code = 2;
		try {
			String respContent = doRestore();
			BlackListRestoreResponse jResp = new BlackListRestoreResponse(
					respContent);
			// getResult defaults to 0 when result is missing, so a reply without that field is
			// saved too.
			if(jResp.getResult() == 0) {
				// code becomes 0 only after saveResult returns; if saveResult throws partway
				// through, the rows already inserted stay and 2 is returned.
				saveResult(jResp);
				code = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return code;
	}

	private void saveResult(BlackListRestoreResponse jResp)
			throws JSONException {
		List<BlackListRecord> blacks = jResp.getBlackList();
		for(BlackListRecord rec: blacks) {
			// The add status is ignored, so an entry the provider reports as EXISTED neither stops
			// nor fails the restore.
			dao.addToBlackList(rec);
		}
		List<BlackListRecord> whites = jResp.getWhiteList();
		for(BlackListRecord rec : whites) {
			dao.addToWhiteList(rec);
		}
	}

	private String doRestore() throws Exception {
		String requestUrl = "v4/safe/revert.action?gzip=true";
		HttpURIMaker uriMaker = Utility.getContactURIMaker(
				context, requestUrl);
		uriMaker.setSSL(true);
		InputStream inputStream = getRequest(
				uriMaker);
		String respContent = readTextFromGzipStream(inputStream);
		return respContent;
	}
	
	@Override
	public String getStatusDiscription(int progressStatus) {
		return "";
	}

}
