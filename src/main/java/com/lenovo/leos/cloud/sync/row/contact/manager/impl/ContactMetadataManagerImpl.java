/*
 * Compares the device's raw contacts with the per-user sync records kept by PrivateContactData to
 * find what a backup would add, update or delete, and turns the result into counts or display
 * summaries. checkBackup walks every contact to count all changes, while checkNeedBackup stops at
 * the first change and only answers yes or no. checkPrepareLocal returns id lists under the keys
 * "ptadd", "ptmodif" and "ptdelete". getPrepareMetadata reads that same map, building add and
 * update details from the local contact store and delete details from a server revert request. The
 * class holds no fields; all state lives in PrivateContactData, SettingTools and the contact DAO.
 */
package com.lenovo.leos.cloud.sync.row.contact.manager.impl;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.row.common.task.vo.BackupResult;
import com.lenovo.leos.cloud.sync.row.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.row.common.util.GzipUtil;
import com.lenovo.leos.cloud.sync.row.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.sync.row.contact.dao.impl.ConatctDaoFactory;
import com.lenovo.leos.cloud.sync.row.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.Data;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.sync.row.contact.manager.ContactMetadataManager;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.CheckSumVO;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.Contact;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.PrepareOperationContact;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.field.Field;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.field.Phone;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.field.StructuredName;
import com.lenovo.leos.cloud.sync.row.contact.protocol.v2.ContactRestoreRequest;
import com.lenovo.leos.cloud.sync.row.contact.protocol.v2.ContactRestoreResponse;
import com.lenovo.leos.cloud.sync.row.contact.protocol.v2.Visitor;
import com.lenovo.leos.cloud.sync.row.contact.task.builder.ContactChecksumBuilder;
import com.lenovo.leos.cloud.sync.row.contact.util.ContactUtil;
import com.lenovo.lsf.lenovoid.LenovoIDApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state; each call creates its own DAO and checksum builders.
 */
public class ContactMetadataManagerImpl implements ContactMetadataManager {
	
	@Override
	public BackupResult checkBackup(Context context){
		String currentUser = Utility.getUserName(context);

		RawContactDao dao = ConatctDaoFactory.newRawConatactDao(context);
		final BackupResult info = new BackupResult();
		
		String lastSyncUser = SettingTools.readString(context, "CONTACT_LAST_SYNC_USER", "-1");
		if(currentUser != null && currentUser.equalsIgnoreCase(lastSyncUser)){
			info.backuped = true;
		}
		
		// Without a signed-in user or any saved record for that user, the method returns before
		// walking contacts, so opUpdate and opDelete stay zero.
		if (TextUtils.isEmpty(currentUser)
				|| (!PrivateContactData.containsContactSid(context, currentUser))) {
			// 首次备份,增加数为通讯录条数
			String contactNum = ContactUtil.doQueryLocalContactNumber(context);
			// The count arrives as text; an empty or non-numeric value becomes "0" so parseInt
			// cannot throw, e.g. "" gives opAdd 0.
			if (TextUtils.isEmpty(contactNum)
					|| (!TextUtils.isDigitsOnly(contactNum))) {
				contactNum = "0";
			}
			info.opAdd = Integer.parseInt(contactNum);
			return info;
		}

		// tempIds starts as every contact id saved at the last sync, and the walk removes each id
		// it meets, so the ids left over have disappeared from the device and count as deletions.
		// Example: saved {1,2,3} with only 1 and 2 seen leaves {3}, adding one deletion.
		final Set<Integer> tempIds = new HashSet<Integer>();
		Map<Integer, String> contactMap = new HashMap<Integer, String>(
				PrivateContactData.getClonedContactData(context, currentUser));
		if (contactMap != null) {
			Set<Integer> allIds = contactMap.keySet();
			for (Integer id : allIds) {
				tempIds.add(id);
			}
		}
		
		dao.traverseContact(new RawContactDao.ContactVisitor() {
            
            @Override
            public boolean onVisit(RawContact contact, List<Data> datas, int cur, int total) {
                 // A contact with no source id has never been uploaded, so it counts as an
                 // addition unless it is flagged deleted.
                 if (TextUtils.isEmpty(contact.sourceid)) {
                     if(contact.deleted == 0){
                         info.opAdd++;
                     }
                 } else {
                     info.backuped = true;
                     Integer savedVersion = PrivateContactData.getRawContactVersion(
                             context, contact._id, currentUser);
                     tempIds.remove(contact._id);
                     // Only contacts whose version differs from the saved one are examined
                     // further; with no saved version nothing is counted. Deleted ones count as
                     // deletions, and the others count as updates when the data checksum check
                     // returns true.
                     if (savedVersion != null
                             && contact.version != savedVersion
                             .intValue()) {
                         if(contact.deleted == 0) {
                             if (checkContactBeModifiedByData(context, contact, datas)){
                                 info.opUpdate++;
                             }
                         } else {
                             info.opDelete++;
                         }
                     }
                 }
                 
                 // Returning true keeps the walk going so that every contact is counted.
                 return true;
             }
        }, null, null);
		info.opDelete += tempIds.size();
		return info;
	}
	
