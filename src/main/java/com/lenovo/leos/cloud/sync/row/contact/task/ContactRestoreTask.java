/*
 * Restores the current user's contacts from the server into the device contact store, extending
 * the shared contact-task flow. A checksum comparison from the base task decides the work.
 * Duplicates get their source ids rewritten locally, contacts the server deleted are removed, and
 * differing or server-only ids go into a request. Large server-add sets are fetched in pages of
 * 1100. Each response is turned into batched provider operations, which are committed every
 * DB_COMMIT_SIZE changes, and the new raw contact ids are linked back to their source ids.
 * Progress moves through the numbered status codes below, and each stage maps to a slice of a
 * 0–100 bar in notifySubProgress.
 */
package com.lenovo.leos.cloud.sync.row.contact.task;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.row.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.contact.dao.GroupDao;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.Group;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.Contact;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.field.Field;
import com.lenovo.leos.cloud.sync.row.contact.protocol.v2.ChecksumResponse;
import com.lenovo.leos.cloud.sync.row.contact.protocol.v2.CommonSyncResponse;
import com.lenovo.leos.cloud.sync.row.contact.protocol.v2.ContactRestoreRequest;
import com.lenovo.leos.cloud.sync.row.contact.protocol.v2.ContactRestoreResponse;
import com.lenovo.leos.cloud.sync.row.contact.protocol.v2.Visitor;
import com.lenovo.leos.cloud.sync.row.contact.util.ContactUtil;
import com.lenovo.leos.cloud.sync.row.lesafe.blacklist.task.BlackListRestoreTask;
import com.lenovo.lsf.lenovoid.LenovoIDApi;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * 联系人恢复
 */
public class ContactRestoreTask extends ContactTaskAdapter {

	private static final String TAG= "ContactRestore";
	
	/**
	 * Maps a server group source id to the local group row id, filled in saveResult from groups
	 * that are not deleted and have a source id, and used to rewrite GROUP fields.
	 */
	private final Map<String, Integer> sid2cidGroupMap = new HashMap<String,Integer>();
	/**
	 * Local contact ids deleted in buildRestoreServerDeleted, so that checksum matching later
	 * cannot pick a contact that is already queued for deletion as an update target.
	 */
	private final List<Integer> deletedCids = new ArrayList<Integer>();

	/** 服务器联系人版本号 */
	protected long cloudVersion = -1;

	/**
	 * Built once per restore in doContactRestore and reused by every paged request in
	 * checkOrDoPageRestoreContact.
	 */
	private HttpURIMaker uriMaker;
	
	/**
	 * 进度指示状态
	 */
	public static final int STATUS_ONGOING_G_RESTORE = 1001;//恢复组

	/**
	 * Status codes are compared with < in saveResult and doNetTask, so their numeric order must
	 * follow the order of the restore stages.
	 */
	public static final int STATUS_ONGOING_C_DIFF_DB = 1002;//Db校验

	public static final int STATUS_ONGOING_C_DIFF_NET = 1003;//网络校验

	public static final int STATUS_ONGOING_C_RESTORE_DB = 1004;//联系人恢复Db

	public static final int STATUS_ONGOING_C_RESTORE_NET = 1005;//联系人恢复Net

	public static final int STATUS_ONGOING_C_RESTORE_DB2 = 1006;//联系人恢复部分, 解析Net,并DB操作

	public static final int STATUS_ONGOING_P_DIFF_DB = 1007;//联系人头像恢复

	public static final int STATUS_ONGOING_P_DIFF_NET = 1008;

	public static final int STATUS_ONGOING_P_RESTORE_DB = 1009;

	public static final int STATUS_ONGOING_P_RESTORE_NET = 1010;

	public static final int STATUS_ONGOING_P_RESTORE_DB2 = 1011;

	/**
	 * Status used only while querying the backup type; notifySubProgress maps it to a fixed 1
	 * percent.
	 */
	public static final int STATUS_ONGOING_TYPE = 2;

	private int restoreTotalProgress = 0;// 联系人恢复总条数

	private int restoreCurProgress = 0;	//联系人恢复已执行的条数

