/*
 * Holds three lookup tables for the merge feature: the field ids of each raw contact id, the Field
 * for each field id, and the ContactSimpleInfo for each raw contact id. The tables are static, so
 * every MergeCache instance, including the one getMergeCache hands out, sees the same data.
 * clearById ties them together by using the first table to find which field entries to drop.
 */
package com.lenovo.leos.cloud.sync.row.combine.service.cache;

import com.lenovo.leos.cloud.sync.row.combine.service.entity.ContactSimpleInfo;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.field.Field;

import java.util.ArrayList;
import java.util.Map;
import java.util.HashMap;

public class MergeCache {
	//这个Map的key是rawContactId，value是其所有field的Id
	private static Map<Integer,ArrayList<Integer>> contactId2FiledIdMap = new HashMap<Integer, ArrayList<Integer>>();
	//这个map的key是FiledId,value是Filed
	private static Map<Integer,Field> fieldId2FieldMap = new HashMap<Integer, Field>();
	//这个map的key是rawId,value是ContactSimpleInfo	
	private static Map<Integer,ContactSimpleInfo> simpleContactDataMap = new HashMap<Integer, ContactSimpleInfo>();
	
	//设计成单件模式
	//创建volatile类型变量
	private static volatile MergeCache mergeCache;
	
	public static MergeCache getMergeCache(){
		//第一次检测
		if(mergeCache == null){
            synchronized (MergeCache.class) {
                //第二次检测
            	if(mergeCache == null){
            		mergeCache = new MergeCache();
            	}
            }
        }
        return mergeCache;    
	}
	
	//清空所有的缓存
	public void clear(){
		contactId2FiledIdMap.clear();
		fieldId2FieldMap.clear();
		simpleContactDataMap.clear();
	}
	
	//根据rawId来清除
	public void clearById(int rawContactId){
		// When no field list was stored, the field table is left alone and only the other two
		// entries are removed.
		ArrayList<Integer> allFiled=contactId2FiledIdMap.get(rawContactId);
		if(allFiled!=null){
			for(Integer filedId:allFiled){
				fieldId2FieldMap.remove(filedId);
			}
		}
		contactId2FiledIdMap.remove(rawContactId);
		simpleContactDataMap.remove(rawContactId);
	}
	
	//通过rawContactId获得其所有field的Id
	public ArrayList<Integer> getFullFiledIdByRawContactId(int rawContactId){
		return contactId2FiledIdMap.get(rawContactId);
	}
	
	//设置所有field的Id
	public void setFullFiledIdByRawContactId(int rawContactId,ArrayList<Integer> allField){
		// The list is stored by reference, so later edits by the caller show up here and in
		// clearById.
		contactId2FiledIdMap.put(rawContactId, allField);
	}
	
	public ContactSimpleInfo getSimpleContactDataById(int rawContactId){
		return simpleContactDataMap.get(rawContactId);
	}
	
	public void setSimpleContactDataById(int rawContactId,ContactSimpleInfo contactSimpleInfo){
		simpleContactDataMap.put(rawContactId, contactSimpleInfo);
	}
	
	//根据Id查询对应的Field
	public Field getFieldByFieldId(int filedId){
		return fieldId2FieldMap.get(filedId);
	}
	
	//设置filedId的Field
	public void setFieldByFieldId(int filedId,Field f){
		fieldId2FieldMap.put(filedId, f);
	}
	
	
}
