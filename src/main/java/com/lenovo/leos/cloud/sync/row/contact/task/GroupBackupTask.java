/*
 * Backs up the local contact groups to the server. start checks that the server is reachable,
 * compares local and server group checksums, and only uploads when that comparison left the task's
 * result at 0. The upload request lists groups to add, update and delete; building it also writes
 * the sids of duplicate groups into the local store. After a successful response, the server's
 * sids are written back to the local groups and deleted rows are cleared. Progress moves through
 * 1, 40, 60 and 80, and the finally block always reports status 10000 and progress 100.
 */
package com.lenovo.leos.cloud.sync.row.contact.task;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.row.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.row.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.Group;
import com.lenovo.leos.cloud.sync.row.contact.protocol.v2.ChecksumResponse;
import com.lenovo.leos.cloud.sync.row.contact.protocol.v2.GroupBackupRequest;
import com.lenovo.leos.cloud.sync.row.contact.protocol.v2.GroupBackupResponse;
import com.lenovo.leos.cloud.sync.row.contact.protocol.v2.Visitor;
import com.lenovo.lsf.lenovoid.LenovoIDApi;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: GroupBackupTask 
 * @Description: 联系人群组备份任务
 */
public class GroupBackupTask extends GroupTaskAdapter {
	public GroupBackupTask(Context ctx) {
		super(ctx);
	}

	@Override
	public int start() {
		try {
			setProgressStatus(1);
			// An unreachable server is turned into an IOException, so it maps to -3, or to 1 when
			// the task was cancelled.
			if (!Utility.isServerReachable(context, netCancelLister)) {
				throw new IOException();
			}
			ChecksumResponse checksumResponse = startGroupCompare();
			notifyProgress(40);
			// startGroupCompare sets result to -3 or -2 when the server reports an error, which
			// skips the upload.
			if (result == 0)
				startGroupBackup(checksumResponse);
		} catch (STAuthorizationException e) {
			e.printStackTrace();
			result = 4;
		} catch (UserCancelException e) {
			result = 1;
		} catch (UnknownHostException e) {
			// This clause comes before the IOException clause because UnknownHostException extends
			// IOException; a failed host lookup gets its own code, 6.
			result = 6;
		} catch (IOException e) {
			// An IOException raised while cancelling is reported as a cancel (1), not as a network
			// error.
			result = isCancelled() ? 1 : -3;
		} catch (Exception e) {
			result = isCancelled() ? 1 : 2;
			ReaperUtil.traceThrowableLog(e);
			if(!isCancelled()) e.printStackTrace();
		} finally {
			// This runs on success, on early failure and on every exception, so the listener
			// always sees completion.
			setProgressStatus(10000);
			notifyProgress(100);
		}
		return result;
	}

	/**
	 * 执行实际的备份（上传）工作 包括向服务器上传、清理流水表、将备份后状态更新到本地群组
	 */
	private void startGroupBackup(ChecksumResponse checksumResponse) {
		// Exceptions are handled here and never reach start. The code is 2, or 3 when the device
		// has no network at the time of the failure.
		int errorCode = 2;
		try {
			GroupBackupResponse backupResonse = doGroupBackup(checksumResponse);
			notifyProgress(80);
			// A null response means there was nothing to upload, and doGroupBackup has already set
			// result to 0.
			if (backupResonse != null) {
				if (backupResonse.getResult() != 0) {
					errorMsg = backupResonse.getError();
					// Server code 2 maps to -3 and any other nonzero code maps to -2, the same
					// mapping startGroupCompare uses.
					if (backupResonse.getResult() == 2) {
						result = -3;
					} else {
						result = -2;
					}
				} else {
					saveResult(backupResonse);
				}
			}
		} catch (Exception ioe) {
			if (!Utility.isNetworkConnected(context)) {
				errorCode = 3;
			}
			result = errorCode;
			ioe.printStackTrace();
		}
	}

	/**
	 * 比较客户端、服务器更新状况
	 * 
	 * @throws Exception
	 */
	private ChecksumResponse startGroupCompare() throws Exception {
		// Exceptions from the compare propagate to start. The response is returned even on an
		// error, because the caller decides by checking result.
		ChecksumResponse checksumResponse = doGroupCompare();
		if (checksumResponse.getResult() != 0) {
			errorMsg = checksumResponse.getError();
			if (checksumResponse.getResult() == 2) {
				result = -3;
			} else {
				result = -2;
			}
		}
		return checksumResponse;
	}

	private GroupBackupResponse doGroupBackup(ChecksumResponse checksumBody)
			throws Exception {
		String uri = "v4/categorybackup.action?gzip=true";
		HttpURIMaker uriMaker = Utility.getContactURIMaker(context, uri);
		uriMaker.setSSL(true);
		GroupBackupRequest requestBody = buildGroupBackupRequest(context,
				checksumBody);
		// An empty request makes no network call, so a backup with no changes ends with result 0.
		if (!requestBody.hasBackupData()) {
			result = 0;
			return null;
		}
		setProgressStatus(2009);
		notifyProgress(60);
		// The body is read as gzip text, matching the gzip=true query parameter.
		InputStream is = postRequest(uriMaker, requestBody);
		GroupBackupResponse backupResonse = new GroupBackupResponse(
				readTextFromGzipStream(is));
		return backupResonse;
	}