	/**
	 * 记录新增联系人操作在ops中的位置与sid，以便批量执行后根据结果关联新的contactId
	 */
	private List<Long[]> operationIndex2SidList = new ArrayList<Long[]>(); //记录sid添加的位置, 用来在后续插入数据时可以找到对应的sid，以便更新clientid

	public ContactRestoreTask(Context context) {
		super(context);
	}

	@Override
	public void initExtraTask(Context context) {
		groupTask = new GroupRestoreTask(context);
		photoTask = new ContactPhotoRestoreTask(context);
		groupTask.setProgressListener(this);
		photoTask.setProgressListener(this);
	}

	@Override
	protected CommonSyncResponse onStartContactTask(ChecksumResponse checksumResponse) throws Exception {
		return this.doContactRestore(checksumResponse);
	}

	@Override
	protected void onPostContactTask(CommonSyncResponse backupResponse) throws Exception {
		this.saveResult( (ContactRestoreResponse)backupResponse );
	}

	@Override
	protected void onStartGroupTask() {
		this.setProgressStatus(STATUS_ONGOING_G_RESTORE);
	}

	@Override
	protected void onStartPhotoTask() {
		this.setProgressStatus(STATUS_ONGOING_P_DIFF_DB);
	}

	@Override
	protected String getTrackActionName() {
		return "CTR";
	}

	@Override
	protected void getUserActionCancel() {
	}

	@Override
	protected void getUserActionFinish() {
	}

	/**
	 * 返回恢复时显示给用户的提示
	 */
	@Override
	protected String getGroupSyncTicket() {
		return context.getString(R.string.progress_contact_restore_2);
	}

	/**
	 * 判断是否可以进行恢复操作
	 * @return
	 */
	private boolean checkRestore(){
		// Sets result to 110 when the server holds no contacts, or to 100 when this device already
		// restored the same server version and still has contacts. The server is only asked when
		// the last synced user matches the current one.
		boolean flag = true;
		boolean contactRestore = SettingTools.readBoolean(context, "contact_restore_flag", false);//false 未恢复过,true 已恢复过
		Long savedversion = SettingTools.readLong(context, "contact_restore_server_version", -1L);//手机联系人恢复版本号
		String lastSyncUser = SettingTools.readString(context, "CONTACT_LAST_SYNC_USER", "-1");//上次备份用户id
		if(lastSyncUser.equalsIgnoreCase(currentUser)){
			cloudVersion = doFetchServerVersion(); //服务器联系人版本号
			if(cloudVersion == 0){//当前用户服务器上没有联系人备份时，不可恢复
				result = 110;
				flag = false;
			}else if(contactRestore){//如果是已经恢复过的话，需要手机上有数据且版本相同才不允许恢复
				if( savedversion == cloudVersion // (服务器联系人版本与手机本地保存的服务器联系人版本相同) &&
						&& Integer.parseInt(ContactUtil.doQueryLocalContactNumber(context)) != 0){ //手机上有联系人
					result = 100;
					flag = false;
				}
			}
		}
		return flag;
	}

	@Override
	protected int queryBackupType(){
		this.setProgressStatus(STATUS_ONGOING_TYPE);
		return STATUS_ONGOING_TYPE;
	}

	/**
	 * 构建groupMap
	 */
	private void initGroupMap(){
		// Rebuilds the group map before each response is applied, so groups created by the earlier
		// group restore stage are visible.
		groupDao.traverseAllGroup(new GroupDao.GroupVisitor() {
			@Override
			public boolean onVisit(Group g, int count, int total) {
				if(g.deleted==0 && !TextUtils.isEmpty(g.sourceid)){
					sid2cidGroupMap.put(g.sourceid, g._id);
				}
				return true;
			}
		});
		return;
	}

