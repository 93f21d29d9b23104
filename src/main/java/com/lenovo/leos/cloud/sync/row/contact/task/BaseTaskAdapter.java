/*
 * Computes checksums over a contact's fields and asks the sync server for its data version and
 * contact count. computeChecksum removes GROUP and IMAGE entries from the caller's list, maps
 * group local ids to server source ids, and builds sorted text from the remaining fields, the star
 * flag and those ids. It hashes the UTF-8 bytes of that text with Adler-32 and CRC-32.
 * computeCoreFieldChecksum does the same over NAME and PHONE fields only. It yields null when no
 * usable phone is present.
 */
package com.lenovo.leos.cloud.sync.row.contact.task;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.row.common.exception.BadEncodingException;
import com.lenovo.leos.cloud.sync.row.common.task.Progressable;
import com.lenovo.leos.cloud.sync.row.common.task.TaskAdapter;
import com.lenovo.leos.cloud.sync.row.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.contact.dao.GroupDao;
import com.lenovo.leos.cloud.sync.row.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.sync.row.contact.dao.impl.ConatctDaoFactory;
import com.lenovo.leos.cloud.sync.row.contact.dao.impl.GroupDaoImpl;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.Group;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.field.Field;
import com.lenovo.leos.cloud.sync.row.contact.util.ChecksumUtil;
import com.lenovo.leos.cloud.sync.row.contact.util.ContactUtil;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

abstract class BaseTaskAdapter extends TaskAdapter implements Progressable{
	
	/**
	 * Values meant for backupType; this class only stores and returns the number and never checks
	 * it against these.
	 */
	public static final int BACKUP_TYPE_NO_OPERATE   = 0;
	public static final int BACKUP_TYPE_NO_CHECKSUM  = 1;
	public static final int BACKUP_TYPE_CHECKSUM     = 2;					

	protected RawContactDao contactDao;
	protected GroupDao groupDao;
	
	private String lpsust;
	protected String currentUser;
	protected int backupType;

	/**
	 * The user name is read first because the group DAO is built for that user.
	 */
	public BaseTaskAdapter(Context context) {
		super(context);
		currentUser = Utility.getUserName(context);
		contactDao = ConatctDaoFactory.newRawConatactDao(context);
		groupDao = new GroupDaoImpl(context, currentUser);
	}

	/**
	 * The first non-null ticket is kept for the life of this instance; a null result is requested
	 * again on the next call.
	 */
	protected String getLpsust(Context context) {
		if (lpsust != null) {
			return lpsust;
		}
		lpsust = ContactUtil.getContactUserTicket(context, true);
		return lpsust;
	}
	
	public int getBackupType() {
		return backupType;
	}
	
	public void setBackupType(int backupType) {
        this.backupType = backupType;
    }

	/**
	 * The given list is changed: group and image entries are removed, and the remainder is sorted.
	 * The result is always two strings, Adler-32 first, then CRC-32.
	 */
	protected String[] computeChecksum(RawContact rawContact, List<Field> fields) {
		List<Long> groupIds = seperateGroupIds(fields);
		String checkString = buildChecksumString(fields, groupIds,
				rawContact.starred == 1);
		byte[] datas = null;
		try {
			datas = checkString.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
            ReaperUtil.traceThrowableLog(e);			
			throw new BadEncodingException(e);
		}
		return new String[] { ChecksumUtil.adler32(datas),
				ChecksumUtil.crc32(datas) };
	}

	//如果无联系人电话，返回checksum将为null
    protected String[] computeCoreFieldChecksum(List<Field> fields) {
        // Photos are removed before building the text, so they never affect this checksum; the
        // caller's list loses them too.
        removePhotoField(fields);
        String checkString = buildCoreFieldChecksumString(fields);
        // TextUtils.isEmpty is true for null, so the builder's no-phone null ends here as a null
        // result.
        if(TextUtils.isEmpty(checkString)){
            return null;
        }
        byte[] datas = null;
        try {
            datas = checkString.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            ReaperUtil.traceThrowableLog(e);            
            throw new BadEncodingException(e);
        }
        return new String[] { ChecksumUtil.adler32(datas),
                ChecksumUtil.crc32(datas) };
    }