	/**
	 * 解析从服务器端返回的结果
	 * 
	 * @param backupResonse
	 */
	private void saveResult(GroupBackupResponse backupResonse) {
		// This list only ever holds the single clear-deleted operation, which is applied after all
		// the sids are recorded.
		ArrayList<ContentProviderOperation> operationDigestList = new ArrayList<ContentProviderOperation>();
		backupResonse.traverseGroup(new Visitor() {
			@Override
			public boolean onVisit(Bundle b) {
				// For each group, the server sends an op, the local cid and a sid. "delete" clears
				// the sid, while "update" and "add" both store the new sid. Returning false on
				// cancel stops the traversal.
				String op = b.getString("op");
				if ("delete".equals(op)) {
					opDeleteCount ++;
					groupDao.deleteGroupsSid(b.getInt("cid"));
				} else if ("update".equals(op)) {
					opUpdateCount++;
					groupDao.updateGroupsSid(b.getInt("cid"),
							String.valueOf(b.getLong("sid")));
				} else if ("add".equals(op)) {
					opAddCount++;
					groupDao.updateGroupsSid(b.getInt("cid"),
							String.valueOf(b.getLong("sid")));
				}
				return !isCancelled();
			}
		});
		operationDigestList.add(groupDao.newClearDeletedGroups());
		digestDBBatchOperation(operationDigestList);
	}

	/**
	 * 构建备份时所需的请求
	 * 
	 * @param context
	 * @param checksumBody
	 * @return
	 */
	private GroupBackupRequest buildGroupBackupRequest(Context context,
			ChecksumResponse checksumBody) {
		String deviceId = LenovoIDApi.getDeviceId(context);
		String pid = Utility.getPID(context);
		GroupBackupRequest requestBody = new GroupBackupRequest(deviceId, pid);
		// buildDupGroups writes sids into the local store before buildDiffGroups and
		// buildDelGroups read groups from it.
		buildAddGroups(requestBody, checksumBody);
		buildDupGroups(context, checksumBody);
		buildDiffGroups(requestBody, checksumBody);
		buildDelGroups(context, requestBody);
		return requestBody;
	}

	private void buildAddGroups(final GroupBackupRequest requestBody,
			final ChecksumResponse checksumBody) {
		// The "-1" seed keeps the id list non-empty and lets each id be appended with a leading
		// comma. For example, added cids 5 and 7 plus a server-deleted sid mapped to cid 9 give
		// "-1,5,7,9".
		final StringBuilder builder = new StringBuilder("-1");
		checksumBody.traverseGroup_c_add(new Visitor() {
			@Override
			public boolean onVisit(Bundle b) {
				int groupCid = b.getInt("cid");
				builder.append(',').append(groupCid);
				return !isCancelled();
			}
		});
		checksumBody.traverseGroup_s_delete(new Visitor() {
			@Override
			public boolean onVisit(Bundle b) {
				String groupSid = b.getString("sid");
				// A group deleted on the server but still present locally is sent again as an add.
				// Sids with no local cid are skipped.
				Integer cid = sid2cidMap.get(groupSid);
				if (cid != null) {
					builder.append(',').append(sid2cidMap.get(groupSid));
				}
				return !isCancelled();
			}
		});
		// After a cancel, no groups are queried and no adds are put into the request.
		if (!isCancelled()) {
			List<Group> groupList = groupDao.queryGroupsByClientIds(builder
					.toString());
			for (Group g : groupList) {
				requestBody.addGroup(g._id, g.title);
			}
		}
	}

	// 处理重复的群组，更新其sid
	private void buildDupGroups(final Context context,
			final ChecksumResponse checksumBody) {
		checksumBody.traverseGroup_dup(new Visitor() {
			@Override
			public boolean onVisit(Bundle b) {
				groupDao.updateGroupsSid(b.getInt("cid"),
						String.valueOf(b.getString("sid")));
				return !isCancelled();
			}
		});
	}

	private void buildDiffGroups(final GroupBackupRequest requestBody,
			final ChecksumResponse checksumBody) {
		// Same "-1" seeding as buildAddGroups, here for groups whose checksum differs and that map
		// to a local cid.
		final StringBuilder builder = new StringBuilder("-1");
		checksumBody.traverseGroup_diff(new Visitor() {
			@Override
			public boolean onVisit(Bundle b) {
				String groupSid = b.getString("sid");
				Integer cid = sid2cidMap.get(groupSid);
				if (cid != null) {
					builder.append(',').append(sid2cidMap.get(groupSid));
				}
				return !isCancelled();
			}
		});

		List<Group> groupList = groupDao.queryGroupsByClientIds(builder
				.toString());
		for (Group g : groupList) {
			if (g != null) {
				// A null sourceid is sent as a null sid. A non-numeric one throws
				// NumberFormatException, which startGroupBackup turns into result 2 or 3.
				requestBody.updateGroup(g._id,
						(g.sourceid == null) ? null : Long.valueOf(g.sourceid),
								g.title);
			} else {
				Log.d("butnet","buildDiffGroups group is null");
			}
		}

	}

	/**
	 * 将本地已删除但仍有sid的群组生成DelGroup的请求
	 * 
	 * @param context
	 * @param requestBody
	 */
	private void buildDelGroups(Context context,
			GroupBackupRequest requestBody) {
		// A deleted group with no stored sid is skipped, so no delete entry is sent for it.
		List<Group> deletedGroups = groupDao.queryDeletedGroups();
		for (Group g : deletedGroups) {
			String sid = groupDao.queryGroupSid(g._id);
			if (sid != null) {
				requestBody.delGroup(Long.valueOf(sid), g.title);
			}
		}
	}

	@Override
	public String getStatusDiscription(int progressStatus) {
		Resources res = context.getResources();
		String statusDis = "";
		// Only statuses 1 and 10000 have text. 2009 and every other code return an empty string.
		switch (progressStatus) {
		case 1:
			statusDis = res.getString(R.string.progress_group_backup_1);
			break;
		case 10000:
			statusDis = res.getString(R.string.progress_group_backup_2);
			break;
		default:
			break;
		}
		return statusDis;
	}
}
