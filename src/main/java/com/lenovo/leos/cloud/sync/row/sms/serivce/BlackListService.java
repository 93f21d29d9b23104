package com.lenovo.leos.cloud.sync.row.sms.serivce;

import com.lenovo.leos.cloud.sync.row.sms.protocol.v2.SmsBlackListResponse;

import java.util.List;

/**
 * Every operation declares Exception, so callers handle network and parse failures themselves. A
 * call that succeeds returns the server's parsed reply.
 */
public interface BlackListService {
    /**
     * 上传黑名单列表
     * 
     * @param phoneNumList
     *            添加的电话号码
     */
    public SmsBlackListResponse add(List<String> phoneNumList) throws Exception;

    /**
     * 上传黑名单列表
     * 
     * @param oldPhone
     *            被替换的电话
     * @param newPhone
     *            替换的电话
     */
    public SmsBlackListResponse update(List<String> oldPhone, List<String> newPhone) throws Exception;

    /**
     * 上传黑名单列表
     * 
     * @param phoneNumList
     *            删除的电话号码
     */
    public SmsBlackListResponse delete(List<String> phoneNumList) throws Exception;
    
    /**
     * 查询黑名单列表
     */
    public SmsBlackListResponse query() throws Exception;
}
