package com.lenovo.leos.cloud.sync.row.smsv2.service;

import com.lenovo.leos.cloud.sync.row.sms.dao.po.Sms;
import com.lenovo.leos.cloud.sync.row.sms.dao.po.SmsConversation;
import com.lenovo.leos.cloud.sync.row.smsv2.util.SmsVisitor;

import java.util.List;

/**
 * SMS query and write contract. The where-builders return SQL selection fragments, which the local
 * implementation passes back into getSmsSize and the traversal methods.
 */
public interface SmsServiceV2 {
	/**
	 * 根据时间，查询最近NS毫秒的数据，分页查询返回
	 * 
	 * @param offset
	 * @param limit
	 * @param timeSize
	 * @return
	 */
	public List<Sms> querySmsByTime(long timeSize, int limit, int offset);

	/**
	 * Selection for messages from the last timeSize milliseconds; 0 selects every message.
	 */
	public String buildWhereByTime(long timeSize);

	/**
	 * 根据时间，查询最近NS毫秒的数据得出的短信的数量
	 * 
	 * @param timeSize
	 * @return
	 */
	public int querySmsCountByTime(long timeSize);

	/**
	 * 根据短信的内容，查询短信，分页查询返回
	 * 
	 * @param offset
	 * @param limit
	 * @param keyword
	 * @return
	 */
	public List<Sms> querySmsByKeyword(String keyword, int limit, int offset);
	
	public int queryThreadIdByPhoneNum(String phonenum);

	public String buildWhereByKeyword(String keyword);

	/**
	 * 根据短信的内容，查询出的短信的数量
	 * 
	 * @param keyword
	 * @return
	 */
	public int querySmsSizeByKeyword(String keyword);

	/**
	 * 查询会话信息
	 * 
	 * @param offset
	 * @param limit
	 * @return
	 */
	public List<SmsConversation> queryConversation(int limit, int offset);

	/**
	 * 批量查询短信，根据指定的where条件和总条数
	 * 
	 * @param where
	 * @param size
	 */
	public void batchQuerySmsForWhere(SmsVisitor visitor, String where, int size);

	/**
	 * 根据会话创建where条件
	 * 
	 * @param smsConversation
	 * @return
	 */
	public String buildSmsConversWhere(List<SmsConversation> smsConversation);

	
	/**
	 * Selection matching the addresses of the given conversations.
	 */
	public String buildSmsAddressWhere(List<SmsConversation> smsConversation);

	/**
	 * 按指定排序遍历SMS，并处理
	 * 
	 * @param defaultSortOrder
	 * @param offset
	 * @param limit
	 * @param where
	 * @param smsVisitor
	 */
	public void traverseSmsSortDate(SmsVisitor smsVisitor, String where,
			int limit, int offset, String defaultSortOrder);

	
	/**
	 * Number of messages matching the selection.
	 */
	public int getSmsSize(String where);
	
	/**
	 * 更新短信，并且判断是否提交
	 * @param sms
	 */
	public void updateSmsOpertion(Sms sms);

	/**
	 * 插入短信，并且判断是否提交
	 * @param sms
	 */
	public int insertSmsOpertion(Sms sms);


	/**
	 * Applies queued insert and update operations and returns how many results came back. Call it
	 * after the last insert or update so a partial batch is not left queued.
	 */
	public int commit();
	
	/**
	 * 返回请求部分执行的结果
	 * @return
	 */
	public int getResult();
	
}