	private void saveResult(ContactRestoreResponse restoreResponse) throws UserCancelException {
		long start = System.currentTimeMillis();
		// The status is only raised and never lowered, because a paged restore calls this method
		// several times.
		if(progressStatus < STATUS_ONGOING_C_RESTORE_DB2){
			this.setProgressStatus(STATUS_ONGOING_C_RESTORE_DB2);
		}
		this.initGroupMap(); //初始化groupMap
		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		restoreResponse.traverseContacts(new Visitor() {//遍历返回结果
			@Override
			public boolean onVisit(Bundle b) {
				Contact c = (Contact)b.get("ct");  //取出联系人
				filterGroupFields(c);  //校验组sid, 不能添加不存在或已被删除的组
				buildContactRestoreOperations(ops, c);  //处理结果集
				restoreCurProgress ++;  //更新恢复进度
				// Example: after 30 of 120 contacts with a virtual offset of 0, progress is 0.25,
				// which maps to 35 + (int)(40 * 0.25) = 45 percent.
				notifySubProgress(restoreCurProgress/(restoreTotalProgress*1.0f));
				if(ops.size() > DB_COMMIT_SIZE){//批量操作
					commit(ops);
				}
				// Returning false stops the traversal, and the cancel check below then turns it
				// into a UserCancelException before the final commit.
				return !isCancelled();
			}
		});
		if(isCancelled()){
			throw new UserCancelException();
		}
		// Flushes the remainder, which is smaller than one full batch and may be empty.
		commit(ops);  //收尾，最后一个批量操作， 可能少于DB_COMMIT_SIZE个变更事件
		long end = System.currentTimeMillis();
		Log.d("#######", "saveResult:" + ((end-start)/1000.0f));
	}

	/**
	 * 根据服务器返回联系人构建数据库联系人恢复联系人操作
	 * @param ops
	 * @param c
	 */
	private void buildContactRestoreOperations(ArrayList<ContentProviderOperation> ops, Contact c){
		// Add and update are treated the same. A contact already linked by source id is updated in
		// place. Otherwise a local contact whose core-field checksum matches, and which is not
		// queued for deletion, is updated. Only when neither exists is a new contact created.
		Integer cid = null;
		String sid = c.sourceid;
		if ("add".equalsIgnoreCase(c.op) || "update".equalsIgnoreCase(c.op)) {
			cid = sid2cidMap.get(sid);
			if(cid != null){//存在则对比更新
				opUpdateCount ++;
				restoreDiffContact(ops, c, cid);
			}else{//不存在，首先按照核心数据checksum比较，然后再决定是add还是update
				cid = getCidByCoreChecksumKey(computeCoreChecksum(c.fields));
				if(cid != null && cid > 0 && !deletedCids.contains(cid)){//明细存在则对比更新
					opUpdateCount ++;
					restoreDiffContact(ops, c, cid);
				}else{//不存在明细直接新增
					opAddCount ++;
					restoreAddContact(ops, c, sid);
					if(ops.size() > DB_COMMIT_SIZE){//批量操作
						commit(ops);
					}
				}
			}
		} else if ("delete".equalsIgnoreCase(c.op)) {
			cid = sid2cidMap.get(sid);
			if(cid != null){
				opDeleteCount ++;
				// Clears the source-id link at once so that later lookups in this restore no
				// longer treat the contact as bound to the server id.
				c._id = cid;
				ops.add( contactDao.newDeleteOpertion(c._id) );
				contactDao.deleteContactGSid(c._id);
				if(ops.size() > DB_COMMIT_SIZE){//批量操作
					commit(ops);
				}
			}
		}
	}

	/**
	 * 联系人恢复新增
	 * @param ops
	 * @param c
	 * @param sid 
	 */
	private void restoreAddContact(ArrayList<ContentProviderOperation> ops, Contact c, String sid) {
		/**
		 * 添加联系人逻辑需要判断是否已存在, 如果存在则删除原联系人并清除其sourceId
		 */
		List<Integer> cids = contactDao.queryAllContactCIds(c.sourceid);
		// Any local contacts that still carry this source id are deleted and unlinked first, so
		// the id ends up on exactly one contact.
		Integer cid = null;
		for (Iterator<Integer> iterator = cids.iterator(); iterator.hasNext();) {
			cid = iterator.next();
			ops.add( contactDao.newDeleteOpertion(cid) );
			contactDao.deleteContactGSid(cid);
		}
		/**
		 * 在operation数量和所传入的sid之间存在对应关系
		 * 这里是跟在新添加一个Long[]的index, 一边解析批量结果的时候可以通过index拿到sid + cid关系
		 */
		Long[] idx2sid = new Long[]{(long) ops.size(), Long.parseLong(sid)};
		operationIndex2SidList.add(idx2sid);//此时批量执行并没有开始, 更新sid关联id的时候在结果集里面解析关联的id
		contactDao.buildCreateContactOpertions(ops, c);
	}

