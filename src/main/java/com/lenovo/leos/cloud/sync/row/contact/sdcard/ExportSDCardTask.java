/*
 * Backs up the device's visible groups and contacts to a package file on the SD card. start checks
 * the local contact count, prepares checksums, collects groups into the shared groupMap, and then
 * walks the contacts. Each contact's fields are added to one ContactExportResult, which is flushed
 * through the PackageFileWriter as a numbered chunk whenever enough photos or contacts have built
 * up, and at the last contact. The metadata record goes out once, before the first contact, and
 * any nonzero result deletes the partly written file.
 */
package com.lenovo.leos.cloud.sync.row.contact.sdcard;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.row.common.sdcard.io.PackageFileWriter;
import com.lenovo.leos.cloud.sync.row.common.sdcard.vo.SdcardBackupMetaInfo;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.common.util.StreamUtil;
import com.lenovo.leos.cloud.sync.row.contact.dao.GroupDao;
import com.lenovo.leos.cloud.sync.row.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.Data;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.Group;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.field.Field;
import com.lenovo.leos.cloud.sync.row.contact.sdcard.vo.ContactExportResult;
import com.lenovo.leos.cloud.sync.row.contact.util.ContactPhotoProxy;
import com.lenovo.leos.cloud.sync.row.contact.util.ContactUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 导出联系人到SD卡的异步任务
 */
public class ExportSDCardTask extends SDCardTaskAdapter {

	
	/**
	 * Contact flush threshold: a chunk is written each time the running opAddCount reaches a
	 * multiple of this, e.g. after the 500th and 1000th contact.
	 */
	private static final int CONTACT_PAGE_NUMBER = 500;
	
	/**
	 * One writer is shared by every flush, by close in start and by the deletion in cancel and
	 * start.
	 */
	private PackageFileWriter writer = new PackageFileWriter(MODE_NAME,DFT_EXPORT_FORMAT);
	
	/**
	 * Names the package and is stored as backupTime in the metadata; it stays 0 when the
	 * one-argument constructor is used.
	 */
	private long fileNameTime;
	
	public ExportSDCardTask(Context context){
		super(context);
	}
	
	public ExportSDCardTask(Context context,long currentTimeMillis){
		super(context);
		this.fileNameTime = currentTimeMillis;
	}
	
