/*
 * Joins an account name and a numeric id into the form USER$NNNNNN and splits it back, so ids from
 * different accounts stay distinct. Wrapping checks for an existing '$'; unwrapping checks both
 * the account and the digits.
 */
package com.lenovo.leos.cloud.sync.row.contact.dao.po;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * 这个类用于包装和解包sourceid，处理多帐号问题。
 */
public class SourceidWrapper implements Serializable {
	protected String sourceid;

	public SourceidWrapper() {
	}

	public SourceidWrapper(String sourceid) {
		this.sourceid = sourceid;
	}

	public String getSourceid() {
		return sourceid;
	}

	public void setSourceid(String sourceid) {
		this.sourceid = sourceid;
	}

	public void wrapSourceid(String currentAccount, String sourceid) {
		this.sourceid = currentAccount + "$" + sourceid;
	}
	/**
	 * 获得包装后的sourceid(即USER$NNNNNN格式的id)
	 * @param currentUser
	 * @return
	 */
	public String getWrappedSourceid(String currentUser){
		if(TextUtils.isEmpty(sourceid)){
			return null;
		}else {
			
			// Any '$' counts as already wrapped, even with another user's prefix, so such a value
			// is returned unchanged.
			if(sourceid.indexOf("$")!=-1){
				return sourceid;
			}else{
				return currentUser+"$"+sourceid;
			}
			
		}
	}
	/**
	 * 从sourceid中得到原始id(即NNNNNN格式的id)
	 * @param currentAccount
	 * @return 如果sourceid不是当前帐号下的id，返回null
	 */
	public String unwrapSourceid(String currentAccount) {
		if (sourceid != null) {
			int position=sourceid.indexOf("$");
			if(position!=-1){
				String thisUser=sourceid.substring(0, position);
				// Account match ignores case, e.g. "UserA$42" unwraps to "42" for "usera", while
				// "usera$4x" gives null because the id is not all digits.
				if(currentAccount.equalsIgnoreCase(thisUser)){
					String id =sourceid.substring(position+1);
					if(TextUtils.isDigitsOnly(id)){
						return id;
					}
				}
			}			
		}
		return null;
	}
}
