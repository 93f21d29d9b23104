/*
 * Declares call log access: entries are visited one by one through Visitor, and single entries are
 * deleted, inserted or updated. A visitor ends a traversal early by returning false; index counts
 * the entries passed so far, and count is the query's total.
 */
package com.lenovo.leos.cloud.sync.row.calllog.dao;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.calllog.dao.po.Calllog;

public interface CalllogDao {
	
    public interface Visitor {
    	
    	/**
    	 * call log遍历回调 
    	 * 
    	 * @param calllog
    	 * @param index
    	 * @param count
    	 * @return 是否继续遍历
    	 */
    	boolean onVisit(Calllog calllog, int index, int count);
    	
    }
    
    public void traverseCalllog(Context context, CalllogDao.Visitor visitor, String where, String[] whereParams);
    
    public void traverseAllCalllog(Context context, Visitor visitor, String sortOrder);
    
    public void delCalllog(Context context, int calllogID);
    
    public String createCalllog(Context context, Calllog calllog);
    
    public void updateCalllog(Context context, Calllog calllog);
}