	/**
	 * Builds Field objects from the data rows, computes the two checksum strings for them, and
	 * compares them with the CheckSumVO the builder produces for the same contact id. Returns
	 * false when there are no data rows, no stored checksum, or the builder throws
	 * UserCancelException.
	 */
	private boolean checkContactBeModifiedByData(Context context, RawContact contact, List<Data> datas){
		ContactChecksumBuilder checksum = new ContactChecksumBuilder(context,null);
		if(datas.size() > 0){    
		    List<Field> contactField = new ArrayList<Field>();
		    for(Data d : datas){
		        Field field = Field.newInstance(d);
		        if(field != null){
		            contactField.add(field);
		        }
		    }
		    // checkCodes[0] is matched against alger and checkCodes[1] against crc.
		    String[] checkCodes = checksum.computeChecksum(contact, contactField);
		    try {
		        Map<Integer, CheckSumVO> checksumMap = checksum.buidChecksum(String
		                .valueOf(contact._id)).allContactChecksumObjectMap;
		        CheckSumVO savedChecksumVo = checksumMap.get(contact._id);
		        if(savedChecksumVo != null && savedChecksumVo.alger.equals(checkCodes[0]) && savedChecksumVo.crc.equals(checkCodes[1])){
		            return true;
		        }
		    } catch (UserCancelException e) {
		        e.printStackTrace();
		    }
		}
	    return false;
	}
	
	/**
	 * Compares the checksum the builder computes for this contact id with the one cached by
	 * PrivateContactData.getContactChecksumMap(). Returns true only when both exist and differ, so
	 * a contact missing from either side counts as unmodified.
	 */
	private boolean checkContactBeModified(Context context, RawContact contact){
		ContactChecksumBuilder checksum = new ContactChecksumBuilder(context,null);
		try {
		    Map<Integer, CheckSumVO> checksumMap = checksum.buidChecksum(String
		            .valueOf(contact._id)).allContactChecksumObjectMap;
		    CheckSumVO checksumVo = checksumMap.get(contact._id);
		    CheckSumVO savedChecksumVo = (CheckSumVO) PrivateContactData.getContactChecksumMap().get(
		            contact._id);
		    if(checksumVo != null && savedChecksumVo != null){
	            if(!checksumVo.equals(savedChecksumVo)){
	                return true;
	            }
	        }
	    } catch (UserCancelException e) {
	        e.printStackTrace();
	    }
		return false;
	}
	
	@Override
	public boolean checkNeedBackup(Context context) {
		BackupResult backupResultFromDao = checkNeedBackupResult(context);
		return check(backupResultFromDao);
	}

	/**
	 * A null result, or all three counts at zero, means there is nothing to back up.
	 */
	private boolean check(BackupResult backupResultFromDao) {
		return (backupResultFromDao != null) 
				&& (backupResultFromDao.opAdd != 0 
					|| backupResultFromDao.opUpdate != 0 
					|| backupResultFromDao.opDelete != 0);
	}
	
