/*
 * Restores contacts and groups from an SD-card package into the device's contact store. start
 * opens the package with PackageFileReader and prepares local checksums. It then passes each JSON
 * entry to importContactFromJson, which queues creation of missing groups before converting the
 * contacts. GROUP fields are rewritten from titles to local group ids. A contact whose full
 * checksum already exists locally is skipped, one whose core checksum matches a local contact has
 * that contact's fields replaced, and any other is inserted. Operations build up in a list and go
 * to digestDBBatchOperation once the list passes DFT_DB_COMMIT_SIZE, with leftovers applied at the
 * end of each entry.
 */
package com.lenovo.leos.cloud.sync.row.contact.sdcard;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.row.common.sdcard.io.PackageFileReader;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.contact.dao.GroupDao;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.Group;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.CheckSumVO;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.Contact;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.field.Field;
import com.lenovo.leos.cloud.sync.row.contact.protocol.v2.Visitor;
import com.lenovo.leos.cloud.sync.row.contact.sdcard.vo.ContactExportResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class ImportSDCardTask extends SDCardTaskAdapter{

    /**
     * The list is passed on once it holds more than this after an item is added. A single contact
     * can add several operations, so a batch may go past 51.
     */
    private static final int DFT_DB_COMMIT_SIZE = 50;
    private static final String TAG = "ImportSDCardTask";
	
    private String fileName = null;
    
    /**
     * Maps group titles to local group ids. loadGroupMap refills it without clearing it, and it is
     * used both to skip existing groups and to resolve contacts' group fields.
     */
    Map<String, Integer> groupName2Id = new HashMap<String, Integer>();
    
    private PackageFileReader reader;
    
    /**
     * Contacts processed across all entries, used as the progress numerator.
     */
    int currentProgress = 0;
    
    public ImportSDCardTask(Context context){
    	super(context);
    }
	
	public ImportSDCardTask(Context context,String fileName){
		super(context);
		this.fileName = fileName;
	}

	/**
	 * Result codes: 8 for a missing file, 1 for cancel, and 2 for I/O, JSON or any other failure.
	 * Unlike export, nothing is deleted on failure.
	 */
	@Override
	public int start() {
		
		startTime = System.currentTimeMillis();
		
		try {
		    reader = new PackageFileReader(fileName);
			if(!reader.existsFile()){
				result = 8;
			}else{
				buildContactChecksum(context);
				importContactFromFile();
				if(isCancelled()){
					result = 1;
				}
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			ReaperUtil.traceThrowableLog(ioe);
			result = 2;
		}  catch (JSONException e) {
			e.printStackTrace();
			result = 2;
		} catch (UserCancelException e) {
			result = 1;
		} catch (Exception e) {
			result = 2;
			e.printStackTrace();
			ReaperUtil.traceThrowableLog(e);
		} finally {
			endTime = System.currentTimeMillis();
			reaperRecord("PCMSDcardContact", "SCTR", currentUser, result, endTime - startTime);
			notifyFinish();
			Log.d("ImportSDCardTask", "import time:"+(endTime - startTime) / 1000);
		}
		return result;
	}

	private void importContactFromFile() throws Exception {
		reader.read(new PackageFileReader.ReaderCallback(){
			@Override
			public void onReadEntry(String json) throws Exception{
				// Cancellation is checked before each entry and thrown, so it propagates out of
				// reader.read to start as result 1.
				if(isCancelled()){
					throw new UserCancelException();
				}
				importContactFromJson(json);
			}});
	}
	
	/**
	 * 处理多块分导入分别处理，重复数据由checksum准备跳过
	 * @param json
	 * @throws JSONException 
	 * @throws UserCancelException 
	 */
	private void importContactFromJson(String json) throws JSONException, UserCancelException{
		// Each entry is handled as its own chunk, with groups first so the contacts' GROUP fields
		// can resolve. Contacts repeated in more than one chunk are caught later by the checksum
		// comparison.
		ContactExportResult result = new ContactExportResult(json);
		importGroups(result);
		importContacts(result);
	}
	
	// 加载联系人分组信息
	private void loadGroupMap() {
		// Refills groupName2Id from the visible groups. Then a single clear-deleted-groups
		// operation is queued and applied right away, on every reload.
		groupDao.traverseVisiableGroup(new GroupDao.GroupVisitor(){
			@Override
			public boolean onVisit(Group group, int cur, int total) {
				groupName2Id.put(group.title, group._id);
				return !isCancelled();
			}}
		);
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(groupDao.newClearDeletedGroups());
		digestDBBatchOperation(ops);
	}


	// 处理JSON数据的分组的导入功能
	private void importGroups(ContactExportResult result) {
		
		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		
		// Reloading here lets groups created by earlier entries count as existing.
		loadGroupMap();
		
		result.traverseGroups(new Visitor(){
			@Override
			public boolean onVisit(Bundle bundle) {
				importOneGroup(bundle, ops);
				if(ops.size() > DFT_DB_COMMIT_SIZE){
					digestDBBatchOperation(ops);
				}
				return !isCancelled();
			}});
		
		if(ops.size() > 0){
			digestDBBatchOperation(ops);
		}
	}

	/**
	 * Only titles (key "n") missing from the map get a create operation. The map is not updated
	 * until the next reload, so a title repeated in one entry is queued each time it appears.
	 */
	protected void importOneGroup(Bundle bundle,
			ArrayList<ContentProviderOperation> ops) {
		String title = bundle.getString("n");
		Integer cid = groupName2Id.get(title);
		if(cid ==null){
			Group g = new Group();
			g.title = title;
			ops.add(groupDao.newCreateOpertion(g));
		}
	}
	
	private void importContacts(ContactExportResult result) throws UserCancelException {
		
		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		
		// Reloading after the group batch makes ids of newly created groups resolvable in
		// filterGroupFields.
		loadGroupMap();
		
		result.traverseContacts(new Visitor(){
			@Override
			public boolean onVisit(Bundle bundle){
				importOneContact(bundle, ops);
				if(ops.size() > DFT_DB_COMMIT_SIZE){
					 digestDBBatchOperation(ops);
				}
				return !isCancelled();
			}});
		
		if(ops.size() > 0){
			digestDBBatchOperation(ops);
		}
	}

	private void importOneContact(Bundle bundle,	ArrayList<ContentProviderOperation> ops) {
		// The bundle carries the Contact under "ct" and the total under "local_number". For
		// example, 30 processed of 120 gives 25, which becomes main progress 40.
		Contact c = (Contact) bundle.get("ct");
		int total = bundle.getInt("local_number");
		currentProgress ++;
		notifyMainProgress((currentProgress * 100 / total));
		filterGroupFields(c);
		CheckSumVO protoChecksumVo = computeImportChecksum(c);
		// A full checksum equal to any local contact's means an exact duplicate, and no operations
		// are built for it.
		if(!allChecksumVOMapV3.containsValue(protoChecksumVo)){
			buildContactRestoreOperations(ops, c );
		}
	}
	
	/**
	 * The checksum is computed on a throwaway RawContact that carries only starred, so the
	 * comparison covers the starred flag and the fields.
	 */
	private CheckSumVO computeImportChecksum(Contact c) {
		RawContact rawContact = new RawContact();
		rawContact.starred = c.starred;
		String[] checksum = computeChecksum(rawContact, c.fields);
		return buildCheckSumVO(rawContact, checksum, Collections.EMPTY_LIST);
	}
	
	/**
	 * Rewrites each GROUP field's value from a title to a local group id. If the title is unknown,
	 * the group is created at once and the map reloaded. Fields that still can't be resolved are
	 * collected and removed after the loop, because removing during the for-each would throw
	 * ConcurrentModificationException.
	 */
	protected void filterGroupFields(Contact c) {
		List<Field> fields = c.fields;
		List<Field> removedFileds = new ArrayList<Field>();
		
		for (Field f:fields){
			if("GROUP".equalsIgnoreCase(f.mimetype)){
				String title = (String)f.value;
				f.value = groupName2Id.get(title);
				if(f.value == null || TextUtils.isEmpty(f.value.toString())){
					Group g = new Group();
					g.title = title;
					groupDao.createGroup(g);
					
					loadGroupMap();
					
					f.value = groupName2Id.get(title);
					if(f.value == null || TextUtils.isEmpty(f.value.toString())){
						removedFileds.add(f);
					}
				}
			}
		}
		
		for (Field rf:removedFileds){
			fields.remove(rf);
		}
	}

    /**
     * 通过核心checksum来对比同一联系人
     * 
     * @param ops
     * @param contact
     */
    private void buildContactRestoreOperations(ArrayList<ContentProviderOperation> ops, Contact contact) {
        // The core checksum is computed over a copy of the field list.
        ArrayList<Field> fields = new ArrayList<Field>(contact.fields);
        
        String coreKey = computeCoreChecksum(fields);
        Integer clientId = getCidByCoreChecksumKey(coreKey);
        // A null or non-positive id means no local contact shares the core checksum, so the
        // contact is inserted. Otherwise that local contact is updated.
        if(clientId == null || clientId <=0){
                opAddCount++;
                restoreAddContact(ops, contact);
        }else{
            opUpdateCount++;
            restoreDiffContact(ops, contact, clientId);
        }
    }


    private void restoreAddContact(ArrayList<ContentProviderOperation> ops,
            Contact contact) {
        if (contact.fields.size() == 0) { // 只有名字的联系人，添加到号码字段去
            Field f = Field.newInstance("PHONE");
            f.value = " ";
            contact.fields.add(f);
        }
        contactDao.buildCreateContactOpertions(ops, contact);
    }


    /**
     * Replaces the local contact's data: all its fields are deleted and recreated from the backup,
     * then only the starred column is updated.
     */
    private void restoreDiffContact(ArrayList<ContentProviderOperation> ops,
            Contact contact, Integer cid) {
        contact._id = cid;
        contactDao.buildDeleteAllFieldsOpertions(ops,contact);
        contactDao.buildCreateFieldsOpertions(ops,contact);
        RawContact rawcontact = new RawContact();
        rawcontact._id = contact._id;
        rawcontact.starred = contact.starred;
        ops.add(contactDao.newUpdateOpertion(rawcontact,"starred"));
    }

	

	@Override
	public String getStatusDiscription(int status) {
		return "正在从SD卡导入";
	}

	@Override
	protected void getUserActionFinish() {
		
	}

	@Override
	protected void getUserActionCancel() {
		
	}
}
