/*
 * Parses a restore response in the constructor and exposes its result, error and counts.
 * getAllCalllog turns the data array into Calllog objects, appending them to one list that
 * getCalllogList also returns.
 */
package com.lenovo.leos.cloud.sync.row.calllog.protocol.v2;

import com.lenovo.leos.cloud.sync.row.calllog.dao.po.Calllog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalllogRestoreResponse implements Protocol {
    JSONObject root = null;
	private List<Calllog> calllogList;

    public CalllogRestoreResponse(String bodyString) throws JSONException {
        root = new JSONObject(bodyString);
        // The list starts empty; getCalllogList returns it empty until getAllCalllog fills it.
        calllogList = instanceCalllog();
    }
    public List<Calllog> getCalllogList(){
    	return calllogList;
    }
    private List<Calllog> instanceCalllog() {
		if(calllogList==null){
			calllogList=new ArrayList<Calllog>();
		}
		return calllogList;
	}
	
    public int getResult() {
        // -1 when the result key is absent.
        return root != null && root.has(KEY_RESULT) ? root.optInt(KEY_RESULT) : -1;
    }

    public String getError() {
        return root == null ? null : root.optString(KEY_ERROR);
    }
    
    public int getAddNum(){
    	// The optInt getters return 0 when their key is missing.
    	return root.optInt(KEY_ADD_NUM);
    }
    
    public int getUpdateNum(){
    	return root.optInt(KEY_UPDATE_NUM);
    }
    
    public int getLocalNumber() {
		return root.optInt(LOCAL_NUMBER);
	}
    /**
     * With no data array, the list is returned as it is. Each call appends again, so calling twice
     * lists every entry twice.
     */
    public List<Calllog> getAllCalllog() {
		try {
			JSONArray results=getDataArray();
			if(results==null){
				return calllogList;
			}
			for (int index = 0,count=results.length(); index < count; index++) {
				
				// Throws if an element is not an object; the catch then returns only the entries
				// added before it.
				JSONObject item = results.getJSONObject(index);
				Calllog calllog=new Calllog();
				// Only six fields are filled; the rest keep Java defaults. Missing keys give ""
				// for the number and 0 for the numeric fields.
				calllog.number = item.optString(KEY_NUMBER);
				calllog.date=item.optLong(KEY_DATE);
				calllog.type=item.optInt(KEY_TYPE);
				calllog.duration=item.optLong(KEY_DURATION);
				calllog.isNew=item.optInt(KEY_NEW);
				calllog.isRead=item.optInt(KEY_IS_READ);
				
				calllogList.add(calllog);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return calllogList;
	}
    /**
	 * 获取通话日志数组
	 * @return
	 * @throws JSONException
	 */
	private JSONArray getDataArray() throws JSONException{
		JSONArray dataArray=root.optJSONArray(KEY_DATA);
		return dataArray;
	}
    public byte[] toBytes() {
        return null;
    }


}