	/**
	 * Runs the same checks as checkBackup, but over raw contacts without their data rows, and the
	 * visitor returns false at the first addition, update or deletion. The totals therefore serve
	 * only check(), which tells no change from some change.
	 */
	private BackupResult checkNeedBackupResult(Context context) {

		String currentUser = Utility.getUserName(context);
		
		RawContactDao dao = ConatctDaoFactory.newRawConatactDao(context);
		
		final BackupResult info = new BackupResult();
		
		String lastSyncUser = SettingTools.readString(context, "CONTACT_LAST_SYNC_USER", "-1");
		
		if(currentUser != null && currentUser.equalsIgnoreCase(lastSyncUser)){
			info.backuped = true;
		}
		
		if (TextUtils.isEmpty(currentUser)
				|| (!PrivateContactData.containsContactSid(context, currentUser))) {
			// 首次备份,增加数为通讯录条数
		    String contactNum = ContactUtil.doQueryLocalContactNumber(context);
			if(TextUtils.isEmpty(contactNum) || (!TextUtils.isDigitsOnly(contactNum))) {
				contactNum = "0";
			}
			info.opAdd = Integer.parseInt(contactNum);
			return info;
		}
		
		final Set<Integer> tempIds = new HashSet<Integer>();
		Map<Integer, String> contactMap = new HashMap<Integer, String>(
				PrivateContactData.getClonedContactData(context, currentUser));
		if (contactMap != null) {
			Set<Integer> allIds = new HashSet<Integer>(contactMap.keySet());
			for (Integer id : allIds) {
				tempIds.add(id);
			}
		}

		// the visitor stops the traversal as soon as one change has been found
		dao.traverseRawContacts(new RawContactDao.RawContactVisitor() {

			@Override
			public boolean onVisit(RawContact contact, int cur, int total) {
				if (TextUtils.isEmpty(contact.sourceid)) {
				    if(contact.deleted == 0){
				        info.opAdd++;
				        // Returning false ends the traversal here, because one unsynced contact is
				        // enough to need a backup.
				        return false;
				    }
				    // Deleted contacts that were never uploaded are ignored and the walk
				    // continues.
				    return true;
				}
				info.backuped = true;
				Integer savedVersion = PrivateContactData
						.getRawContactVersion(context, contact._id,currentUser);
				tempIds.remove(contact._id);
				if (savedVersion != null
						&& contact.version != savedVersion
								.intValue()) {
				    if(contact.deleted != 0) {
				        info.opDelete ++;
				        return false;
				    }
				    // Unlike checkBackup, modification is decided by checkContactBeModified
				    // against the cached checksum map.
				    if(checkContactBeModified(context, contact)) {
				        info.opUpdate++;
				        return false;
				    }
					return true;
				}
				return true;
			}
		}, null, null);
		// Every saved id the walk did not remove counts as a deletion, including ids not reached
		// because of an early stop.
		for (Integer integer : tempIds) {
			info.opDelete++;
		}
		return info;
	}
	
	@Override
	public Map<String, List<Integer>> checkPrepareLocal(final Context context) {
		String currentUser = Utility.getUserName(context);

		RawContactDao dao = ConatctDaoFactory.newRawConatactDao(context);
		
		final List<Integer> opAdd = new ArrayList<Integer>();
		final List<Integer> opUpdate = new ArrayList<Integer>();
		final List<Integer> opDelete = new ArrayList<Integer>();
		
        if (!TextUtils.isEmpty(currentUser)
                && (PrivateContactData.containsContactSid(context, currentUser))) {

            final Set<Integer> tempIds = new HashSet<Integer>();
            Map<Integer, String> tmpContactMap = new HashMap<Integer, String>(
                    PrivateContactData.getClonedContactData(context, currentUser));
            if (tmpContactMap != null) {
                Set<Integer> allIds = new HashSet<Integer>(tmpContactMap.keySet());
                for (Integer id : allIds) {
                    tempIds.add(id);
                }
            }
            dao.traverseRawContacts(new RawContactDao.RawContactVisitor() {

                @Override
                public boolean onVisit(RawContact contact, int cur, int total) {
                    if (TextUtils.isEmpty(contact.sourceid)) {
                        if (contact.deleted == 0) {
                            opAdd.add(contact._id);
                        }
                        return true;
                    }
                    Integer savedVersion = PrivateContactData
                            .getRawContactVersion(context, contact._id,currentUser);
                    tempIds.remove(contact._id);
                    if (savedVersion != null
                            && contact.version != savedVersion
                                    .intValue()) {
                        if (contact.deleted == 0) {
                            if(checkContactBeModified(context, contact)){
                                opUpdate.add(contact._id);
                            }
                            return true;
                        }
                        // Integer.valueOf throws NumberFormatException if the source id is not
                        // numeric.
                        opDelete.add(Integer.valueOf(contact.sourceid));
                        return true;
                    }
                    return true;
                }
            }, "deleted=0", null);
            // Saved ids no longer on the device are mapped back to their source ids; ids with no
            // stored source id are dropped.
            for (Integer cid : tempIds) {
                String sid = PrivateContactData.getContactSid(context, cid, currentUser);
                if(!TextUtils.isEmpty(sid)){
                    opDelete.add(Integer.valueOf(sid));
                }
            }
        }
		
		// getPrepareMetadata and its helpers read these same three keys back.
		Map<String,List<Integer>> resultInfo = new HashMap<String, List<Integer>>();
		resultInfo.put("ptadd", opAdd);
		resultInfo.put("ptmodif", opUpdate);
		resultInfo.put("ptdelete", opDelete);
		return resultInfo;
	}