	/**
	 * Runs the export on the calling thread and returns the result code. The finally block records
	 * timing, deletes the file on any nonzero result and calls notifyFinish, whichever path was
	 * taken.
	 */
	@Override
	public int start() {
		
		startTime = System.currentTimeMillis();
		
		try {
			String countstr = ContactUtil.doQueryLocalContactNumber(context);
			
			// A count of "0" returns 110 before anything is written, but the finally block still
			// runs.
			if("0".equals(countstr)){
				result  = 110;
				return result;
			}else{
				
				ContactExportResult export = new ContactExportResult();
                buildContactChecksum(context);
				// Groups must be collected first, because the contact visitor resolves each GROUP
				// field through groupMap, which is filled here.
				buildGroupsExportInfo(export);
				buildContactsExportInfo(export);
				writer.close();	
				// The visitors stop on cancel without throwing, so cancellation is caught here as
				// result 1, and that also triggers deletion in finally.
				if(isCancelled()){
					result = 1;	
				}
			}
		} catch (UserCancelException e) {
			result = 1;
			Log.d("butnet",	"ExportSDCardTask start exception",e);
		} catch (IOException e) {
			result = 7;
			Log.d("butnet",	"ExportSDCardTask start exception",e);
		} catch (Exception e) {
			Log.d("butnet",	"ExportSDCardTask start exception",e);
			ReaperUtil.traceThrowableLog(e);
			result = 2;
		} finally {
			endTime = System.currentTimeMillis();
			reaperRecord("PCMSDcardContact", "SCTB", currentUser, result, endTime - startTime);
			if(result != 0){
				try {
					writer.deleteFile(fileNameTime);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
			
			notifyFinish();
			Log.d("ExportSDCardTask", "export time:"+(endTime - startTime) / 1000);
		}
		
		return result;
	}

	// 针对分组部分的导出功能
	private void buildGroupsExportInfo(final ContactExportResult export) {
		// Each visible group is added to the export and indexed by _id; returning false stops the
		// traversal on cancel.
		groupDao.traverseVisiableGroup(new GroupDao.GroupVisitor(){
			@Override
			public boolean onVisit(Group group, int cur, int total) {
				export.addGroup(group);
				groupMap.put(group._id, group);
				return !isCancelled();
			}});
	}
	
	/**
	 * Replaces the field value with the contact's full photo, Base64-encoded with Base64.DEFAULT
	 * (line-wrapped). If no stream is returned, or any step throws, the field comes back with its
	 * original value.
	 */
	protected Field buildHDPhotoField(Field f){
		try{
			// f.cid is used to find the raw contact, and the photo is opened by that row's
			// contact_id.
			RawContact rawcontact = contactDao.queryRawContact(f.cid);
			InputStream os = ContactPhotoProxy.openContactPhotoInputStream(context, rawcontact.contact_id);
			if(os != null ){
				byte[] bytes = StreamUtil.readBytes(os);
				String base64String = Base64.encodeToString(bytes, Base64.DEFAULT);
				f.value = base64String;
			}
		}catch(Exception e){
			e.printStackTrace();
			ReaperUtil.traceThrowableLog(e);
		}
		return f;
	}
	
	
	//针对联系人部分的导出功能
	private void buildContactsExportInfo(final ContactExportResult export) {
		// This count becomes the total stored in the metadata and in every chunk. A non-numeric
		// string throws here, and start maps that to result 2.
		final int totalContact = Integer.parseInt(ContactUtil.doQueryLocalContactNumber(context));
		
		contactDao.fastTraverseVisibleContact(new RawContactDao.ContactVisitor(){
			// State kept across visits: photoCount resets after each flush, fileIndex numbers the
			// chunks from 0, and writeMeta makes the metadata go out once.
			int photoCount = 0;
			int fileIndex = 0;
			boolean writeMeta = false;
			
			@Override
			public boolean onVisit(RawContact contact, List<Data> datas,
					int cur, int total) {
				
				List<Field> fields = new ArrayList<Field>();
				List<Group> groups = new ArrayList<Group>();
				
				for(Data d:datas){
					
					Field f = Field.newInstance(d);
					
					if(f != null){
						// GROUP fields are not exported as fields. Their value is parsed as a
						// group id and looked up in groupMap. An unparsable value becomes 0, and
						// an unknown id is dropped.
						if("GROUP".equals(f.mimetype)){
							int cid = 0;
							try{
								cid = Integer.parseInt((String)f.value);
							}catch(Exception e){
								
							}
							Group g = groupMap.get(cid);
							if(g != null){
								groups.add(g);	
							}
						}else if("IMAGE".equals(f.mimetype)){
							// Each photo counts toward PHOTO_PAGE_NUMBER and is replaced by the
							// high-definition image.
							photoCount++;
							f = buildHDPhotoField(f);
							fields.add(f);
						}else{
							fields.add(f);
						}
					}
				}
				
				// Metadata is written just before the first contact is added. On failure, result
				// becomes 7 and returning false ends the traversal.
				if(!writeMeta){
					try {
						writeMetaInfo(totalContact);
						writeMeta = true;
					} catch (IOException e) {
						e.printStackTrace();
						result = 7;
						return false;
					}
				}
				
				opAddCount++;
				export.addContact(contact.starred == 1, fields, groups);
				
				// The guard avoids division by zero. For example, cur 250 of total 500 gives 50,
				// which notifyMainProgress maps to 60.
				if(total > 0){
					notifyMainProgress(cur * 100 / total);
				}
				
				if(!isCancelled()){
					
					boolean change = false;
					
					// Flushes after every 50 photos since the last flush. opAddCount is never
					// reset, so the contact trigger counts all contacts so far. cur is zero-based,
					// so cur + 1 == total marks the last contact, and that flush is written as
					// final.
					if(photoCount != 0 && photoCount % PHOTO_PAGE_NUMBER == 0){
						change = true;
					}
					
					if((opAddCount != 0 && opAddCount % CONTACT_PAGE_NUMBER == 0) ){
						change = true;
					}
					
					if(cur + 1 == total){
						change = true;
					}
					
					if(change){
						// The write result is returned, so a failed write ends the traversal.
						return writeToSdcard(export,(cur + 1 == total),totalContact);
					}
				}
				   
				// When cancelled, no flush happens, and false ends the traversal.
				return !isCancelled();
			}
			
			private void writeMetaInfo(int total) throws IOException {
				SdcardBackupMetaInfo info = new SdcardBackupMetaInfo();
				info.backupTime = fileNameTime;
				info.dataNumber = total;
	            info.moduleName = "contact";
				writer.writeMetaData(info);
			}

			// Stamps the total, time and category onto the chunk, writes it under the current
			// fileIndex, then clears it so the next chunk starts empty. An IOException sets result
			// 7, anything else sets 2, and both return false.
			private boolean writeToSdcard(ContactExportResult export,boolean isFinal,int total){
				try {	
					export.setTotal(total);
					export.putTimeToJSONroot(fileNameTime);
					export.putCatogaryToJSONroot("contact");
					writer.writeToFile(export,fileIndex ++,fileNameTime,total,isFinal);
					export.clearData();
					photoCount = 0;
					return true;
				} catch (IOException fnfe) {
					fnfe.printStackTrace();
					ReaperUtil.traceThrowableLog(fnfe);
					result = 7;
				} catch (Exception e) {
					e.printStackTrace();
					ReaperUtil.traceThrowableLog(e);
					result = 2;
				}
				return false;
			}
			
		});
		
	}

	@Override
	public String getStatusDiscription(int status) {
		return "正在备份到SD卡";
	}
	
	public static final int STATUS_ONGOING_GROUP = 1001;
	
	public static final int STATUS_ONGOING_CONTACT = 1002;

	/**
	 * After marking the task cancelled, deletion runs on a new thread, so cancel returns without
	 * waiting for the file I/O.
	 */
	@Override
	public void cancel() {
		super.cancel();
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					writer.deleteFile(fileNameTime);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	protected void getUserActionFinish() {
		
	}

	@Override
	protected void getUserActionCancel() {
		
	}
	
	
}
