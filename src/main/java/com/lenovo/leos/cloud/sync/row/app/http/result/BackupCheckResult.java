/*
 * Turns a backup-check JSON response into one flat list of package statuses. After the base parse,
 * it visits four array keys in a fixed order and tags each entry with the Status at the same
 * index. The list therefore holds all "not_exist" entries first and all "new_version" entries
 * last.
 */
package com.lenovo.leos.cloud.sync.row.app.http.result;

import com.lenovo.leos.cloud.sync.row.app.content.BackupStatus;
import com.lenovo.leos.cloud.sync.row.app.content.Status;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackupCheckResult extends HttpResult {
	
    /**
     * KEYS and KEYS_STATUS are parallel arrays, and parse pairs them by index. Reordering either
     * array, or moving "backuped" away from index 2, mismatches the statuses.
     */
    private static final String[] KEYS = {
    	"not_exist",
    	"exist",
    	"backuped",
    	"new_version"};
    
    private static final Status[] KEYS_STATUS = {
    	Status.NOT_EXISTS,
    	Status.EXISTS,
    	Status.BACKUPED,
    	Status.NEW_VERSION};
	
	private List<BackupStatus> appstatus;

	public List<BackupStatus> getAppstatus() {
		return appstatus;
	}

	public void setAppstatus(List<BackupStatus> appstatus) {
		this.appstatus = appstatus;
	}
	
	@Override
	public HttpResult parse(JSONObject json) throws Exception {
		super.parse(json);
		
		// A new list is built on every parse. A response with none of the four keys gives an empty
		// list, not null.
		appstatus = new ArrayList<BackupStatus>();
		for (int i = 0; i < KEYS.length; i++) {
			String key = KEYS[i];
			if (json.has(key)) {
				JSONArray array = json.getJSONArray(key);
				if (array != null) {
					
					for (int j = 0; j < array.length(); j++) {
						// "backuped" entries are objects with "pn" and "dbt", the others plain package names
						if(i == 2){
							JSONObject obj = array.optJSONObject(j);
							String pn = obj.optString("pn");
							String desc = obj.optString("dbt");
							appstatus.add(new BackupStatus(pn,KEYS_STATUS[i],desc));
						}else{
							String pn = array.getString(j);
							appstatus.add(new BackupStatus(pn, KEYS_STATUS[i]));
						}
					}
				}
			}
		}
		
		return this;
	}
}