	@Override
	public Map<String, List<PrepareOperationContact>> getPrepareMetadata(
			Context context, 
			Map<String, List<Integer>> checkPrepareBackupInfo) throws Exception {

		
		Map<String, List<PrepareOperationContact>> resultMap = new HashMap<String, List<PrepareOperationContact>>();
		
		if(checkPrepareBackupInfo == null){
			return resultMap;
		}
		buildAddUpdateMetadata(context, checkPrepareBackupInfo, resultMap);
		buildDeleteMetadata(context, checkPrepareBackupInfo, resultMap);
		
		return resultMap;
	}

	
	/**
	 * Posts the source ids to delete to "v4/revert.action" over SSL with gzip. Only on HTTP 200
	 * does it ungzip the body as UTF-8 and store the parsed contacts under "ptdelete"; any other
	 * status leaves that key out of the result.
	 */
	private void buildDeleteMetadata(Context context,
			Map<String, List<Integer>> checkPrepareBackupInfo,
			Map<String, List<PrepareOperationContact>> resultMap) throws Exception {
		List<Integer> opDelete = checkPrepareBackupInfo.get("ptdelete");
		if(opDelete == null || (opDelete != null && opDelete.size() == 0)){
			return ;
		}
		
		// The request carries the device id from LenovoIDApi and the PID along with the id array.
		String deviceId = LenovoIDApi.getDeviceId(context);
		String pid = Utility.getPID(context);
		final ContactRestoreRequest requestBody =  new ContactRestoreRequest(deviceId, pid);
		requestBody.addContactArray(opDelete);
		
		String requestUrl = "v4/revert.action?gzip=true";
		
		HttpURIMaker revertUriMaker = Utility.getContactURIMaker(context,requestUrl);
		revertUriMaker.setSSL(true);
		
		HttpResponse response = BaseNetWorker.doPostResponse(context, revertUriMaker,
				requestBody.toString(), true);
		StatusLine statusLine = response.getStatusLine();
		if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
		    String content = new String(GzipUtil.ungzip(
                    response.getEntity().getContent()), "UTF-8");
		    final ContactRestoreResponse restoreResponse = new ContactRestoreResponse(
		            content);
		    List<PrepareOperationContact> delList = buildDelRestoreContact(context,
		            restoreResponse);
		    resultMap.put("ptdelete", delList);
        }
	
	}

	/**
	 * Walks the contacts in the server response, each supplied in a Bundle under "ct", and
	 * summarises them; a null response gives an empty list.
	 */
	private List<PrepareOperationContact> buildDelRestoreContact(
			final Context context, final ContactRestoreResponse restoreResponse) {
		final List<PrepareOperationContact> delList = new ArrayList<PrepareOperationContact>();
		if(restoreResponse != null){
			restoreResponse.traverseContacts(new Visitor() {
				@Override
				public boolean onVisit(Bundle bundle) {
					Contact c = (Contact)bundle.get("ct");
					String sourceid = c.sourceid;
					PrepareOperationContact prepareOperationContact = getPrepareOperationContact(context, c);
					// A summary is kept only if it has a phone number or a display name.
					if(!TextUtils.isEmpty(prepareOperationContact.phoneNum) || !TextUtils.isEmpty(prepareOperationContact.display_name)){
						delList.add(prepareOperationContact);
					}
					return true;
				}

				// Takes the first Phone field as the number and the last StructuredName, parsed
				// from its JSON value, as the name. A name that fails to parse is logged and
				// skipped, and a missing name falls back to the "no name" string resource.
				private PrepareOperationContact getPrepareOperationContact(
						Context context, Contact c) {
					PrepareOperationContact prepareOperationContact = new PrepareOperationContact();
					List<Field> fieldList = c.fields;
					for (Field field : fieldList) {
						prepareOperationContact._id = c._id;
						if(field instanceof Phone){
							if(TextUtils.isEmpty(prepareOperationContact.phoneNum)){
								Phone phone = (Phone) field;
								prepareOperationContact.phoneNum = phone.value.toString();
							}
						} else if(field instanceof StructuredName){
							StructuredName name = (StructuredName) field;
							try {
								JSONObject jsonName = new JSONObject(name.value.toString());
								String displayName = ContactUtil.parseContactDisplayName(jsonName);
								prepareOperationContact.display_name = displayName;
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					
					if(TextUtils.isEmpty(prepareOperationContact.display_name)){
						String noName = context.getString(R.string.contact_po_no_name);
						prepareOperationContact.display_name = noName;
					}
					return prepareOperationContact;
				}
			});
		}
		return delList;
	}

	/**
	 * Joins all add and update ids into one comma list led by "-1", e.g. add [5] and update [8]
	 * give "-1,5,8". Both lists must be non-null.
	 */
	private void buildAddUpdateMetadata(
	        Context context,
	        Map<String, List<Integer>> checkPrepareBackupInfo,
	        Map<String, List<PrepareOperationContact>> resultMap) {
		List<Integer> opAdd = checkPrepareBackupInfo.get("ptadd");
		List<Integer> opUpdate = checkPrepareBackupInfo.get("ptmodif");
		
		StringBuilder builder = new StringBuilder();
		builder.append("-1");

		for (Integer cid : opAdd) {
			builder.append(',')
					.append(cid);
		}
		for (Integer cid : opUpdate) {
			builder.append(',')
					.append(cid);
		}
		
		// "-1" alone has length 2, so a longer string means at least one id was appended; with no
		// ids there is no lookup, and neither "ptadd" nor "ptmodif" is put.
		if(builder.length() > 2) {
        	buildContactDatas(context, opAdd, opUpdate, builder.toString(), resultMap);
        }
		
	}
	
	/**
	 * Reads the visible contacts for the id list and builds a summary for each. A summary goes in
	 * the add list if its id is in opAdd and in the update list otherwise, and both lists are
	 * stored even when empty.
	 */
	private void buildContactDatas(final Context context,
	        final List<Integer> opAdd, final List<Integer> opUpdate,
	        String ids, Map<String, List<PrepareOperationContact>> resultMap) {	    
	    final List<PrepareOperationContact> addList = new ArrayList<PrepareOperationContact>();
	    final List<PrepareOperationContact> updateList = new ArrayList<PrepareOperationContact>();
	    RawContactDao dao = ConatctDaoFactory.newRawConatactDao(context);
	    dao.fastTraverseVisibleContact(new RawContactDao.ContactVisitor() {
           
            @Override
            public boolean onVisit(RawContact contact, List<Data> datas, int cur, int total) {
                PrepareOperationContact operationContact = new PrepareOperationContact();
                String email = null;
                for(Data data : datas){
                    Field field = Field.newInstance(data);
                    if(field == null){
                        continue;
                    }
                    
                    // Scanning stops once both a number and a name are found, so an email that
                    // appears later is never read.
                    if(!TextUtils.isEmpty(operationContact.phoneNum) && !TextUtils.isEmpty(operationContact.display_name)){
                        break;
                    }
                    
                    // The name is parsed from the field's JSON value; a parse failure is logged
                    // and leaves the name empty.
                    if("NAME".equals(field.mimetype)){
                        JSONObject jsonName;
                        try {
                            jsonName = new JSONObject(field.value.toString());
                            String displayName = ContactUtil.parseContactDisplayName(jsonName);
                            operationContact.display_name = displayName;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }else if ("PHONE".equals(field.mimetype)) {
                        // Only the first phone number is kept.
                        if (TextUtils.isEmpty(operationContact.phoneNum)) {
                            operationContact.phoneNum = field.value.toString();
                        }
                    }else if("EMAIL".equals(field.mimetype)){
                        // Each later email overwrites the earlier one; the last one read becomes
                        // the fallback for a contact with no phone.
                        email = field.value.toString();
                    }
                }
                if(TextUtils.isEmpty(operationContact.phoneNum)){
                    operationContact.phoneNum = email;
                }
                if(TextUtils.isEmpty(operationContact.display_name)){
                    String noName = context.getString(R.string.contact_po_no_name);
                    operationContact.display_name = noName;
                }
                
                int cid = contact._id;
                // contains on opAdd is a linear search, done once per contact.
                if(opAdd.contains(cid)){
                    addList.add(operationContact);
                }else{
                    updateList.add(operationContact);
                }
                
                return true;
            }
        }, ids);
	    resultMap.put("ptadd", addList);
        resultMap.put("ptmodif", updateList);
	}

}