	/**
	 * 联系人恢复更新
	 * @param ops
	 * @param c
	 * @param cid
	 */
	private void restoreDiffContact(ArrayList<ContentProviderOperation> ops, Contact c, Integer cid) {
		// Replaces every non-photo field by deleting and re-creating it rather than merging, then
		// rewrites starred and the source id on the raw contact.
		c._id = cid;
		contactDao.buildDeleteTextFieldsOpertions(ops, c); //删除除照片外的field
		contactDao.buildCreateFieldsOpertions(ops, c); //新增除照片外的field
		/**
		 * 更新联系人的Starred与sourceId
		 */
		RawContact rawcontact = new RawContact();
		rawcontact._id = c._id;
		rawcontact.starred = c.starred;
		rawcontact.sourceid = c.sourceid;
		ops.add(contactDao.newUpdateOpertion(rawcontact, "starred"));
		contactDao.updateContactGSid(rawcontact);
		if(ops.size() > DB_COMMIT_SIZE){//批量操作
			commit(ops);
		}
	}

	/**
	 * 批量执行联系人操作并经量缓存数据为新增的联系人建立sourceid与cid映射关系
	 * @param ops
	 */
	private void commit(ArrayList<ContentProviderOperation> ops) {
		// The indices in operationIndex2SidList are positions in this batch only, so the list is
		// emptied after every commit, whether it succeeds or fails.
		ContentProviderResult[] results = this.digestDBBatchOperation(ops); //批量操作commit
		if(results != null){
			try{
				for(Long[] idx2sid : operationIndex2SidList){
					Long opPosition = idx2sid[0];//每个operation的位置
					Long gsid = idx2sid[1];//每个operation产生的sourceid
					if(opPosition!=null && gsid!=null) {
						// The result URI's second path segment is read as the new row id; for
						// example, raw_contacts/57 gives 57. Any failure here is logged, and the
						// remaining links in this batch are skipped.
						Integer gcid = Integer.valueOf(results[opPosition.intValue()].uri.getPathSegments().get(1));
						RawContact rawcontact = new RawContact(currentUser, gcid, String.valueOf(gsid));
						contactDao.updateContactGSid(rawcontact);
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				operationIndex2SidList.clear();
			}
		}else{
			operationIndex2SidList.clear();
		}
		return;
	}

	/**
	 * 校验联系人组结果组id
	 * @param c
	 */
	protected void filterGroupFields(Contact c){
		// Rewrites each GROUP field's value from a server group sid to a local group id. Fields
		// whose group is unknown or deleted map to null and are dropped.
		List<Field> fields = c.fields;
		List<Field> removedFileds = new ArrayList<Field>();
		for(Field f : fields){
			if("GROUP".equalsIgnoreCase(f.mimetype)){
				f.value = sid2cidGroupMap.get(f.value);
				if(f.value == null || TextUtils.isEmpty(f.value.toString())){//不合法的group field element
					removedFileds.add(f);
				}
			}
		}
		// The fields are removed in a second loop because removing them inside the for-each above
		// would throw ConcurrentModificationException.
		for(Field f : removedFileds){
			fields.remove(f);
		}
	}

	/**
	 * 联系人恢复,与服务器交互操作
	 * @param checksumBody
	 * @return
	 * @throws Exception 
	 */
	private ContactRestoreResponse doContactRestore(ChecksumResponse checksumBody) throws Exception {
		if(isCancelled()){
			throw new UserCancelException();
		}
		this.setProgressStatus(STATUS_ONGOING_C_RESTORE_DB);
		// Requests gzip, and readTextFromGzipStream in doNetTask inflates the response.
		String requestUrl = "v4/revert.action?gzip=true";
		uriMaker = Utility.getContactURIMaker(context, requestUrl); //获取联系人接口的uriMaker
		uriMaker.setSSL(true);
		long start = System.currentTimeMillis();
		ContactRestoreRequest requestBody = buildContactRestoreRequest(context, checksumBody);  //构建恢复联系人请求体
		ContactRestoreResponse response = null;
		// When the checksum left nothing to fetch, or the last page already emptied the request,
		// no request is sent, null is returned and result is 0.
		if(!requestBody.hasRestoreData()){
			result = 0;
		}else{
			long buildReqTime = System.currentTimeMillis();
			Log.d("#######", "buildReqTime:" + ((buildReqTime-start)/1000.0f));
			response = doNetTask(uriMaker, requestBody);
			long responseTime = System.currentTimeMillis();
			Log.d("#######", "responseTime:" + ((responseTime-buildReqTime)/1000.0f));
		}
		return response;
	}

	private ContactRestoreResponse doNetTask(HttpURIMaker uriMaker, ContactRestoreRequest requestBody)throws Exception, JSONException, IOException{
		startVirtualTask(1, requestBody.queryRestoreSize());//启动虚拟进度
		if(isCancelled()){
			throw new UserCancelException();
		}
		// The network stage and its time indicator start only on the first call, but every call
		// stops the indicator after reading its response.
		if(progressStatus < STATUS_ONGOING_C_RESTORE_NET){
			this.setProgressStatus(STATUS_ONGOING_C_RESTORE_NET);
			startVirtualNetWorkTask(); //耗时指示
		}
		InputStream is = postRequest(uriMaker, requestBody); //请求网络
		ContactRestoreResponse response = new ContactRestoreResponse(readTextFromGzipStream(is));
		stopVirtualNetWorkTask();
		return response;
	}

	/**
	 * 构建联系人恢复请求体
	 * @param context
	 * @param checksumBody
	 * @return
	 * @throws UserCancelException
	 */
	private ContactRestoreRequest buildContactRestoreRequest(Context context, ChecksumResponse checksumBody) throws UserCancelException {
		// The order of steps matters. Duplicates are relinked first so that the later lookups see
		// the corrected source ids. The sub-progress marks 0.2, 0.4 and 0.8 follow each step.
		final String deviceId = LenovoIDApi.getDeviceId(context);
		final String pid = Utility.getPID(context);
		final ContactRestoreRequest requestBody = new ContactRestoreRequest(deviceId, pid);//初始化请求体
		// This total is the denominator in saveResult. It counts only the diff and server-add
		// contacts, because deletions and duplicates produce no response rows.
		restoreTotalProgress = checksumBody.contact_diff_size() + checksumBody.contact_s_add_size();//云存在数据>本地不存在数据条数&&,需要恢复的数据条数
		buildRestoreDup(context, checksumBody); //重复数据，进行本地化处理
		notifySubProgress(0.2f);
		buildRestoreDiff(requestBody, checksumBody); //云存在数据<本地存在数据
		notifySubProgress(0.4f);
		buildRestoreServerDeleted(requestBody, checksumBody); //服务器上删除,但是本地存在的数据
		notifySubProgress(0.8f);
		buildRestoreServerAdd(requestBody, checksumBody); //云存在数据 > 本地不存在数据,需要恢复的数据
		return requestBody;
	}

	/**
	 * 重复数据，进行本地化处理
	 * @param context
	 * @param checksumBody
	 * @throws UserCancelException
	 */
	private void buildRestoreDup(Context context, ChecksumResponse checksumBody) throws UserCancelException {
		checksumBody.traverseContact_dup(new Visitor() {
			@Override
			public boolean onVisit(Bundle b) {
				// Moves the given sid onto the given local contact, first clearing it from any
				// other contact that held it.
				RawContact c = new RawContact();
				c._id = b.getInt("cid");  //取联系人对应的id
				c.sourceid = b.getString("sid");  //取联系人sourceId
				int cid = contactDao.queryContactCId(c.sourceid); //查出数据库中该sourceId对应的联系人id
				if(cid > 0){
					contactDao.deleteContactGSid(cid);  //清除其sourceId
				}
				contactDao.updateContactGSid(c);  //用sourceId更新联系人
				return !isCancelled();
			}
		});
		if(isCancelled()){
			throw new UserCancelException();
		}
		return;
	}

	/**
	 * 将校验和不同的联系人sid放入到requestBody中
	 * @param requestBody
	 * @param checksumBody
	 * @throws UserCancelException
	 */
	private void buildRestoreDiff(final ContactRestoreRequest requestBody, ChecksumResponse checksumBody) throws UserCancelException {
		// Only the source ids are queued here. The contact data comes back in the restore response
		// and is applied in saveResult.
		checksumBody.traverseContact_diff(new Visitor() {
			@Override
			public boolean onVisit(Bundle b) { //校验和校验不同的联系人sid
				requestBody.addRawContact(b.getString("sid")); //这里添加数据的请求集合中
				return !isCancelled();
			}
		});
		if(isCancelled()){
			throw new UserCancelException();
		}
		return;
	}

	/**
	 * 删除服务器上已删除而本地仍存在的联系人
	 * @param requestBody
	 * @param checksumBody
	 * @throws UserCancelException
	 */
	private void buildRestoreServerDeleted(final ContactRestoreRequest requestBody, ChecksumResponse checksumBody) throws UserCancelException {
		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		checksumBody.traverseContact_s_delete(new Visitor() { //遍历服务器上已删除的联系人sourceIds
			@Override
			public boolean onVisit(Bundle b) {
				// Only sids linked to a local contact lead to a deletion. Unknown sids are
				// ignored.
				Integer cid = sid2cidMap.get(b.getString("sid")); //服务器上sourceIds在本地存在的联系人
				if(cid != null){
					opDeleteCount ++;
					ops.add( contactDao.newDeleteOpertion(cid) );//将本地存在,服务器上不存在的联系人加入到ops中, 准备批量删除.
					contactDao.deleteContactGSid(cid);
					deletedCids.add(cid);
				}
				// Deletions need no id mapping, so the batch is applied directly instead of
				// through commit.
				if(ops.size() > DB_COMMIT_SIZE){//批量删除
					digestDBBatchOperation(ops);
				}
				return !isCancelled();
			}
		});
		if(isCancelled()){
			throw new UserCancelException();
		}
		digestDBBatchOperation(ops);
		// Resets the virtual progress once anything has been deleted.
		if(opDeleteCount > 0) startVirtualTask(1, 0);
	}

	/**
	 * 将服务器新增的联系人sid加入请求体，并按页恢复
	 * @param requestBody
	 * @param checksumBody
	 * @throws UserCancelException
	 */
	private void buildRestoreServerAdd(final ContactRestoreRequest requestBody, ChecksumResponse checksumBody) throws UserCancelException {
		checksumBody.traverseContact_s_add(new Visitor() {
			@Override
			public boolean onVisit(Bundle b) {
				// Adding a sid may fill a page, which is then fetched and saved at once. A false
				// return, on cancel or error, ends the traversal.
				requestBody.addRawContact(b.getString("sid"));
				return !isCancelled() && checkOrDoPageRestoreContact(requestBody);
			}
		});
		if(isCancelled()){
			throw new UserCancelException();
		}
		return;
	}

	/**
	 * 联系人分页恢复
	 */
	private boolean checkOrDoPageRestoreContact(final ContactRestoreRequest requestBody){
		// A page is sent each time the queued count reaches a multiple of 1100, and the request is
		// cleared afterwards. The queue also holds the diff sids added earlier. For example, 400
		// diff and 1900 add sids send pages at 1100 and 2200 queued sids, and the last 100 are
		// sent by doContactRestore.
		final int PAGE_SIZE = 1100;
		try{
			int len = requestBody.queryRestoreSize();
			if(len > 0 && len%PAGE_SIZE == 0){
				saveResult( doNetTask(uriMaker, requestBody) );
				requestBody.clearContactArray();
			}
			return true;
		}catch (UserCancelException uce) {
			uce.printStackTrace();
			result = 1;
		}catch(IOException ioe) {
			result = isCancelled() ? 1 : -3;
			Utility.errorFeedBack(context, ioe, getTaskTypeString());
		}catch (Exception e) {
			e.printStackTrace();
			if(isCancelled()){
				result = 1;
			}else{
				result = Utility.isNetworkConnected(context) ? 2 : 3;
				Utility.errorFeedBack(context, e, getTaskTypeString());
			}
		}
		return false;
	}

	@Override
	protected void notifySubProgress(float progress) {
		// Each status owns a fixed slice of the bar, offset by the virtual progress. For example,
		// in the net restore stage a progress of 0.5 with offset 0 gives 25 + 5 = 30. Status 10000
		// forces 100, and unknown statuses send nothing.
		switch(progressStatus){
			case 1:
				notifyProgress(0);
				break;
			case STATUS_ONGOING_TYPE://查询备份类型
				notifyProgress(1);
				break;
			case STATUS_ONGOING_G_RESTORE://恢复组
				notifyProgress(virtualTaskProgressNumber + (int)(5 * progress));//0<=n<5
				break;
			case STATUS_ONGOING_C_DIFF_DB://check DB
				notifyProgress(virtualTaskProgressNumber + 5 + (int)(10 * progress));//5<=n<15
				break;
			case STATUS_ONGOING_C_DIFF_NET://check net
				notifyProgress(virtualTaskProgressNumber + 15 + (int)(5 * progress));//15<=n<20
				break;
			case STATUS_ONGOING_C_RESTORE_DB://联系人恢复开始
				notifyProgress(virtualTaskProgressNumber + 20 + (int)(5 * progress));//20<=n<25
				break;
			case STATUS_ONGOING_C_RESTORE_NET: //恢复net
				notifyProgress(virtualTaskProgressNumber + 25 + (int)(10 * progress));//25<=n<35
				break;
			case STATUS_ONGOING_C_RESTORE_DB2: //恢复DB
				notifyProgress(virtualTaskProgressNumber + 35 + (int)(40 * progress));//35<=n<75
				break;
			case STATUS_ONGOING_P_DIFF_DB://头像恢复开始
				notifyProgress(virtualTaskProgressNumber + 75 + (int)(1 * progress));//75<=n<76
				break;
			case STATUS_ONGOING_P_DIFF_NET:
				notifyProgress(virtualTaskProgressNumber + 76 + (int)(1 * progress));//76<=n<77
				break;
			case STATUS_ONGOING_P_RESTORE_DB:
				notifyProgress(virtualTaskProgressNumber + 77 + (int)(1 * progress));//77<=n<78
				break;
			case STATUS_ONGOING_P_RESTORE_NET:
				notifyProgress(virtualTaskProgressNumber + 78 + (int)(2 * progress));//78<=n<80
				break;
			case STATUS_ONGOING_P_RESTORE_DB2: //头像恢复DB
				notifyProgress(virtualTaskProgressNumber + 80 + (int)(15 * progress));//80<=n<95
				break;
			case 10000:
				notifyProgress(100);
				break;
		}
	}

	@Override
	public String getStatusDiscription(int progressStatus) {
		Resources res = context.getResources();
		// Shows the checking text until the virtual progress is running, unless the backup type is
		// 1.
		if(!isVitualRunning && backupType!=1){//检查阶段显示正在检查
			return res.getString(R.string.progress_contact_restore_check);
		}else{
			return res.getString(R.string.progress_contact_restore_doing);
		}
	}

	/**
	 * 返回值为：联系人正在恢复
	 */
	@Override
	protected String getActionDescription() {
		return context.getString(R.string.progress_contact_restore_doing);
	}

	/**
	 * 网络比对阶段的进度状态
	 */
	@Override
	protected int getCompareNetActionValue() {
		return STATUS_ONGOING_C_DIFF_NET;
	}

	/**
	 * 本地比对阶段的进度状态
	 */
	@Override
	protected int getCompareDiffDBActionValue() {
		return STATUS_ONGOING_C_DIFF_DB;
	}

	@Override
	protected void startNoChecksumVirtualTask() {
		startVirtualTask(1, 0);
	}

	@Override
	protected String getTaskTypeString() {
		return "ContactRestore";
	}

	@Override
	protected void onSuccess() {
        // Stores the restored flag and the server version that checkRestore compares against. The
        // version is saved only when it is positive, and a black-list restore then starts.
        cloudVersion = doFetchServerVersion();

		SettingTools.saveBoolean(context, "contact_restore_flag", true);
		if(cloudVersion > 0) {
			SettingTools.saveLong(context, "contact_restore_server_version", cloudVersion);
		}
        BlackListRestoreTask task = new BlackListRestoreTask(context);
        task.start();
	}
}
