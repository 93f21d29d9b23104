/*
 * Finds groups of duplicate raw contacts and merges each group into one raw contact through
 * batched ContentProvider operations. getAllMergeContactsBySimple scans name, phone and photo data
 * rows in pages, skipping raw contacts flagged as SIM rows. It indexes every raw contact id under
 * a name key and a phone key, then joins overlapping id sets into candidate groups. Each candidate
 * group is split into auto groups (same name and number) and manual groups (leftover contacts
 * sharing a name or number). mergeAll and mergeOneGroup choose the fields to keep and hand them to
 * mergeOne, which queues inserts and deletes in the shared ops list that commit flushes. A shared
 * MergeCache holds field-id lists, Field objects and simple infos between calls, and isCancel is
 * polled during scans and merges.
 */
package com.lenovo.leos.cloud.sync.row.combine.service.impl;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.combine.exception.ValidateErrorException;
import com.lenovo.leos.cloud.sync.row.combine.service.MergeContactDao;
import com.lenovo.leos.cloud.sync.row.combine.service.cache.MergeCache;
import com.lenovo.leos.cloud.sync.row.combine.service.entity.ContactSimpleInfo;
import com.lenovo.leos.cloud.sync.row.combine.util.MergeContactUtil;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.row.common.util.StreamUtil;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.sync.row.contact.dao.impl.ConatctDaoFactory;
import com.lenovo.leos.cloud.sync.row.contact.dao.impl.GroupDaoImpl;
import com.lenovo.leos.cloud.sync.row.contact.dao.impl.RawConatactDaoImpl;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.Data;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.Group;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.field.Field;
import com.lenovo.leos.cloud.sync.row.contact.util.ContactPhotoProxy;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MergeContactDaoImpl implements MergeContactDao {
    
    private static final String TAG = "MergeContactDaoImpl";
    private Context context;
    private RawContactDao contactDao;
    private GroupDaoImpl groupDao;
    private MergeCache mergeCache;
    /**
     * Set by setCancel and checked while reading scan rows, between groups in mergeAll and at the
     * start of mergeOne; clear, mergeOneGroup and mergeAll reset it to false.
     */
    private boolean isCancel = false;
    private ProgressListener taskListener = null;
    /**
     * Pending batch shared by insertRawContactData, deleteRawContactById and
     * deleteRawContactDataById; each one flushes it once it holds more than DB_COMMIT_SIZE
     * operations, before adding its own, and any commit empties it whether or not applyBatch
     * succeeds.
     */
    final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
    /**
     * Flush threshold for ops, and the default value when digestDBBatchOperation reads the stored
     * CONTACT_DB_COMMIT_SIZE setting after a failed batch.
     */
    protected static final int DB_COMMIT_SIZE = 150;
    /**
     * Passed to ProgressListener.onProgress; setDialogProgress overwrites only element 0 with the
     * current percent, and the other two elements keep their initial values.
     */
    protected int[] progressFactor = new int[] {-1,0,100};
    protected int progressStatus = 0;
    
    /**
     * Prefixes keep name keys and phone keys apart in the single cacheMap, so a name spelled like
     * a number does not join the same set as that number.
     */
    private static final String NAME_KEY = "name_";
    private static final String PHONE_KEY = "phone_";
    
    /**
     * Delegates to refreshDaoForUsername so the DAOs and cache are set up the same way as when the
     * user changes.
     */
    public MergeContactDaoImpl(Context context) {
        this.refreshDaoForUsername(context);
    }

    /**
     * Rebinds the context and rebuilds the contact DAO and the user-scoped group DAO; the merge
     * cache is the shared MergeCache instance and is not emptied here.
     */
    @Override
    public final void refreshDaoForUsername(Context context) {
        this.context = context;
        String userName = Utility.getUserName(context);
        this.contactDao = ConatctDaoFactory.newRawConatactDao(context);
        this.groupDao = new GroupDaoImpl(context,userName);
        this.mergeCache = MergeCache.getMergeCache();
    }

    @Override
    public void clear() {
        mergeCache.clear();
        isCancel = false;
    }

    /**
     * 获取联系人信息
     */
    @Override
    public ArrayList<Integer> getFullContactDataById(int rawContactId) {
        // Cache first: on a miss, queryMergeEntityByDB reads all data rows of the raw contact and
        // also caches each Field, so the getFieldByFieldId calls that follow are served from the
        // cache.
        ArrayList<Integer> allField = mergeCache.getFullFiledIdByRawContactId(rawContactId);
        if(allField == null) {
            Log.d(TAG, "find FullContactData for DB");
            //没有缓存
            allField = queryMergeEntityByDB(rawContactId);
            // Even an empty list is cached, so a raw contact with no data rows is not queried
            // again until the cache is cleared.
            mergeCache.setFullFiledIdByRawContactId(rawContactId, allField);
        }
        return allField;
    }
    
    @Override
    public ContactSimpleInfo getSimpleContactDataById(int id) {
        // On a miss, builds the info from the full field list: a non-empty NAME sets the name and
        // the raw contact id, each non-empty PHONE is appended followed by a comma, and IMAGE sets
        // the photo id to that field's row id. The raw contact id is only set from a name.
        ContactSimpleInfo contactSimpleInfo = mergeCache.getSimpleContactDataById(id);
        if(contactSimpleInfo == null) {
            //缓存不存在,从数据库获取
            Log.d(TAG, "find SimpleContact for DB");
            List<Integer> fullContactData = getFullContactDataById(id);
            contactSimpleInfo = new ContactSimpleInfo();
            for (Integer fieldId : fullContactData) {
                Field f = getFieldByFieldId(fieldId);
                Data data = f.toData();
                if("NAME".equals(f.mimetype)) {
                    //姓名
                    String fullname = MergeContactUtil.getContactName(data);
                    if(!TextUtils.isEmpty(fullname)) {
                        fullname = fullname.trim();
                        contactSimpleInfo.setName(fullname);
                        contactSimpleInfo.setRawContactId(f.cid);
                    }
                } else if("PHONE".equals(f.mimetype)) {
                    //电话号码
                    String phone = data.data1;
                    if(!TextUtils.isEmpty(phone)) {
                        String buildPhone = MergeContactUtil.buildPhoneNumber(phone);
                        String s = PHONE_KEY + buildPhone;
                        String allPhoneNum = contactSimpleInfo.getAllPhoneNumber();
                        allPhoneNum += phone + ",";    
                        contactSimpleInfo.setAllPhoneNumber(allPhoneNum);
                    }
                }  else if("IMAGE".equals(f.mimetype)) {
                    //图像
                    contactSimpleInfo.setPhotoId(f._id);
                }
            }
            // The result is cached under the requested id, so later calls skip the field walk.
            mergeCache.setSimpleContactDataById(id, contactSimpleInfo);
        }
        return contactSimpleInfo;
    }

    /**
     * Column order matters: cursorToContactData reads these by position, index 0 as _id up to 17
     * as the data15 blob and 18 as starred, so reordering or inserting a column shifts every read.
     */
    private final static String[] CONTACT_DATA_FIELDS = new String[] {
            "_id", "mimetype", "raw_contact_id", "data1",
            "data2", "data3", "data4",
            "data5", "data6", "data7",
            "data8", "data9", "data10",
            "data11", "data12", "data13",
            "data14", "data15",
            "starred" };
    /**
     * Returns the ids of all data rows for one raw contact, ordered as the provider returns them.
     * Rows for which Field.newInstance gives null are dropped, and each kept Field is cached by
     * its row id.
     */
    private ArrayList<Integer> queryMergeEntityByDB(int id) {
        ArrayList<Integer> idFields = new ArrayList<Integer>();
        Cursor dataCursor = context.getContentResolver().query(
                RawConatactDaoImpl.CONTENT_URI_RAWCONTACT_DATA,
                CONTACT_DATA_FIELDS,
                "raw_contact_id=?",
                new String[] { String.valueOf(id)}, null);
        
        if (dataCursor != null) {
            try {
                while (dataCursor.moveToNext()) {
                    Data data    = cursorToContactData(dataCursor);
                    Field f = Field.newInstance(data);
                    if(f != null) {
                        idFields.add(f._id);
                        mergeCache.setFieldByFieldId(f._id, f);
                    }
                }
            }finally {
                if (dataCursor != null) {
                    dataCursor.close();
                }
            }
        }
        return idFields;
    }

    /**
     * 返回map
     *           auto_merge_list:自动匹配的信息
     *           manual_merge_list:手动匹配的信息
     */
    @Override
    public Map<String, List<List<ContactSimpleInfo>>> getAllMergeContactsBySimple() {
        // Three stages: scan and index all contacts, join overlapping index sets into candidate
        // groups, then split each group into auto and manual merges. allSimpleMap is filled during
        // the scan and used afterwards to turn ids back into infos.
        Map<Integer, ContactSimpleInfo> allSimpleMap = new HashMap<Integer, ContactSimpleInfo>();
        HashMap<String, Set<Integer>> cacheMap = initAllContactCache(allSimpleMap); 
        List<List<ContactSimpleInfo>> mergeList = buildResult(cacheMap, allSimpleMap);
        return findAutoAndManualContacts(mergeList, allSimpleMap);
    }

    /**
     * Processes one candidate group at a time and appends its auto and manual groups to the
     * running lists. If mergeList is empty, both map entries are stored as null rather than as
     * empty lists.
     */
    private Map<String, List<List<ContactSimpleInfo>>> findAutoAndManualContacts(
            List<List<ContactSimpleInfo>> mergeList,
            Map<Integer, ContactSimpleInfo> allSimpleMap) {
        
        Map<String, List<List<ContactSimpleInfo>>> result = new HashMap<String, List<List<ContactSimpleInfo>>>();
        List<List<ContactSimpleInfo>> resultAutoMergeList = null;
        List<List<ContactSimpleInfo>> resultManualMergeList = null;
        
        for (List<ContactSimpleInfo> list : mergeList) {
                //自动匹配
                HashMap<String, Set<Integer>> autoMergeMap = findAutoContactIds(list);
                //手动匹配数组
                Set<Integer> manualContactsSet = new HashSet<Integer>();
                
                // The third argument collects the ids from keys held by only one contact; those
                // ids become the candidates for manual merging below.
                List<List<ContactSimpleInfo>> autoMergeList = buildResult(autoMergeMap, allSimpleMap,manualContactsSet);
                if(resultAutoMergeList == null) {
                    resultAutoMergeList = autoMergeList;
                } else {
                    resultAutoMergeList.addAll(autoMergeList);
                }
                
                // Manual keys are built only from candidates that did not make it into any auto
                // group of this same candidate group.
                HashMap<String, Set<Integer>> manualMergeMap = findManualContactIds(manualContactsSet,
                        allSimpleMap, autoMergeList);
                
                List<List<ContactSimpleInfo>> manualMergeList = buildResult(manualMergeMap, allSimpleMap);
                if(resultManualMergeList == null) {
                    resultManualMergeList = manualMergeList;
                } else {
                    resultManualMergeList.addAll(manualMergeList);
                }
            }
        result.put("auto_merge_list", resultAutoMergeList);
        result.put("manual_merge_list", resultManualMergeList);
        return result;
    }

    /**
     * Keys each remaining candidate by its bare name and by each normalized number, with no
     * prefixes. Example: C "Tom" with 222 and D "Tom" with 333 both give key "Tom" → {C, D}, which
     * becomes a manual group once buildResult drops single-member keys.
     */
    private HashMap<String, Set<Integer>> findManualContactIds(
            Set<Integer> manualContactsSet,
            Map<Integer, ContactSimpleInfo> allSimpleMap,
            List<List<ContactSimpleInfo>> autoMergeList) {
        
        HashMap<String, Set<Integer>> namePhoneMap = new HashMap<String, Set<Integer>>(); 
        
        for (Integer contactId : manualContactsSet) {
            ContactSimpleInfo contactSimpleInfo = allSimpleMap.get(contactId);
            
            boolean isContainsAuto = false;
            for (List<ContactSimpleInfo> groupAutoList : autoMergeList) {
                // An id can sit in a single-member key, for example its name, and also in a shared
                // key in an auto group, for example its phone, so it may reach the candidate set
                // while already merged automatically; this check skips it.
                if(groupAutoList.contains(contactSimpleInfo)) {
                    isContainsAuto = true;
                    break;
                }
            }
            
            if(!isContainsAuto) {
                String name = contactSimpleInfo.getName();
                String allPhoneNum = contactSimpleInfo.getAllPhoneNumber();
                // A contact with an empty name adds no keys at all, not even for its numbers.
                if(TextUtils.isEmpty(name)) {
                    continue;
                }
                
                Set<Integer> nameAllList = namePhoneMap.get(name);
                if (nameAllList == null) {
                    nameAllList = new HashSet<Integer>();
                }
                nameAllList.add(contactSimpleInfo.getRawContactId());
                namePhoneMap.put(name, nameAllList);
                
                if(TextUtils.isEmpty(allPhoneNum)) {
                    continue;
                }
                
                // The scan joins several numbers with newlines in putNamePhone2Map, so splitting
                // on a newline restores the individual numbers.
                String[] phoneList = allPhoneNum.split("\n");
                if(phoneList == null || phoneList.length == 0) {
                    continue;
                }
                
                for (String phone : phoneList) {
                    String buildPhone = MergeContactUtil.buildPhoneNumber(phone);
                    Set<Integer> mergeAllList = namePhoneMap.get(buildPhone);
                    if (mergeAllList == null) {
                        mergeAllList = new HashSet<Integer>();
                    }
                    mergeAllList.add(contactSimpleInfo.getRawContactId());
                    namePhoneMap.put(buildPhone, mergeAllList);
                }
            }
        }
        
        return namePhoneMap;
    }

    /**
     * Auto keys pair the name with each normalized number, so two contacts match only if they
     * share both. A contact with a name and no numbers is keyed by the name followed by "_".
     * Example: A and B both "Tom" with 111 share key "Tom_111" → {A, B}; C "Tom" with 222 gets
     * "Tom_222" → {C}, which is later dropped as a single.
     */
    private HashMap<String, Set<Integer>> findAutoContactIds(List<ContactSimpleInfo> list) {
        HashMap<String, Set<Integer>> namePhoneMap = new HashMap<String, Set<Integer>>(); 
        
        for (ContactSimpleInfo contactSimpleInfo : list) {
            String name = contactSimpleInfo.getName();
            String allPhoneNum = contactSimpleInfo.getAllPhoneNumber();
            // Rows with neither a name nor a number cannot match anything, so they add no keys.
            if(TextUtils.isEmpty(allPhoneNum) && TextUtils.isEmpty(name)) {
                continue;
            }
            if(TextUtils.isEmpty(allPhoneNum)) {
                String mapKey = name + "_";
                Set<Integer> mergeAllList = namePhoneMap.get(mapKey);
                if (mergeAllList == null) {
                    mergeAllList = new HashSet<Integer>();
                }
                mergeAllList.add(contactSimpleInfo.getRawContactId());
                namePhoneMap.put(mapKey, mergeAllList);
                continue;
            }
            
            String[] phoneList = allPhoneNum.split("\n");
            if(phoneList == null || phoneList.length == 0) {
                continue;
            }
            
            for (String phone : phoneList) {
                String buildPhone = MergeContactUtil.buildPhoneNumber(phone);
                String mapKey = name + "_" + buildPhone;
                Set<Integer> mergeAllList = namePhoneMap.get(mapKey);
                if (mergeAllList == null) {
                    mergeAllList = new HashSet<Integer>();
                }
                mergeAllList.add(contactSimpleInfo.getRawContactId());
                namePhoneMap.put(mapKey, mergeAllList);
            }
        }
        return namePhoneMap;
    }

    /**
     * Does the same single-member pruning and overlap joining as buildResult, but returns the
     * joined raw contact id sets instead of mapping them to ContactSimpleInfo.
     */
    private ArrayList<Set<Integer>> buildResultBySimple(
            HashMap<String, Set<Integer>> cacheMap) {
        Iterator<Set<Integer>> cacheValueSet = cacheMap.values().iterator();
        
        while(cacheValueSet.hasNext()) {
            Set<Integer> valueSet = cacheValueSet.next();
            // A key held by one contact shows no duplicate, so it cannot seed or link a group.
            if(valueSet.size() <= 1) {
                cacheValueSet.remove();
            }
        }
        
        ArrayList<Set<Integer>> result = new ArrayList<Set<Integer>>();
        
        while(cacheMap.size() != 0) {
            // The first set is taken out of the map, so each outer pass removes at least one entry
            // and the loop ends.
            Iterator<Set<Integer>> sortValueSet = cacheMap.values().iterator();
            Set<Integer> fisrtSet = sortValueSet.next();
            sortValueSet.remove();
            
            while(sortValueSet.hasNext()) {
                Set<Integer> whileSet = sortValueSet.next();
                if(!Collections.disjoint(fisrtSet, whileSet)) {
                    //相交
                    fisrtSet.addAll(whileSet);
                    sortValueSet.remove();
                }
            }
            
            Iterator<Set<Integer>> twoValueSet = cacheMap.values().iterator();
            while(twoValueSet.hasNext()) {
                Set<Integer> twoWhileSet = twoValueSet.next();
                if(!Collections.disjoint(fisrtSet, twoWhileSet)) {
                    //相交
                    fisrtSet.addAll(twoWhileSet);
                    twoValueSet.remove();
                    // After a join, the iterator restarts from the beginning, because the newly
                    // added ids may overlap sets that were already passed.
                    twoValueSet = cacheMap.values().iterator();
                }
            }
            
            result.add(fisrtSet);
        }
        return result;
    }

    /**
     * Variant for callers that do not need the ids from single-member keys.
     */
    private List<List<ContactSimpleInfo>> buildResult(
            HashMap<String, Set<Integer>> cacheMap,
            Map<Integer, ContactSimpleInfo> allSimpleMap) {
        return buildResult(cacheMap, allSimpleMap,null);
    }
    
    /**
     * Destroys cacheMap: single-member entries are removed first, and the joining loop removes
     * every other entry as it is consumed. When deleteCacheMap is not null, it receives the ids of
     * the removed single-member sets.
     */
    private List<List<ContactSimpleInfo>> buildResult(
            HashMap<String, Set<Integer>> cacheMap,
            Map<Integer, ContactSimpleInfo> allSimpleMap,
            Set<Integer> deleteCacheMap) {
        Iterator<Set<Integer>> cacheValueSet = cacheMap.values().iterator();
        
        while(cacheValueSet.hasNext()) {
            Set<Integer> valueSet = cacheValueSet.next();
            if(valueSet.size() <= 1) {
                if(deleteCacheMap != null) {
                    deleteCacheMap.addAll(valueSet);
                }
                cacheValueSet.remove();
            }
        }
        
        List<List<ContactSimpleInfo>> result = new ArrayList<List<ContactSimpleInfo>>();
        
        // Joins overlapping key sets into groups of raw contact ids. The first pass folds in every
        // set that shares an id with the first set. The second pass picks up sets that overlap
        // ids added since, and starts over after each join until no set overlaps. Example in iteration order {1,2}, {3,4}, {2,3}:
        // the first pass gives {1,2,3} and the second adds {3,4}, giving {1,2,3,4}.
        while(cacheMap.size() != 0) {
            Iterator<Set<Integer>> sortValueSet = cacheMap.values().iterator();
            Set<Integer> fisrtSet = sortValueSet.next();
            sortValueSet.remove();
            
            while(sortValueSet.hasNext()) {
                Set<Integer> whileSet = sortValueSet.next();
                if(!Collections.disjoint(fisrtSet, whileSet)) {
                    //相交
                    fisrtSet.addAll(whileSet);
                    sortValueSet.remove();
                }
            }
            
            Iterator<Set<Integer>> twoValueSet = cacheMap.values().iterator();
            while(twoValueSet.hasNext()) {
                Set<Integer> twoWhileSet = twoValueSet.next();
                if(!Collections.disjoint(fisrtSet, twoWhileSet)) {
                    //相交
                    fisrtSet.addAll(twoWhileSet);
                    twoValueSet.remove();
                    twoValueSet = cacheMap.values().iterator();
                }
            }
            
            List<ContactSimpleInfo> groupSimpleList = new ArrayList<ContactSimpleInfo>();
            // Each joined id set becomes one list of infos, in the set's iteration order.
            for (Integer rawContactId : fisrtSet) {
                groupSimpleList.add(allSimpleMap.get(rawContactId));
            }
            
            result.add(groupSimpleList);
        }
        
        return result;
    }

    @Override
    public void setCancel(boolean cancel) {
        this.isCancel = cancel;
    }
    
    public boolean isCancel() {
        return isCancel;
    }
    
    /**
     * The SIM-flagged ids are collected first, so the data scan can skip their rows; the elapsed
     * time is only logged.
     */
    private HashMap<String, Set<Integer>> initAllContactCache(
            Map<Integer, ContactSimpleInfo> allSimpleMap) { 
        Long start = System.currentTimeMillis();
        Set<Integer> allSimContactIds = getRowContactIdsBySim();
        Log.d(TAG, "getRowContactIdsBySim time:" + (System.currentTimeMillis() - start));
        
        return getAllContactCache(allSimpleMap, allSimContactIds);
    }
    
    /**
     * Returns the ids of raw contacts whose indicate_phone_or_sim_contact is at least 1, after
     * wrapAccountTypeWhere adds its account filter. Any exception returns the ids read so far,
     * possibly none, and the finally block still closes the cursor. An empty set makes
     * putNamePhone2Map skip no rows.
     */
    private Set<Integer> getRowContactIdsBySim() {
        Set<Integer> allSimContactIds = new HashSet<Integer>();
        String CONTACT_FIELDS[] = new String[] {
                    "_id", "contact_id"
            };
        ContentResolver contentResolver = context.getContentResolver();
        
        Cursor contactCursor = null;
        try {
            String where = "indicate_phone_or_sim_contact >= 1";
            where = contactDao.wrapAccountTypeWhere(context, where);
            contactCursor = contentResolver.query(RawConatactDaoImpl.CONTENT_URI_RAWCONTACT,
                    CONTACT_FIELDS,
                    where,
                    null, null);
            while (contactCursor != null && contactCursor.moveToNext()) {
                Integer id = contactCursor.getInt(0);
                allSimContactIds.add(id);
            }
        }catch(Exception e) {
            return allSimContactIds;
        } finally {
            if(contactCursor != null) {
                contactCursor.close();
            }
        }
        
        return allSimContactIds;
    }
    
    /**
     * Positions 0 to 8 must line up with the reads in cursorToContactDataNotFull.
     */
    private static final String[] INIT_CONTACT_DATA_FIELDS = new String[] {
        "_id", "mimetype", "raw_contact_id", "data1",
        "data2", "data3", "data4",
        "data5", "data6"};
    
    /**
     * Reads name, phone and photo rows 1500 at a time by passing "_id LIMIT n OFFSET m" as the
     * sort order. Example: 3200 rows give pages of 1500, 1500 and 200, and the short page ends the
     * loop; with exactly 3000, a third page of 0 rows ends it. Because clear runs first, a cancel
     * requested before the scan starts is dropped. A cancel during the scan returns the partial
     * map.
     */
    private HashMap<String, Set<Integer>> getAllContactCache(
            Map<Integer, ContactSimpleInfo> allSimpleMap, Set<Integer> allSimContactIds) {
        Long start = System.currentTimeMillis();
        clear();
        HashMap<String, Set<Integer>> cacheMap = new HashMap<String, Set<Integer>>();
        ContentResolver contentResolver = context.getContentResolver();
        
        //分批读取
        int limit = 1500;
        int offset =0;
        int count = 0;
        while(true) {
            // The where clause is rebuilt on every pass, so wrapAccountTypeWhere wraps a fresh
            // string and not the previous page's result.
            String where = "(mimetype=? or mimetype=? or mimetype=?)";
            where = contactDao.wrapAccountTypeWhere(context, where);
            Cursor dataCursor = null;
            
            try {
                dataCursor = contentResolver.query(
                        RawConatactDaoImpl.CONTENT_URI_RAWCONTACT_DATA,
                        INIT_CONTACT_DATA_FIELDS,
                        where,
                        new String[] { 
                                StructuredName.CONTENT_ITEM_TYPE, 
                                Phone.CONTENT_ITEM_TYPE,
                                Photo.CONTENT_ITEM_TYPE
                                },
                        "_id LIMIT " + limit + " OFFSET " + offset 
                        );
            } catch (SecurityException e) {
                // A SecurityException leaves dataCursor null, which ends paging with whatever has
                // been collected.
                e.printStackTrace();
            }
            if (dataCursor != null) {
                try {
                    // count adds up rows over all pages and is used only in the log.
                    count+=dataCursor.getCount();
                    while (dataCursor.moveToNext()) {
                        if(isCancel) {
                            return cacheMap;
                        }
                        
                        Data data    = cursorToContactDataNotFull(dataCursor);
                        putNamePhone2Map(cacheMap, data, allSimpleMap, allSimContactIds);
                    }
                    if(dataCursor.getCount() < limit) {
                        break;
                    }
                    offset+=limit;
                }catch(Exception e) {
                    e.printStackTrace();
                    break;
                } finally {
                    if (dataCursor != null) {
                        dataCursor.close();
                    }
                }
            } else {
                break;
            }
        }
        Log.d(TAG, "initAllContactCache find:" + count + " datas");
        Log.d(TAG, "getAllContactCache time:" + (System.currentTimeMillis() - start));
        return cacheMap;
    }
    
    
    /**
     * Indexes one data row unless its raw contact is SIM-flagged. A trimmed non-empty name adds
     * the id under "name_" + name, and a non-empty phone adds it under "phone_" + normalized
     * number and appends the raw number to allPhoneNumber with newlines, so "123" then "456" gives
     * "123\n456". A photo records its row id. The info is stored back for every non-skipped row,
     * even one that set nothing.
     */
    private void putNamePhone2Map(HashMap<String, Set<Integer>> cacheMap, Data data,
            Map<Integer, ContactSimpleInfo> allSimpleMap,
            Set<Integer> allSimContactIds) {
        String dataMimeType = data.mimetype;
        int contactId = data.raw_contact_id;
        
        Long start = System.currentTimeMillis();
        if(allSimContactIds != null && allSimContactIds.size() != 0 &&
                allSimContactIds.contains(contactId)) {
            Log.d(TAG, "allSimContactIds.contains(" + contactId + ") time:" + (System.currentTimeMillis() - start));
            return;
        }
        
        // Rows of one raw contact arrive on different pages, so the info built from earlier rows
        // is fetched and extended rather than replaced.
        ContactSimpleInfo simpleInfo = allSimpleMap.get(contactId);
        if(simpleInfo == null) {
            simpleInfo = new ContactSimpleInfo();
        }

        if (StructuredName.CONTENT_ITEM_TYPE.equals(dataMimeType)) {
            String basename = MergeContactUtil.getContactName(data);
            if(!TextUtils.isEmpty(basename)) {
                basename = basename.trim();
                String fullname = NAME_KEY + basename;
                
                Set<Integer> nameSet = cacheMap.get(fullname);
                if (nameSet == null) {
                    nameSet = new HashSet<Integer>();
                }
                nameSet.add(contactId);
                cacheMap.put(fullname, nameSet);
                
                simpleInfo.setName(basename);
                simpleInfo.setRawContactId(contactId);
            }
        } else if (Phone.CONTENT_ITEM_TYPE.equals(dataMimeType)) {
            String phone = data.data1;
            if(!TextUtils.isEmpty(phone)) {
                String buildPhone = MergeContactUtil.buildPhoneNumber(phone);
                buildPhone = PHONE_KEY + buildPhone;
                
                Set<Integer> phoneSet = cacheMap.get(buildPhone);
                if (phoneSet == null) {
                    phoneSet = new HashSet<Integer>();
                }
                phoneSet.add(contactId);
                cacheMap.put(buildPhone, phoneSet);
                
                String allPhoneNum = simpleInfo.getAllPhoneNumber();
                if(TextUtils.isEmpty(allPhoneNum)) {
                    simpleInfo.setAllPhoneNumber(phone);
                } else {
                    simpleInfo.setAllPhoneNumber(allPhoneNum + "\n" + phone);
                }
                
                
                simpleInfo.setRawContactId(contactId);
            }
        }  else if (Photo.CONTENT_ITEM_TYPE.equals(dataMimeType)) {
            simpleInfo.setPhotoId(data._id);
            simpleInfo.setRawContactId(contactId);
        }
        allSimpleMap.put(contactId, simpleInfo);
    }
    
    /**
     * Fills only the nine columns of INIT_CONTACT_DATA_FIELDS by position. On any read error, the
     * exception is printed and a partly filled Data is returned instead of thrown.
     */
    public Data cursorToContactDataNotFull(Cursor dataCursor) {
        Data data = new Data();
        try {
            data._id                = dataCursor.getInt(0);
            data.mimetype           = dataCursor.getString(1);
            data.raw_contact_id     = dataCursor.getInt(2);
            data.data1              = dataCursor.getString(3);
            data.data2              = dataCursor.getString(4);
            data.data3              = dataCursor.getString(5);
            data.data4              = dataCursor.getString(6);
            data.data5              = dataCursor.getString(7);
            data.data6              = dataCursor.getString(8);
        }catch(Exception ex) {
            ex.printStackTrace();
        }
        return data;
    }
    
    /**
     * Position-based counterpart for CONTACT_DATA_FIELDS: data15 is read as a blob and starred
     * goes into stared. Errors are printed and a partly filled Data is returned.
     */
    public Data cursorToContactData(Cursor dataCursor) {
        Data data = new Data();
        try {
            data._id                = dataCursor.getInt(0);
            data.mimetype           = dataCursor.getString(1);
            data.raw_contact_id     = dataCursor.getInt(2);
            data.data1              = dataCursor.getString(3);
            data.data2              = dataCursor.getString(4);
            data.data3              = dataCursor.getString(5);
            data.data4              = dataCursor.getString(6);
            data.data5              = dataCursor.getString(7);
            data.data6              = dataCursor.getString(8);
            data.data7              = dataCursor.getString(9);
            data.data8              = dataCursor.getString(10);
            data.data9              = dataCursor.getString(11);
            data.data10             = dataCursor.getString(12);
            data.data11             = dataCursor.getString(13);
            data.data12             = dataCursor.getString(14);
            data.data13             = dataCursor.getString(15);
            data.data14             = dataCursor.getString(16);
            data.data15             = dataCursor.getBlob(17);
            data.stared             = dataCursor.getInt(18);
        }catch(Exception ex) {
            ex.printStackTrace();
        }
        return data;
    }

    @Override
    public List<Field> getSelectContactByIds(List<Integer> ids) {
        // Concatenates the fields of every requested raw contact in the given order, loading
        // through the cache.
        List<Field> result = new ArrayList<Field>();
        
        for (Integer id : ids) {
            ArrayList<Integer> allField = getFullContactDataById(id);
            for (Integer fieldId : allField) {
                Field field = getFieldByFieldId(fieldId);
                result.add(field);
            }
        }
        return result;
    }

    @Override
    public void mergeOneGroup(List<Field> fullFiled,List<Field> selectFiled) {
        this.isCancel = false;
        mergeOne(fullFiled, selectFiled);
        commit(ops);
    }
    
    /**
     * Moves each kept field onto the selected raw contact by queuing an insert of a copy and a
     * delete of the original, then deletes every field that was not kept and every other raw
     * contact touched. fullFiled is changed in place by removeAll, which relies on Field equality.
     * Example: the target 5 holds NAME and a PHONE comes from contact 8; the phone is inserted
     * under 5 with its number normalized, its old row is deleted, and contact 8 is deleted.
     */
    private void mergeOne(List<Field> fullFiled,List<Field> selectFiled) {
        if(!isCancel) {
            Set<Integer> allContactIds = new HashSet<Integer>();
            //1.取出要删除的fieldId集合
            fullFiled.removeAll(selectFiled);
            List<Field> deleteFiled = fullFiled;
            
            //2.遍历select,插入相应的data
            int selectContactId = validateAndFindSelectContactId(selectFiled);
            
            for (Field field : selectFiled) {
                Data data = field.toData();
                data.raw_contact_id = selectContactId;
                if(field.cid != selectContactId) {
                    // The photo is read while raw_contact_id still points at the source contact,
                    // then the copy is aimed back at the target.
                    if("IMAGE".equals(field.mimetype) && field.cid != 0) {
                        data.raw_contact_id = field.cid;
                        buildHDPhoto(data);
                        data.raw_contact_id = selectContactId;
                    } 
                    if("PHONE".equals(field.mimetype)) {
                        String buildPhone = MergeContactUtil.buildPhoneNumber(data.data1);
                        data.data1 = buildPhone;
                    }
                    insertRawContactData(data);
                    deleteRawContactDataById(field._id);
                } else if("PHONE".equals(field.mimetype)) {
                    //标准化电话
                    String buildPhone = MergeContactUtil.buildPhoneNumber(data.data1);
                    // A phone already on the target is rewritten only when normalizing changes its
                    // number; otherwise it stays untouched.
                    if(!buildPhone.equals(data.data1)) {
                        data.data1 = buildPhone;
                        insertRawContactData(data);
                        deleteRawContactDataById(field._id);
                    }
                }
                // Collects every raw contact that owned a kept or dropped field, so step 4 can
                // delete the ones that were emptied.
                allContactIds.add(field.cid);
            }
            
            //3.遍历delete,删除旧的data
            for (Field field : deleteFiled) {
                deleteRawContactDataById(field._id);
                allContactIds.add(field.cid);
            }
            
            //4.删除无用的contact
            for (int rawContactId : allContactIds) {
                // Only the target survives, and the cache entries of every touched contact, the
                // target included, are dropped so later reads see the merged data.
                if(rawContactId != selectContactId) {
                    deleteRawContactById(rawContactId);
                }
                //清除缓存信息
                mergeCache.clearById(rawContactId);
            }
        }
    }
    
    /**
     * Looks up the aggregate contact of data.raw_contact_id, then reads its whole photo stream
     * into data15. If no stream opens, data15 keeps its earlier value. IOExceptions are printed
     * and the stream is closed in finally.
     */
    private void buildHDPhoto(Data data) {
        //将高清头像保存
        InputStream is = null;
        try {
            RawContact rawcontact = contactDao.queryRawContact(data.raw_contact_id);
            is = ContactPhotoProxy.openContactPhotoInputStream(context, rawcontact.contact_id);
            if(is != null) {
                byte[] photoByte = StreamUtil.readBytes(is);
                data.data15 = photoByte;
            }
        }catch(IOException e) {
            e.printStackTrace();
        }finally {
            if(is!=null) {
                try {
                    is.close();
                }catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The target is the raw contact of the NAME field, or, without a NAME, of the first PHONE.
     * Null entries are skipped, and a second NAME or IMAGE throws. Examples: [PHONE of 8, NAME of
     * 5] gives 5; [PHONE of 8, PHONE of 9] gives 8; [IMAGE only] throws.
     */
    private Integer validateAndFindSelectContactId(List<Field> selectFiled) {
        Integer selectContactId = null;
        Field name = null,photo = null;
        for (Field field : selectFiled) {
            if(field != null) {
                if("NAME".equals(field.mimetype)) {
                    if(name != null) {
                        throw new ValidateErrorException(404, "合并联系人,找到多个相同name,old:" + name + ",new:" + field);
                    }
                    //以name所在联系人为主联系人ID
                    selectContactId = field.cid;
                    name = field;
                } else if("IMAGE".equals(field.mimetype)) {
                    if(photo != null) {
                        throw new ValidateErrorException(404, "合并联系人,找到多个相同photo,old:" + photo + ",new:" + field);
                    }
                    photo = field;
                }
            }
        }
        if(name == null) {
            for (Field field : selectFiled) {
                if(field != null) {
                    if("PHONE".equals(field.mimetype)) {
                        selectContactId = field.cid;
                        break;
                    }
                }
            }
        }
        
        if(selectContactId == null) {
            throw new ValidateErrorException(404, "合并联系人,未找到必填项[name:" + name + ",photo:" + photo);
        }
        return selectContactId;
    }
    
    private void insertRawContactData(Data data) {
      // Flushes before adding, so a single insert never spans two batches.
      if(ops.size() > DB_COMMIT_SIZE) {
          commit(ops);
      }
      // The new data row is attached to data.raw_contact_id, which mergeOne has already set to the
      // target.
      contactDao.newCreateDataOperation(ops, data, data.raw_contact_id);
      Log.d(TAG, "insertRawContactData通过" + "[data:" + data + "]" + "插入成功");
    }
    
    private void deleteRawContactById(int id) {
        if(ops.size() > DB_COMMIT_SIZE) {
            commit(ops);
        }
        ops.add(contactDao.newDeleteOpertion(id));
        Log.d(TAG, "deleteRawContactById通过" + "[id:" + id + "]");
    }
    
    private void deleteRawContactDataById(int id) {
        if(ops.size() > DB_COMMIT_SIZE) {
            commit(ops);
        }
        ops.add(contactDao.newDeleteFieldDataOpertion(id));
        Log.d(TAG, "deleteRawContactDataById通过" + "[id:" + id + "]");
    }

    @Override
    public int mergeAll(ArrayList<Set<Integer>> mergeContacts) {
        this.isCancel = false;
        int count = 0;
        if(mergeContacts != null) {
            ArrayList<Set<Integer>> allMergeContacts = (ArrayList<Set<Integer>>) mergeContacts.clone();
            // Percent per group. Example: 4 groups gives 25, reported as 25, 50, 75, 100. With 200
            // groups it is 0.5, so the first group gives 0.5 and is not reported. With exactly 1
            // group it shows 50 and pauses 800 ms first.
            float allListCount = 100f / allMergeContacts.size(); 
            if(allListCount == 100f) {
                setDialogProgress(50);
                try {
                    Thread.sleep(800);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                setDialogProgress(1);
            }
            
            for (Set<Integer> groupSet : allMergeContacts) {
                if(isCancel) {
                    return count;
                }
                List<Field> fullList = new ArrayList<Field>();
                List<Field> selectList = new ArrayList<Field>();
                Field name = null,photo = null;
                Iterator<Integer> groupSetIter = groupSet.iterator();
                while (groupSetIter.hasNext()) {
                    Integer groupItemId = groupSetIter.next();
                    ArrayList<Integer> itemFieldIds = getFullContactDataById(groupItemId);
                    for (Integer fieldId : itemFieldIds) {
                        Field field = getFieldByFieldId(fieldId);
                        fullList.add(field);
                        // Set iteration order decides which contact's name and photo survive, and
                        // through validateAndFindSelectContactId the name decides which raw
                        // contact remains.
                        if("NAME".equals(field.mimetype)) {
                            //只选取第一个name
                            if(name == null) {
                                name = field;
                                selectList.add(field);
                            }
                        } else if("IMAGE".equals(field.mimetype)) {
                            //只选取第一个photo
                            if(photo == null) {
                                photo = field;
                                selectList.add(field);
                            }
                        } else if("PHONE".equals(field.mimetype)) {
                            //相同号码的phone过滤
                            String fieldPhone = field.toData().data1;
                            fieldPhone = MergeContactUtil.buildPhoneNumber(fieldPhone);
                            
                            boolean isExist = false;
                            for (Field selectField : selectList) {
                                if("PHONE".equals(selectField.mimetype)) {
                                    String selectPhoneList = selectField.toData().data1;
                                    selectPhoneList = MergeContactUtil.buildPhoneNumber(selectPhoneList);
                                    if(fieldPhone.equals(selectPhoneList)) {
                                        isExist = true;
                                        break;
                                    }
                                }
                            }
                            
                            if(!isExist) {
                                selectList.add(field);
                            }
                        } else if("EMAIL".equals(field.mimetype)) {
                            //相同信息去重
                            filterSameData("EMAIL", field, selectList);
                        
                        } else if("ADDRESS".equals(field.mimetype)) {
                            filterSameData("ADDRESS", field, selectList);
                        } else if("GROUP".equals(field.mimetype)) {
                            filterSameData("GROUP", field, selectList);
                        } else if("NOTES".equals(field.mimetype)) {
                            filterSameData("NOTES", field, selectList);
                        } else if("EVENT".equals(field.mimetype)) {
                            filterSameData("EVENT", field, selectList);
                        }  else if("WEBSITES".equals(field.mimetype)) {
                            filterSameData("WEBSITES", field, selectList);
                        } else if("ORGANIZATION".equals(field.mimetype)) {
                            filterSameData("ORGANIZATION", field, selectList);
                        } else if("IM".equals(field.mimetype)) {
                            //相同信息去重
                            filterSameData("IM", field, selectList);
                        } else {
                            //其它类型
                            selectList.add(field);
                        }
                    }
                }
                try {
                    // Pending ops can be flushed inside mergeOne once they pass DB_COMMIT_SIZE, so
                    // groups merged earlier may already be committed before the final commit.
                    mergeOne(fullList, selectList);
                    Log.d(TAG, "成功合并group:" + groupSet);
                }catch(ValidateErrorException e) {
                    Log.w(TAG, "合并失败group:" + groupSet + ",msg:" + e.getErrorMsg() + "," + e.getMessage());
                }
                // Counted even if validation failed, so the return value is groups processed, not
                // groups merged.
                count++;
                
                float sum = count * allListCount;
                if(sum >= 1) {
                    setDialogProgress((int) sum);
                }
            }
            commit(ops);
            setDialogFinish(100);
            return count;
        }
        return count;
    }
    
    /**
     * Adds field to selectList unless a kept field of the same type has the same value.
     * ORGANIZATION and ADDRESS compare the strings from MergeContactUtil, and other types compare
     * trimmed data1. A field of another type whose data1 is null is always added.
     */
    private void filterSameData(String mimetype, Field field, List<Field> selectList) {
        if(mimetype.equals(field.mimetype)) {
            boolean isExist = false;
            Data data = field.toData();
            if("ORGANIZATION".equals(field.mimetype)) {
                //相同组织过滤
                String address = MergeContactUtil.getOrganization(data);
                for (Field selectField : selectList) {
                    if((mimetype.equals(selectField.mimetype))
                         && "ORGANIZATION".equals(selectField.mimetype)) {
                        String selectAddress = MergeContactUtil.getOrganization(selectField.toData());
                        if(address.equals(selectAddress)) {
                            isExist = true;
                            break;
                        }
                    }
                }
            } else if("ADDRESS".equals(field.mimetype)) {
                String address = MergeContactUtil.getAddress(data);
                for (Field selectField : selectList) {
                    if((mimetype.equals(selectField.mimetype))
                         && "ADDRESS".equals(selectField.mimetype)) {
                        String selectAddress = MergeContactUtil.getAddress(selectField.toData());
                        if(address.equals(selectAddress)) {
                            isExist = true;
                            break;
                        }
                    }
                }
            } else if(data.data1 != null) {
                //相同data1过滤
                String fieldEmail = data.data1.trim();
                for (Field selectField : selectList) {
                    if(mimetype.equals(selectField.mimetype)) {
                        Data selectD = selectField.toData();
                        if(selectD == null) {
                            continue;
                        }
                        String selectEmailList = selectD.data1;
                        if(selectEmailList == null) {
                            continue;
                        }
                        
                        if(fieldEmail.equals(selectEmailList.trim())) {
                            isExist = true;
                            break;
                        }
                    }
                }
            } 
            
            if(!isExist) {
                selectList.add(field);
            }
        }
    }

    /**
     * Values above 100 are capped; nothing is sent when no listener is set.
     */
    private void setDialogProgress(int progress) {
        if(progress > 100) {
            progress = 100;
        }
        
        progressFactor[0] = progress;
        Bundle params = new Bundle();
        if (taskListener != null) {
            taskListener.onProgress(0, progressFactor, params);
        }
    }
    
    /**
     * Tells the listener the merge is done, with an empty Bundle; without a listener it does
     * nothing.
     */
    private void setDialogFinish(int progress) {
        Bundle params = new Bundle();
        if (taskListener != null) {
            taskListener.onFinish(params);
        }
    }
    
    @Override
    public String getGroupName(String groupId) {
        Group group = groupDao.loadGroup(groupId);
        return group!= null ? group.title : null;
    }
    
    private void commit(ArrayList<ContentProviderOperation> ops) {
        digestDBBatchOperation(ops);
    }
    
    /**
     * Applies the whole batch under the contacts authority and returns its results, or null when
     * ops is empty or the batch fails. On failure the queued operations are dropped, and the
     * stored CONTACT_DB_COMMIT_SIZE becomes half plus one: 150 → 76 → 39 → 20 → 11, settling at 2.
     */
    protected ContentProviderResult[] digestDBBatchOperation(
            ArrayList<ContentProviderOperation> ops) {
        ContentProviderResult[] results = null;
        if (ops != null && ops.size() > 0) {
            try {
                results = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                ops.clear();
            } catch (Exception e) {
                e.printStackTrace();
                ops.clear();
                int commitSize = SettingTools.readInt(context, "CONTACT_DB_COMMIT_SIZE", DB_COMMIT_SIZE);
                commitSize = (commitSize / 2) + 1;
                SettingTools.saveInt(context, "CONTACT_DB_COMMIT_SIZE", commitSize);
            }
        }
        return results;
    }
    
    @Override
    public Field getFieldByFieldId(int fieldId) {
        Field field = mergeCache.getFieldByFieldId(fieldId);
        
        if(field == null) {
            Log.d(TAG, "find FieldByFieldId for DB");
            //缓存没有,数据库获取
            Cursor dataCursor = context.getContentResolver().query(
                    RawConatactDaoImpl.CONTENT_URI_RAWCONTACT_DATA,
                    CONTACT_DATA_FIELDS,
                    "_id=?",
                    new String[] { String.valueOf(fieldId)}, null);
            
            if (dataCursor != null) {
                try {
                    if (dataCursor.moveToNext()) {
                        Data data    = cursorToContactData(dataCursor);
                        field = Field.newInstance(data);
                        if(field != null) {
                            mergeCache.setFieldByFieldId(field._id, field);
                        }
                    }
                }finally {
                    if (dataCursor != null) {
                        dataCursor.close();
                    }
                }
            }
        }
        return field;
    }

    @Override
    public void setTaskListener(ProgressListener taskListener) {
        this.taskListener = taskListener;
    }

}
