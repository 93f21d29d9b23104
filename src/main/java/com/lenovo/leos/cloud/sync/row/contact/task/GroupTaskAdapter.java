/*
 * Compares the device's contact groups with the server: doGroupCompare builds a group checksum
 * request, posts it over SSL to the v4 checksum endpoint and parses the gzip reply into a
 * ChecksumResponse. Building the request walks every group, deletes untitled groups, folds each
 * group whose title repeats an earlier one into that earlier group, and fills sid2cidMap with
 * server sid to local id pairs for later steps. Progress goes through the inherited
 * notifyProgress.
 */
package com.lenovo.leos.cloud.sync.row.contact.task;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.row.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.contact.dao.GroupDao;
import com.lenovo.leos.cloud.sync.row.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.Data;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.Group;
import com.lenovo.leos.cloud.sync.row.contact.protocol.v2.ChecksumRequest;
import com.lenovo.leos.cloud.sync.row.contact.protocol.v2.ChecksumResponse;
import com.lenovo.lsf.lenovoid.LenovoIDApi;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

abstract class GroupTaskAdapter extends BaseTaskAdapter {
	
	
    public final static int STATUS_ONGOING_GROUP_SYNC = 2001 + 8;
    
    /**
     * Flush threshold for transferGroupRelation: operations are applied once more than 50 are
     * queued, that is at 51.
     */
    protected final int DB_COMMIT_SIZE = 50;
    
    /**
     * Filled while the request is built: the server sid of each kept group mapped to its local
     * _id; groups with no sid are left out.
     */
    protected Map<String, Integer> sid2cidMap = new HashMap<String, Integer>();

	public GroupTaskAdapter(Context context) {
		super(context);
	}
	
	/**
     * 分组比较
     * @throws Exception
     */
    protected ChecksumResponse doGroupCompare() throws Exception{
        notifyProgress(10);
        ChecksumRequest requestBody = buildGroupCheckSumRequest(context);
        String requestUrl = "v4/checksum.action?gzip=true";
        HttpURIMaker uriMaker = Utility.getContactURIMaker(context, requestUrl);
        uriMaker.setSSL(true);
        notifyProgress(20);
        InputStream is = postRequest(uriMaker, requestBody);
        // The body is read as gzip text, matching the gzip=true query parameter.
        return new ChecksumResponse(readTextFromGzipStream(is));
    }
    
    /**
     * 构建分组校验码请求
     * @param context
     * @return
     */
    private ChecksumRequest buildGroupCheckSumRequest(Context context){
        String deviceId = LenovoIDApi.getDeviceId(context);
        final ChecksumRequest requestBody = ChecksumRequest.newGroupChecksumRequest(deviceId);
        final Map<String,Integer> existGroupMap = new HashMap<String,Integer>(); //分组名称集合(用于检测分组名称是否重复)
        groupDao.traverseAllGroup(new GroupDao.GroupVisitor() {
            
            @Override
            public boolean onVisit(Group group, int cur, int total) {
                // Only live, titled groups enter the request; a deleted group with a title is left
                // untouched, while any group with an empty title, deleted or not, is removed.
                if(group.deleted == 0 && !TextUtils.isEmpty(group.title)){
                    // The first group seen with a title wins; a later group with the same title
                    // has its members moved to it and is not sent.
                    if(!isExitsAndTransferGroupRelation(existGroupMap,group)){ //检测分组是否重复
                        existGroupMap.put(group.title,group._id); //记录已存在分组名称集合
                        String sid = groupDao.queryGroupSid(group._id); //查询分组sid
                        requestBody.addGroup(group._id, sid, group.title);
                        if(sid != null && sid.length() > 0){ //更新 sid 2 cid map 集合
                            sid2cidMap.put(sid, group._id);
                        }
                    }
                }else if(TextUtils.isEmpty(group.title)){ 
                    groupDao.deleteGroupsSid(group._id); //同时清空分组表sync字段
                    groupDao.deleteGroups(group._id); //物理删除无效分组
                }
                // Scales the walk to 0 to 28; group index 4 of 10 reports (int)(28 * 0.5) = 14.
                notifyProgress((int)(28 * ((cur + 1.0f) / total)));
                return true;
            }
        });
        return requestBody;
    }
    
    /**
     * 检测分组是否已经存在,存在则转移分组关系
     * @param groupMap
     * @param group
     * @return
     */
    private boolean isExitsAndTransferGroupRelation(Map<String, Integer> groupMap, Group group) {
        boolean b = false;
        Integer cid = groupMap.get(group.title);
        // A mapped id of 0 counts as no entry.
        if(cid != null && cid != 0){
            b = true;
            transferGroupRelation(group._id, cid); //分组关系转移
        }
        return b;
    }
    
    /**
     * 将原分组成员转入新分组
     * @param fromCid
     * @param toCid
     */
    private void transferGroupRelation(int fromCid,int toCid){
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        final String targetCid = String.valueOf(toCid);
        // Each membership row of the old group gets data1 set to the target id and becomes an
        // operation from newCreateFieldDataOperation.
        this.contactDao.traverseContactData(new RawContactDao.DataVisitor() {
            
            @Override
            public boolean onVisit(Data data,int cur,int total) {
                data.data1 = targetCid;
                ops.add(contactDao.newCreateFieldDataOperation(data));
                if(ops.size() > DB_COMMIT_SIZE){
                    digestDBBatchOperation(ops);
                }
                return true;
            }
        }, "mimetype = ? and data1 = ?",new String[]{"vnd.android.cursor.item/group_membership",String.valueOf(fromCid)}, null);
        // The old group's delete joins the last batch, after the remaining membership operations,
        // but its sid is cleared at once through the DAO.
        ops.add(groupDao.newDeleteOpertion(fromCid));
        groupDao.deleteGroupsSid(fromCid);//同时清空分组表sync字段
        digestDBBatchOperation(ops);
    }
    
    protected void setProgressStatus(int progressStatus) {
        this.progressStatus = progressStatus;
    }
    
    
}
