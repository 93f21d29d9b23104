/*
 * Serializable per-user holder of three Hashtable maps keyed by integer ids, all created empty by
 * the constructor. A null or empty user name is logged and replaced with "default".
 */
package com.lenovo.leos.cloud.sync.row.contact.dao.po;

import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;

public class PrivateData implements Serializable{
	private static final String DEFAULT_USER_NAME = "default";
	private static final long serialVersionUID = -7314897905859110522L;
	public String currentUser=null;
	public Map<Integer, String> cdata =null;
	public Map<Integer, String> gdata =null;
	public Map<Integer, Integer> vdata =null;
	public PrivateData(String userName){
		if(TextUtils.isEmpty(userName)){
			Log.e("Photo PrivateTable", "UserName is empty, set to default");
			this.currentUser=DEFAULT_USER_NAME;
		}else{
		this.currentUser = userName;
		}
		// Hashtable rejects null keys and values, so every entry put into these maps must be
		// non-null.
		cdata=new Hashtable<Integer, String>();
		gdata=new Hashtable<Integer, String>();
		vdata=new Hashtable<Integer, Integer>();
		
	}
}