	/**
	 * Walks from the end so that removing index i never shifts an entry not yet visited. For
	 * example, [NAME, GROUP "5", IMAGE] leaves [NAME] and adds group 5's source id if it has one.
	 * A group that is missing, has no source id, or whose value or source id fails to parse as a
	 * number is dropped after printing the stack trace.
	 */
	protected List<Long> seperateGroupIds(List<Field> fields) {
		List<Long> groupIds = new ArrayList<Long>();
		for (int i = fields.size() - 1; i >= 0; i--) {
			Field field = fields.get(i);
			if ("GROUP".equals(field.mimetype)) {
				fields.remove(i);
				try {
					int groupLocalId = Integer.valueOf(field.value.toString());
					Group group = groupDao.queryGroup(groupLocalId);
					if (group != null && group.sourceid != null) {
						groupIds.add(Long.valueOf(group.sourceid));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if ("IMAGE".equals(field.mimetype)){
				fields.remove(i);
			}  
		}
		return groupIds;
	}
	
	protected void removePhotoField(List<Field> fields){
	    for (int i = fields.size() - 1; i >= 0; i--) {
            Field field = fields.get(i);
            if ("IMAGE".equals(field.mimetype)){
                fields.remove(i);
            }  
        }
	}
	
	/**
	 * Sorting both lists makes the text, and so the checksum, independent of the order fields
	 * arrive in. Each kept field becomes "mimetype:flag:text" plus a newline. Group ids [12, 3]
	 * end as "categorys:3 12 ".
	 */
	protected String buildChecksumString(List<Field> fields,
			List<Long> groupIds, boolean isStarred) {
		Collections.sort(fields); // sort the fields
		// group ids sorted 被分组的id号进行排序
		Collections.sort(groupIds);		
		StringBuilder sb = new StringBuilder();
		for (Field f : fields) {
			String fStr = f.toString();
			// Skips fields whose text is blank and whose value is null or a JSONObject with no
			// keys.
			if (!"GROUP".equals(f.mimetype) && !"IMAGE".equals(f.mimetype)&& !isBlank(fStr) && !isEmptyJson(f.value)) {
				sb.append(f.mimetype).append(":").append(f.flag).append(":");
				if (f.value != null) {
					sb.append(f.toString());
				}
				sb.append('\n');
			} 
		}
		sb.append("star:").append(isStarred ? "true" : "false").append('\n');
		sb.append("categorys:");
		for (Long id : groupIds) {
			sb.append(id).append(" "); // 组和组之间用空格进行分割
		}		
		return sb.toString();
	}
	
	//比较少的信息来计算一个检验值
	protected String buildCoreFieldChecksumString(List<Field> fields) {
        Collections.sort(fields); // sort the fields	    
        StringBuilder sb = new StringBuilder();
        boolean ifindPhone=false;
        for (Field f : fields) {
            if( !"NAME".equals(f.mimetype) && !"PHONE".equals(f.mimetype)){
                continue;
            }
            String fStr = f.toString();
            if (isBlank(fStr) || isEmptyJson(f.value)) {
                continue;
            }
            if("NAME".equals(f.mimetype)){}
            if("PHONE".equals(f.mimetype)){
                ifindPhone = true;
            }
            sb.append(f.mimetype).append(":").append(f.flag).append(":");
            if (f.value != null) {
                sb.append(f.toString());
            }
            sb.append('\n');
                  
        }
        //如果无联系人电话，返回checksum将为null
        if(!ifindPhone){
            return null;
        }
        return sb.toString();
    }

	/**
	 * True for null, empty or whitespace-only text.
	 */
	private boolean isBlank(String str) {
		return str == null || str.length() == 0 || str.trim().length() == 0;
	} 	
	
	/**
	 * Null counts as empty; a JSONObject is empty when it has no keys; any other non-null value is
	 * not empty.
	 */
	private boolean isEmptyJson(Object value){
	    boolean jsonEmpty = true;
	    if(value != null){
	        if(value instanceof JSONObject){
	            JSONObject jo = (JSONObject) value;
	            jsonEmpty = !jo.keys().hasNext();	            
	        }else{
	            jsonEmpty = false;
	        }
	    }
	    return jsonEmpty;
	}
	
	/**
	 * Any failure in the request or the JSON parse gives -1; a reply without "version" gives 0
	 * through optLong.
	 */
	protected Long doFetchServerVersion() {
		long version;
		try {
			String requestUrl = "v4/version.action";
			HttpURIMaker uriMaker = Utility.getContactURIMaker(context,
					requestUrl);
			uriMaker.setSSL(true);			
			InputStream is = getRequest(uriMaker);
			String respString = readTextFromStandardStream(is);
			JSONObject json = new JSONObject(respString);
			version = json.optLong("version");
		} catch (Exception e) {
			e.printStackTrace();
			version = -1L;
		}
		return version;
	}
	
	/**
	 * Gives the count text only when "result" is 0; a failure or any other result gives an empty
	 * string, as does a missing "count" through optString.
	 */
	protected String doFetchServerContactCount() {
		try {
			String requestUrl = "v4/count.action";
			HttpURIMaker uriMaker = Utility.getContactURIMaker(context,
					requestUrl);
			InputStream is = getRequest(uriMaker);			
			String respString = readTextFromStandardStream(is);
			JSONObject json = new JSONObject(respString);
			int result = json.optInt("result");
			if (result == 0) {
				return json.optString("count");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

}
