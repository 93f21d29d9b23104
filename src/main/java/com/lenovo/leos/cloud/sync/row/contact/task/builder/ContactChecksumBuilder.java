/*
 * Builds checksums for local contacts by walking their data rows, grouping consecutive rows with
 * the same cid into one contact's field list and hashing a canonical text of those fields. With
 * merging on, a contact whose full checksum matches one already seen is queued for logical
 * deletion, preferring to keep the copy with a photo, and a contact whose NAME and PHONE core
 * checksum matches an earlier one is merged into it at once through a contacts provider batch.
 * Results accumulate in instance fields during the walk; afterChecksum then commits the queued
 * deletes in chunks and returns the checksum map and duplicate codes.
 */
package com.lenovo.leos.cloud.sync.row.contact.task.builder;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.row.common.task.Task;
import com.lenovo.leos.cloud.sync.row.common.util.JSONUtil;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.contact.dao.GroupDao;
import com.lenovo.leos.cloud.sync.row.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.sync.row.contact.dao.impl.ConatctDaoFactory;
import com.lenovo.leos.cloud.sync.row.contact.dao.impl.GroupDaoImpl;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.Data;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.Group;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.CheckSumVO;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.Contact;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.field.Field;
import com.lenovo.leos.cloud.sync.row.contact.util.ChecksumUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactChecksumBuilder {
	
	/**
	 * Chunk size batchCommit uses when applying the queued duplicate deletions.
	 */
	private static final int DB_COMMIT_SIZE = 100;
	
	/**
	 * Polled after each recognized row; when it reports cancelled the walk stops and a
	 * UserCancelException is thrown.
	 */
	private  Task parentTask;

	private Context context;
	
	private RawContactDao contactDao;
	
	private GroupDao groupDao;
	
	private StepProgressListener stepProgressListener;
	
	/**
	 * Turns on duplicate handling; when false each contact's checksum is only stored.
	 * buidChecksum(boolean) overwrites it, the other two entry points use the current value.
	 */
	private boolean bMergeContact = true;
	public ContactChecksumBuilder(Context context,  Task parentTask){
		this.context = context;
		String currentUser = Utility.getUserName(context);
		contactDao = ConatctDaoFactory.newRawConatactDao(context);
		groupDao = new GroupDaoImpl(context,currentUser);
		this.parentTask = parentTask;
	}  
	
	/**
	 * Result of a build; both members refer to this builder's own collections, not copies.
	 */
	public static class ChecksumResult{
		public Map<Integer,CheckSumVO> allContactChecksumObjectMap;
		public List<String> canBeMergedContactChecksumList;
	}
	
	private Map<Integer, CheckSumVO> allChecksumVOMap = new HashMap<Integer, CheckSumVO>(); //保存所有联系人校验码,可能需要手动合并联系人
	private List<String> checksumMergeGroupList = new ArrayList<String>(); // 需要手动合并联系人集合
	
	/**
	 * Reverse of allChecksumVOMap, used to find the cid holding an equal checksum object; it is
	 * filled only on the merge path.
	 */
	private Map<CheckSumVO, Integer> revertAllChecksumVOMap =new HashMap<CheckSumVO, Integer>();//反映射
	
	public ChecksumResult buidChecksum(boolean bDeletedRepeatedContact)throws UserCancelException{
		this.bMergeContact = bDeletedRepeatedContact;
		return buidChecksum();
	}
	
	public ChecksumResult buidChecksum()throws UserCancelException{
		prepareChecksumRequest();
		return afterChecksum();
	}
	
	public ChecksumResult buidChecksum(String dataCids)throws UserCancelException{
		prepareChecksumRequest(dataCids);
		return afterChecksum();
	}

	/**
	 * Must run after a prepare step: it applies the queued logical deletes, then appends the core
	 * codes of automatically merged contacts after the exact-duplicate codes.
	 */
	private ChecksumResult afterChecksum() {
		batchCommit(deleteContactQueue); // 执行自动合并联系人
		ChecksumResult result = new ChecksumResult();
		result.allContactChecksumObjectMap = allChecksumVOMap;
		checksumMergeGroupList.addAll(checksumLikedMergeGroupList);
		result.canBeMergedContactChecksumList = checksumMergeGroupList;
		return result;
	}
	/**
	 * 遍历指定联系人
	 * 
	 * @throws UserCancelException
	 */

	private void prepareChecksumRequest(String dataCids) throws UserCancelException {
		final List<Field> fields = new ArrayList<Field>();
		final List<com.lenovo.leos.cloud.sync.row.contact.manager.vo.field.Field> photos = new ArrayList<com.lenovo.leos.cloud.sync.row.contact.manager.vo.field.Field>();
		contactDao.traverseContactData(new RawContactDao.DataVisitor() {
			@Override
			public boolean onVisit(Data data, int cur, int total) {
				Field field = Field.newInstance(data);
				boolean result = true;
				// Rows that Field.newInstance cannot map are logged and skipped without a
				// cancellation check.
				if (field == null) {
					Log.d("TaskContactAdapter",
							"Unknown client field:" + data);
				} else {
					Field lastField = fields.size() == 0 ? null : fields
							.get(fields.size() - 1);
					// A change of cid ends the previous contact: its fields are hashed and the
					// lists restart with the current field. Rows of one cid that reappear later
					// would form a separate contact.
					if (lastField != null && field.cid != lastField.cid) {
						buildOneContactChecksumRequest(fields, photos);
						fields.clear();
						fields.add(field);
						photos.clear();
						if ("IMAGE".equals(field.mimetype))
							photos.add(field);
					} else {
						if ("IMAGE".equals(field.mimetype))
							photos.add(field);
						fields.add(field);
					}
					if (stepProgressListener != null) {
						stepProgressListener.onStepProgress(cur + 1, total, null);
					}
					result = parentTask == null ? true : ! parentTask.isCancelled();	
				}
				return result;
			}
		}, "raw_contact_id in ( "+dataCids +" )",null, null);
		// Thrown before the last pending contact is hashed and before afterChecksum, so queued
		// deletes are not committed, though merges already applied stay.
		if (parentTask != null && parentTask.isCancelled())
			throw new UserCancelException();
		// The traversal never flushes the final contact, so it is hashed here.
		if (fields.size() >0 )
			buildOneContactChecksumRequest(fields, photos);
	}

	private void prepareChecksumRequest() throws UserCancelException {
		final List<Field> fields = new ArrayList<Field>();
		final List<com.lenovo.leos.cloud.sync.row.contact.manager.vo.field.Field> photos = new ArrayList<com.lenovo.leos.cloud.sync.row.contact.manager.vo.field.Field>();
		contactDao.traverseAllContactData(new RawContactDao.DataVisitor() {
			@Override
			public boolean onVisit(Data data, int cur, int total) {
				Field field = Field.newInstance(data);
				boolean result = true; //可取消操作标识
				if (field == null) {
					Log.d("TaskContactAdapter",
							"Unknown client field:" + data);
				} else {
					Field lastField = fields.size() == 0 ? null : fields
							.get(fields.size() - 1);
					if (lastField != null && field.cid != lastField.cid) {
						buildOneContactChecksumRequest(fields, photos);
						fields.clear();
						fields.add(field);
						photos.clear();
						if ("IMAGE".equals(field.mimetype))
							photos.add(field);
					} else {
						if ("IMAGE".equals(field.mimetype))
							photos.add(field);
						fields.add(field);
					}
					if (stepProgressListener != null) {
						stepProgressListener.onStepProgress(cur + 1, total, null);
					}
					result = parentTask == null ? true : ! parentTask.isCancelled();	
				}
				return result;
			}
		}, "raw_contact_id");
		if (parentTask != null && parentTask.isCancelled())
			throw new UserCancelException();
		if (fields.size() >0 )
			buildOneContactChecksumRequest(fields, photos);
	}

	/**
	 * 
	 * 构建一个contact校验码请求
	 * 
	 * @param fields
	 *            属于同一校验码联系人的所有字段
	 */
	private void buildOneContactChecksumRequest(List<Field> fields,List<com.lenovo.leos.cloud.sync.row.contact.manager.vo.field.Field> photos) {
		// The first field supplies the contact's id and star state; both callers only flush
		// non-empty lists.
		Field f = fields.get(0);
		final RawContact rawContact = RawContact.build(f);

		// Copied first because computeChecksum removes GROUP and IMAGE fields from and sorts the
		// list it gets; the copy keeps them for the merge steps.
		List<Field> protoFiles = new ArrayList<Field>(fields);
		String[] checksum = computeChecksum(rawContact, fields);
		
		String checkSumCode = unionCheckSumCode(checksum);
		final CheckSumVO protoChecksumVo = CheckSumVO.build(rawContact,checksum,photos.size());
		//自动合并联系人
		if(bMergeContact){ 
			saveChecksumAndMergeContact(rawContact, protoFiles,checkSumCode, protoChecksumVo);
		}else{//保存所有联系人校验码 
			allChecksumVOMap.put(protoChecksumVo.cid, protoChecksumVo);
		}
	}

	private void saveChecksumAndMergeContact(RawContact rawContact,
			List<Field> protoFiles,String checkSumCode, final CheckSumVO protoChecksumVo) {
		// containsValue relies on CheckSumVO equality, so this branch fires when an equal checksum
		// object is already stored under some cid.
		if (allChecksumVOMap.containsValue(protoChecksumVo)) { // 发现手动合并联系人,收集起来,交给用户去合并
			if(!checksumMergeGroupList.contains(checkSumCode)){//allChecksumVOMap里面可能具有多个值相同的key，发现一个添加一个即可
				checksumMergeGroupList.add(checkSumCode);
			}
			//优先保留包含头像联系人
			if(protoChecksumVo.photos > 0){
				Integer cid = revertAllChecksumVOMap.get(protoChecksumVo);
				if(cid != null && allChecksumVOMap.get(cid) != null && allChecksumVOMap.get(cid).photos <=0){
					//删除掉已有不含头像联系人
					deleteContactQueue.add(contactDao.newLogicalDeleteOpertion(cid));
					// The delete only joins the queue applied in afterChecksum, while the gsid is
					// cleared immediately.
					contactDao.deleteContactGSid(cid);
					checksumMergedCids.add(cid);
					allChecksumVOMap.remove(cid);
					allChecksumVOMap.put(protoChecksumVo.cid, protoChecksumVo);
					revertAllChecksumVOMap.put(protoChecksumVo, protoChecksumVo.cid);
					// Computed on a copy because computeCoreChecksum strips IMAGE fields and sorts
					// its argument; if the old cid owned this core key, ownership moves to the
					// kept contact.
					String coreKey = computeCoreChecksum(new ArrayList<Field>(protoFiles));
					if (coreKey != null && cid.equals(coreFieldChecksumMap.get(coreKey))) {
						coreFieldChecksumMap.put(coreKey, protoChecksumVo.cid);
					}
					return;
				}
			}
			//删除当前重复联系人
			deleteContactQueue.add(contactDao.newLogicalDeleteOpertion(rawContact._id));
			// The current duplicate is not added to allChecksumVOMap.
			contactDao.deleteContactGSid(rawContact._id);
			checksumMergedCids.add(rawContact._id);
		} else { // 尝试自动合并联系人
			addOrMergeContact(protoFiles, protoChecksumVo);
		}
	}

	/**
	 * 联系人【按照协议要求】组装,计算出checksum，返回两段校验码
	 * 
	 * @param rawContact
	 * @param fields
	 * @return
	 */
	public String[] computeChecksum(RawContact rawContact, List<Field> fields) {
		// Strips GROUP and IMAGE fields from the caller's list in place and maps group memberships
		// to server source ids.
		List<Long> groupIds = seperateGroupIds(fields);
		String checksumStr = buildChecksumString(fields, groupIds,
				rawContact.starred == 1);
		return ChecksumUtil.computeChecksum(checksumStr);
	}

	private String buildChecksumString(List<Field> fields,
			List<Long> groupIds, boolean starred) {
		// Sorting both lists makes the text independent of row order, so equal contacts give equal
		// checksums.
		Collections.sort(fields);
		Collections.sort(groupIds);
		StringBuilder sb = new StringBuilder();
		for (Field f : fields) {
			String val = f.toString();
			if (!"GROUP".equals(f.mimetype) && !"IMAGE".equals(f.mimetype) && !TextUtils.isEmpty(val) && !JSONUtil.isEmpty(f.value)) { // 跳过分组、图片及空字段
				sb.append(f.mimetype).append(":").append(f.flag).append(":");
				if (f.value != null) {
					sb.append(f.toString());

				}
				sb.append('\n');
			}
		}
		// Example: one kept field with mimetype PHONE and flag 2, starred, in groups with source
		// ids 7 and 3, gives PHONE:2:<field text>, then star:true, then categorys:3 7 with a
		// trailing space.
		sb.append("star:").append(starred ? "true" : "false").append('\n');
		sb.append("categorys:");
		for (Long id : groupIds) {
			sb.append(id).append(" ");
		}
		return sb.toString();
	}

	private List<Long> seperateGroupIds(List<Field> fields) {
		List<Long> groupIds = new ArrayList<Long>();
		// Walks backwards so removing index i does not shift entries not yet visited.
		for (int i = fields.size() - 1; i >= 0; i--) {
			Field field = fields.get(i);
			if ("GROUP".equals(field.mimetype)) {
				fields.remove(i);
				try {
					// The membership value is a local group id; groups without a sourceid are left
					// out, and any parse or lookup failure is printed and skipped.
					int groupId = Integer.valueOf(field.value.toString());
					Group group = groupDao.queryGroup(groupId);
					if (group != null && group.sourceid!= null) {
						groupIds.add(Long.valueOf(group.sourceid));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if ("IMAGE".equals(field.mimetype)) {
				fields.remove(i);
			}
		}
		return groupIds;
	}

	/**
	 * 合并2个字符串成为一个unique key
	 * 
	 * @param checksum
	 * @return
	 */
	private String unionCheckSumCode(String[] checksum) {
		// Expects at least two parts; for parts a and b it returns a$b.
		return checksum[0] + "$" + checksum[1];
	}
	
	/**
	 * Each core code points at the contact that first claimed it; later contacts with the same
	 * code are merged into that cid.
	 */
	private Map<String, Integer> coreFieldChecksumMap = new HashMap<String, Integer>();//核心字段校验码(主要用来合并联系人),请注意cid可能包含多个联系人，
	/**
	 * Core codes for which an automatic merge succeeded.
	 */
	private List<String> checksumLikedMergeGroupList = new ArrayList<String>(); // 需要可能需要合并联系人集合
	/**
	 * Logical deletes of exact duplicates, held until afterChecksum commits them.
	 */
	private List<ContentProviderOperation> deleteContactQueue = new ArrayList<ContentProviderOperation>();
	/**
	 * Gets each cid removed by duplicate deletion or merge.
	 */
	private List<Integer> checksumMergedCids = new ArrayList<Integer>(); //已被合并删除的联系人cid
	
	/**
	 * 按核心字段校验码查找重复联系人,找到则合并,否则记录该联系人
	 * 
	 * @param fromFields
	 * @param protoCheckSumVo
	 */
	private void addOrMergeContact(List<Field> fromFields,CheckSumVO protoCheckSumVo) {
		// Copied first because computing the core checksum strips IMAGE fields and sorts
		// fromFields, while mergeContact still needs the photos.
		List<Field> protoFields = new ArrayList<Field>(fromFields);
		String[] coreCheckSum = computeCoreFieldChecksum(fromFields);
		if(coreCheckSum == null){ //无核心字段校验码,不参与重复检测
			allChecksumVOMap.put(protoCheckSumVo.cid, protoCheckSumVo);
			revertAllChecksumVOMap.put(protoCheckSumVo, protoCheckSumVo.cid);
			return;
		}
		String coreCheckSumCode = unionCheckSumCode(coreCheckSum); //校验码
		Integer targetCId = coreFieldChecksumMap.get(coreCheckSumCode);
		List<Field> newFields = null; 
		if (targetCId != null) { //合并
			// A null result (target has no fields, or the batch failed) falls through: this contact is recorded and
			// takes over the core key.
			newFields = mergeContact(protoFields, targetCId);
			// On success the target's entry is replaced by a checksum object of the combined
			// fields, and the source contact gets no entry of its own.
			if (newFields != null) { 
				CheckSumVO checkSumVo = getCheckSumObject(newFields); // 组装出合联系人的properties,
								// 便于重新计算出新校验码(两个联系人合并)
				allChecksumVOMap.put(checkSumVo.cid, checkSumVo); // 记录合并后的校验码对象
				revertAllChecksumVOMap.put(checkSumVo, checkSumVo.cid);
				if(!checksumLikedMergeGroupList.contains(coreCheckSumCode)){
					checksumLikedMergeGroupList.add(coreCheckSumCode); //缓存收集可能的重复联系人
				}
				return;
			}
		}
		
		if (newFields == null) { // 未合并则记录该联系人
			coreFieldChecksumMap.put(coreCheckSumCode, protoCheckSumVo.cid);
			allChecksumVOMap.put(protoCheckSumVo.cid, protoCheckSumVo);
			revertAllChecksumVOMap.put(protoCheckSumVo, protoCheckSumVo.cid);
		}
	}
	public Integer getCidByCoreChecksumKey(String coreCheckSumCode){
		return coreFieldChecksumMap.get(coreCheckSumCode);
	}
	
	/**
	 * Mutates its argument like the private version: IMAGE fields are removed and the list is
	 * sorted. Returns null when no usable phone field is present.
	 */
	public String computeCoreChecksum(List<Field> fromFields){
		String[] coreCheckSum = computeCoreFieldChecksum(fromFields);
		return coreCheckSum == null ? null : (unionCheckSumCode(coreCheckSum));
	}
	
	private String[] computeCoreFieldChecksum(List<Field> fromFields) {
		removePhotoField(fromFields); //重复新检测没有必要计算图片字段信息
		String checksumStr = buildCoreFieldChecksumString(fromFields);
		return TextUtils.isEmpty(checksumStr) ? null: ChecksumUtil.computeChecksum(checksumStr);
	}
	
	private String buildCoreFieldChecksumString(List<Field> fields) {
		Collections.sort(fields);
		boolean ifindPhone  = false; //请注意,没有电话号码没法用于精确比较电话
		StringBuilder sb = new StringBuilder();
		for (Field f : fields) {
			// Only NAME and PHONE fields count, and the result is null unless a non-empty PHONE
			// field exists, so contacts with only a name never join core matching.
			if ("NAME".equals(f.mimetype) || "PHONE".equals(f.mimetype)) {
				String val = f.toString();
				if (!TextUtils.isEmpty(val) && !JSONUtil.isEmpty(f.value)) { 
					if("PHONE".equals(f.mimetype)){
						ifindPhone = true;
					}
					sb.append(f.mimetype).append(":").append(f.flag).append(":");
					if (f.value != null) {
						sb.append(f.toString());
					}
					sb.append('\n');
				}
			}
		}
		return (ifindPhone ? sb.toString() : null);
	}

	/**
	 * 排除图片后在计算校验码
	 * 
	 * @param fetchFromOrTo
	 */
	private void removePhotoField(List<Field> fetchFromOrTo) {
		for (int i = fetchFromOrTo.size() - 1; i >= 0; i--) {
			if ("IMAGE".equals(fetchFromOrTo.get(i).mimetype)) {
				fetchFromOrTo.remove(i);
			}
		}
	}
	
	/**
	 * 合并2个联系人
	 * 
	 * @param fromFields
	 * @param targetContactId
	 */
	private List<Field> mergeContact(List<Field> fromFields, int targetContactId) {
		// The source's id and star state come from its first field.
		int srouceContactId = fromFields.get(0).cid;//迁移前原联系人Cid
		int sourceStared = fromFields.get(0) == null? 0: fromFields.get(0).stared;
		Contact targetContact = queryTargetContact(targetContactId);
		List<Field> toFields = targetContact.fields;
		// A target with no data rows, such as one the query did not find, cannot be merged; null
		// makes the caller record the source instead.
		if(toFields.size() == 0){
			return null;
		}
		
		String targetServerId = toFields.get(0) == null ? null : toFields.get(0).sid;//原联系人sid
		int targetStared = toFields.get(0) == null? 0:toFields.get(0).stared;
		List<Field> addFields = new ArrayList<Field>();
		for (Field fromField : fromFields) {
			if ("NAME".equalsIgnoreCase(fromField.mimetype) || "NICKNAME".equalsIgnoreCase(fromField.mimetype)) {
				continue; //排除同姓名不同的字段也是重复校验码判定的范畴无需合并
			}
			
			boolean ifind = false;
			for (Field toField : toFields) {
				// Only target fields with the same mimetype and non-null values are compared.
				if (null == toField.mimetype
						|| null == toField.value
						|| null == fromField.value
						|| !toField.mimetype.equals(fromField.mimetype)) {
					continue;
				}
				// Any target IMAGE blocks the source image, so the target keeps its own photo;
				// other fields match on case-insensitive text.
				if ("IMAGE".equals(toField.mimetype)) {
					ifind = true; //目标已有图片字段则不再添加
					break;
				} else {
					if (toField.toString().equalsIgnoreCase(fromField.toString())) {
						ifind = true; 
						break;
					}
				}
			}
			
			// Unmatched source fields are rewritten in place to carry the target's cid, sid and
			// star flag.
			if(!ifind){
				fromField.cid = targetContactId;
				fromField.sid = targetServerId;
				fromField.stared = targetStared;
				addFields.add(fromField);
			}
		}
		// Starring is only raised: the target becomes starred when the source is starred and the
		// target is not.
		return mergeContactFields(targetContactId,srouceContactId, addFields, toFields,
				targetContact.starred == 0 && sourceStared == 1);
	}

	/**
	 * 查询目标需要被合并的联系人
	 * @param targetContactId
	 * @return
	 */
	private Contact queryTargetContact(int targetContactId) {
		final Contact contact = new Contact();
		// The visitor returns false, so only the first contact visited is copied.
		this.contactDao.traverseContact(new RawContactDao.ContactVisitor() {
			
			@Override
			public boolean onVisit(RawContact rawContact, List<Data> datas, int cur,
					int total) {
				contact._id = rawContact._id;
				contact.starred = rawContact.starred;
				contact.sourceid = rawContact.sourceid;
				for (Data data : datas) {
					Field f = Field.newInstance(data);
					if (f != null) {
						contact.fields.add(f);
					}
				}
				return false;
			}
		}, String.valueOf(targetContactId));
		return contact;
	}

	/**
	 * 
	 * @param targetContactId
	 * @param srouceContactId
	 * @param addFields
	 * @param toFields
	 * @param updateStarred
	 * @return
	 */
	private List<Field> mergeContactFields(int targetContactId,int srouceContactId,
			List<Field> addFields, List<Field> toFields, boolean updateStarred) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// The added fields are appended to toFields before the batch runs; on failure that list is
		// not returned.
		if (addFields.size() > 0) {
			Contact c = new Contact();
			c._id = targetContactId;
			c.fields.addAll(addFields);
			contactDao.buildCreateFieldsOpertions(ops, c);
			toFields.addAll(addFields);
		}

		if (updateStarred) {
			RawContact rc = new RawContact();
			rc._id = targetContactId;
			rc.starred = 1;
			ops.add(contactDao.newUpdateOpertion(rc, "starred"));
		}
		// The source is logically deleted in the same batch as the field additions. Its sid is
		// cleared only after the batch succeeds, outside the batch.
		ops.add(contactDao.newLogicalDeleteOpertion(srouceContactId)); // 请注意逻辑删除
		// digestDBBatchOperation returns null on an exception, which the caller treats as no
		// merge.
		if (digestDBBatchOperation(ops) == null) {
			return null;
		}
		contactDao.deleteContactGSid(srouceContactId);
		checksumMergedCids.add(srouceContactId);
		return toFields;
	}
	
	private CheckSumVO getCheckSumObject(List<Field> fields){
		// The first field belongs to the target, because the list is the target's fields followed
		// by the re-pointed additions, so the object is built for the target cid.
		RawContact rawContact = RawContact.build(fields.get(0));
		int photos = 0;
		for(Field field:fields){
			if("IMAGE".equals(field.mimetype)){
				// Here photos is a 0 or 1 flag, not a count.
				photos = 1;
				break;
			}
		}
		String[] checksum = computeChecksum(rawContact, fields);
		return CheckSumVO.build(rawContact, checksum,photos);
	}
	
	private ContentProviderResult[] digestDBBatchOperation(
			List<ContentProviderOperation> ops) {
		// Null or empty lists return null without touching the provider.
		if (ops != null && ops.size() > 0) {
			try {
				// The cast needs an ArrayList, which every caller in this class passes.
				ContentProviderResult[] results = context.getContentResolver()
						.applyBatch("com.android.contacts",
								(ArrayList<ContentProviderOperation>) ops);
				// The list is cleared on success and on failure, so failed operations are dropped,
				// not retried.
				ops.clear();
				return results;
			} catch (Exception e) {
				e.printStackTrace();
				ops.clear();
			}
		}
		return null;
	}
	
	protected void batchCommit(List<ContentProviderOperation> ops) {
		int opsLength = ops.size();
		if (opsLength > 0) {
			// Example: 250 operations give times 2 (indexes 0 to 99 and 100 to 199) and mod 50
			// (200 to 249); exactly 100 go in one batch. Each chunk is a copy, and a failing chunk
			// does not stop the next.
			if (opsLength > DB_COMMIT_SIZE) {
				// This indicates remainder operations
				int mod = opsLength % DB_COMMIT_SIZE;
				// This indicates times batch is committed;
				int times = opsLength / DB_COMMIT_SIZE;
				for (int t = 0; t < times; t++) {
					digestDBBatchOperation(new ArrayList<ContentProviderOperation>(ops
							.subList(t * DB_COMMIT_SIZE, (t + 1) * DB_COMMIT_SIZE)));
				}
				if (mod > 0) {
					digestDBBatchOperation(new ArrayList<ContentProviderOperation>(ops
							.subList(times * DB_COMMIT_SIZE, opsLength)));
				}
			} else {
				digestDBBatchOperation(ops);
			}
		}
	}
	/**
	 * Gets the 1-based row index and the total for each recognized data row; this class always
	 * passes a null bundle.
	 */
	public interface StepProgressListener {

		public void onStepProgress(int cur, int total, Bundle bundle);

	}

	/**
	 * Set before a build to receive progress; null turns it off.
	 */
	public void setStepProgressListener(StepProgressListener stepProgressListener) {
		this.stepProgressListener = stepProgressListener;
	}
}
