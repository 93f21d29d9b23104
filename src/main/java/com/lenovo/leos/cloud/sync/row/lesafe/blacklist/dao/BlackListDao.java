/*
 * Declares access to a black list and a white list: each add returns an int status, and each query
 * takes a filter, its arguments and a sort order.
 */
package com.lenovo.leos.cloud.sync.row.lesafe.blacklist.dao;

import com.lenovo.leos.cloud.sync.row.lesafe.blacklist.dao.vo.BlackListRecord;

import java.util.List;

public interface BlackListDao {

	public int addToWhiteList(BlackListRecord vo);
	
	public int addToBlackList(BlackListRecord vo);
	

	public List<BlackListRecord> queryBlackList(String columns, String[] conditions, String sortOrder);
	
	public List<BlackListRecord> queryWhiteList(String columns, String[] conditions, String sortOrder);
}
