/*
 * Restores contact groups from the server into the local store. start checks reachability and
 * compares checksums. It then asks the revert endpoint for every sid in the diff, s_delete and
 * s_add lists, and applies the returned add, update and delete entries as batched content provider
 * operations. groupAddInfoList links each queued insert's batch position to its server sid, so
 * that commit can read the new row's cid from the batch results and store that sid on it. Any
 * compare or restore error code returns early with -3 or -2. The finally block still sets status
 * 10000 and progress 100.
 */
package com.lenovo.leos.cloud.sync.row.contact.task;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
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
import com.lenovo.leos.cloud.sync.row.contact.protocol.v2.GroupRestoreRequest;
import com.lenovo.leos.cloud.sync.row.contact.protocol.v2.GroupRestoreResponse;
import com.lenovo.leos.cloud.sync.row.contact.protocol.v2.Visitor;
import com.lenovo.lsf.lenovoid.LenovoIDApi;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: GroupRestoreTask       
 * @Description: 联系人群组恢复任务
 */
public class GroupRestoreTask extends GroupTaskAdapter {
	public static final String TAG = "GroupRestoreTask";

	public GroupRestoreTask(Context context) {
		super(context);
	}
	/**
	 * 执行恢复工作
	 */
	@Override
	public int start() {
		try {
			setProgressStatus(1);
			if(!Utility.isServerReachable(context, netCancelLister)){
				throw new IOException();
			}
			// Unlike the backup task, the error check is done inline here and returns as soon as
			// the server reports a failure.
			ChecksumResponse checksumResponse = doGroupCompare();
			notifyProgress(30);
			Log.d(TAG, "checksumResponse result:"+checksumResponse.getResult());
			if (checksumResponse.getResult() != 0) {
				errorMsg = checksumResponse.getError();
				if (checksumResponse.getResult() == 2) {
					result = -3;
				} else {
					result = -2;
				}
				// A return inside try still runs the finally block, so progress reaches 100.
				return result;
			}
			GroupRestoreResponse restoreResonse = doGroupRestore(
					context, checksumResponse);
			notifyProgress(60);
			// A null response means no sids were requested. result is returned as it stands
			// because doGroupRestore did not change it.
			if(restoreResonse == null) {
				Log.d(TAG, "restoreResonse null");
				return result;
			}
			Log.d(TAG, "restoreResonse getResult:"+restoreResonse.getResult());
			if (restoreResonse.getResult() != 0) {
				errorMsg = restoreResonse.getError();
				if (restoreResonse.getResult() == 2) {
					result = -3;
				} else {
					result = -2;
				}
				return result;
			}
			saveResult(restoreResonse);
		} catch (STAuthorizationException e) {
			e.printStackTrace();
			Log.d(TAG, "STAuthorizationException:"+e.getMessage());
			result = 4;
		} catch (UserCancelException e) {
			e.printStackTrace();
			Log.d(TAG, "UserCancelException:"+e.getMessage());
			result = 1;
		} catch (UnknownHostException e) {
			e.printStackTrace();
			Log.d(TAG, "UnknownHostException:"+e.getMessage());
			result = 6;
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(TAG, "IOException:"+e.getMessage());
			// An IOException raised while cancelling reports 1, the same code as
			// UserCancelException.
			result = isCancelled() ? 1 : -3;
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "Exception:"+e.getMessage());
			result = isCancelled() ? 1 : 2;
			ReaperUtil.traceThrowableLog(e);
			if(!isCancelled()) e.printStackTrace();
		} finally {
			setProgressStatus(10000);
			notifyProgress(100);
		}
		return result;
	}

	private GroupRestoreResponse doGroupRestore(Context context,
			ChecksumResponse checksumBody) throws Exception {
		String uri = "v4/revert.action?gzip=true";
		HttpURIMaker uriMaker = Utility.getContactURIMaker(context, uri);
		uriMaker.setSSL(true);
		GroupRestoreRequest requestBody = buildGroupRestoreRequest(context,
				checksumBody);
		// With no sids to restore, no request is posted.
		if (requestBody.getRestoreGroupSize() == 0) {
			return null;
		}
		setProgressStatus(2009);
		notifyProgress(50);
		InputStream is = postRequest(uriMaker, requestBody);
		GroupRestoreResponse restoreResonse = new GroupRestoreResponse(
				readTextFromGzipStream(is));
		return restoreResonse;
	}
	
	/**
	 * 将生成的ContentProviderOperation批量提交，并处理新增后，需要将sid2cidMap中的cid、sid对应关系进行更新
	 * @param restoreResonse
	 */
	private void saveResult(GroupRestoreResponse restoreResonse) throws Exception {
		// newOperationList保存本次循环时产生需要批量提交的操作，其长度必须控制在合理的范围内
		final ArrayList<ContentProviderOperation> newOperationList = new ArrayList<ContentProviderOperation>();
		// The choice between insert and update depends on the local map, not on the op name. For
		// example, an "update" for sid 42 with no entry in sid2cidMap becomes an insert.
		restoreResonse.traverseGroup(new Visitor() {
			@Override
			public boolean onVisit(Bundle b) {
				try {
					String op = b.getString("op");
					if ("add".equalsIgnoreCase(op) || "update".equalsIgnoreCase(op)) {						
						Integer cid = sid2cidMap.get(b.getString("sid"));
						if (cid == null) {
							opAddCount++;
							buildAddGroupOperation(newOperationList, b, currentUser);
						} else {
							opUpdateCount++;
							buildUpdateGroupOperation(newOperationList, b);
						}
					} else if ("delete".equalsIgnoreCase(op)) {
						opDeleteCount++;
						buildDeleteGroupOperation(newOperationList, b);
					}
					// Once more than 50 operations are pending, they are committed, which keeps
					// each batch bounded.
					if (newOperationList.size() > 50) {
						commit(newOperationList);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.d(TAG, "saveResult Exception :"+e.getMessage());
					ReaperUtil.traceThrowableLog(e);
				} catch (Error e){
					e.printStackTrace();
					Log.d(TAG, "saveResult Error :"+e.getMessage());
					ReaperUtil.traceThrowableLog(e);
				}
				return !isCancelled();
			}
		});
		// A cancel raises UserCancelException, which start maps to 1. Batches already committed by
		// the flush at 50 remain applied.
		if(isCancelled()) throw new UserCancelException();
		// This commits whatever is left after the traversal, including an empty remainder.
		commit(newOperationList);
	}
	
	
	
	/**
	 * Each entry is {position of the insert in the pending batch, server sid}. The list is cleared
	 * after every commit so the positions match the next batch.
	 */
	private List<Long[]> groupAddInfoList = new ArrayList<Long[]>();
	/**
	 * groupAddInfoList中记录了新增操作在newOperationList中的position和新增加的sid信息，
	 * 为提高效率，一次commit将本次循环中的操作一起批量提交，并在提交完成后对群组信息和对应的sid进行同步更新
	 * @param newOperationList
	 */
	private void commit(ArrayList<ContentProviderOperation> newOperationList) {
		ContentProviderResult []results = digestDBBatchOperation(newOperationList);
		// If the batch returns no results, no sids are written, but the list is still cleared.
		if (results != null) {
			for (Long[] groupAddInfo : groupAddInfoList) {
				Long opPosition = groupAddInfo[0];
				Long gsid = groupAddInfo[1];
				if(opPosition != null && gsid != null ) {
					// The results array follows the operation order, so the recorded position
					// picks the insert's result. The second path segment of its URI is parsed as
					// the new group's cid, and the server sid is then stored on that cid.
					Integer gcid = Integer.valueOf((String)results[opPosition.intValue()].uri.getPathSegments().get(1));
					groupDao.updateGroupsSid(gcid, String.valueOf(gsid));
				}
			}
		}
		groupAddInfoList.clear();
	}
	
	
	/**
	 * 提供Group删除操作的封装
	 * @param ops
	 * @param b
	 */
	private void buildDeleteGroupOperation(
			ArrayList<ContentProviderOperation> ops, Bundle b) {
		Integer cid = sid2cidMap.get(b.getString("sid"));
		// The local sid is cleared right away, before the delete operation is committed.
		ops.add(groupDao.newDeleteOpertion(cid));
		groupDao.deleteGroupsSid(cid);
	}
	/**
	 * 提供Group更名操作的封装
	 * @param ops
	 * @param b
	 */
	private void buildUpdateGroupOperation(
			ArrayList<ContentProviderOperation> ops, Bundle b) {
		Integer cid = sid2cidMap.get(b.getString("sid"));
		Group g = new Group();
		g._id = cid;
		// Only the title column is updated, using the "n" value from the server entry.
		g.title = b.getString("n");
		ops.add(groupDao.newUpdateOpertion(g, "title"));
	}
	/**
	 * 提供Group新增操作的封装
	 * @param ops
	 * @param b
	 * @param currentUser
	 */
	private void buildAddGroupOperation(ArrayList<ContentProviderOperation> ops,
			Bundle b, String currentUser) {
		Group g = new Group();
		g.title = b.getString("n");
		//记录新增操作在ops中的位置和对应的sid，提交后根据位置取得新群组的cid
		Long[] groupAddInfo = new Long[]{(long) ops.size(), Long.valueOf(b.getString("sid"))}; 
		groupAddInfoList.add(groupAddInfo);
		ops.add(groupDao.newCreateOpertion(g));
	}
	
	private GroupRestoreRequest buildGroupRestoreRequest(final Context context,
			final ChecksumResponse checksumBody) {
		String deviceId = LenovoIDApi.getDeviceId(context);
		String pid = Utility.getPID(context);
		final GroupRestoreRequest requestBody = new GroupRestoreRequest(
				deviceId, pid);
		// buildRestoreDup only writes sids locally and adds nothing to the request. The other
		// three steps add server sids to it.
		buildRestoreDup(context, checksumBody);
		buildRestoreDiff(requestBody, checksumBody);
		buildRestoreServerDeleted(requestBody, checksumBody);
		buildRestoreServerAdd(requestBody, checksumBody);
		return requestBody;
	}
	
	private void buildRestoreDup(final Context context,
			final ChecksumResponse checksumBody){
		checksumBody.traverseGroup_dup(new Visitor(){
			@Override
			public boolean onVisit(Bundle b) {
				// The cancel check runs before the local write, so after a cancel no further sids
				// are written.
				if (isCancelled()) {
					return false;
				}
				Group g = new Group();
				g._id = b.getInt("cid");
				g.sourceid = b.getString("sid");
				groupDao.updateGroupsSid(g._id, g.sourceid);
				return true;
			}
		});
	}
	
	private void buildRestoreDiff(final GroupRestoreRequest requestBody,
			final ChecksumResponse checksumBody){		
		checksumBody.traverseGroup_diff(new Visitor(){
			@Override
			public boolean onVisit(Bundle b) {
				if (isCancelled()) {
					return false;
				}
				requestBody.addGroup(b.getString("sid"));
				return true;
			}
		});
	}
	
	private void buildRestoreServerDeleted(final GroupRestoreRequest requestBody,
			final ChecksumResponse checksumBody){
		checksumBody.traverseGroup_s_delete(new Visitor(){
			@Override
			public boolean onVisit(Bundle b) {
				// The current sid is added before the cancel check, so the entry being visited is
				// still included.
				requestBody.addGroup(b.getString("sid"));
				return !isCancelled();
			}
		});
	}
	
	private void buildRestoreServerAdd(final GroupRestoreRequest requestBody,
			final ChecksumResponse checksumBody){
		checksumBody.traverseGroup_s_add(new Visitor(){
			@Override
			public boolean onVisit(Bundle b) {
				requestBody.addGroup(b.getString("sid"));
				return !isCancelled();
			}
		});
	}

	@Override
	public String getStatusDiscription(int progressStatus) {
		Resources res = context.getResources();
		String statusDis = "";
		// Only statuses 1 and 10000 map to text. 2009 and other codes give an empty string.
		switch (progressStatus) {
		case 1:
			statusDis = res.getString(R.string.progress_group_restore_1);
			break;
		case 10000:
			statusDis = res.getString(R.string.progress_group_restore_2);
			break;
		default:
			break;
		}
		return statusDis;
	}
	
}
