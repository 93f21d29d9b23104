package com.lenovo.leos.cloud.sync.row.smsv2.dao;

import android.content.ContentProviderOperation;
import android.net.Uri;

import com.lenovo.leos.cloud.sync.row.sms.dao.po.Sms;
import com.lenovo.leos.cloud.sync.row.sms.dao.po.SmsConversation;
import com.lenovo.leos.cloud.sync.row.smsv2.util.SmsVisitor;

import java.util.List;

/**
 * Data access over the system SMS content provider: counts, paged traversal, conversation
 * summaries, and ContentProviderOperation builders for batch insert, delete and lock updates.
 */
public interface SmsDaoV2 {

    static final Uri SMS_URI = Uri.parse("content://sms");
    /**
     * This column order fixes the indexes read by cursorToSms in SmsDaoV2Impl, so reordering or
     * inserting a column shifts every field read back.
     */
    final String[] SMS_FIELDS = new String[]{"_id", "thread_id",
            "address", "date", "read", "status",
            "type", "subject", "body",
            "service_center", "locked"};

    /**
     * Newest first; body orders messages that share the same date.
     */
    static final String DEFAULT_SORT_ORDER = " date DESC,body ";

    /**
     * 获取查询条件下的短信条数
     *
     * @param where     查询条件
     * @param params    参数
     * @param sortOrder 排序，分页时必须指定，
     *                  同时不要包括LIMIT 如：LIMIT 200 OFFSET 1，否则返回数据条数不对，这个参数需要结合traverseSms一起使用的
     * @return 返回短信的总条数
     */
    public int getSmsSize(String where, String[] params, String sortOrder);

    /**
     * 遍历查询出来的短信列表；这个方法处理了这个数据列表比较大的情况
     *
     * @param where     查询条件
     * @param params    参数
     * @param sortOrder 排序，分页时必须指定，
     *                  同时不要包括LIMIT 如：LIMIT 200 OFFSET 1，否则返回数据条数不对，这个参数需要结合getSmsSize一起使用的
     * @param pageSize  一页的条数，避免内存溢出
     * @param index     查询的偏移量（OFFSET），不需要分页的时候或者第一页的时候传0
     * @param visitor   用于获取这些数据的回调，外层逻辑将数据获取逻辑放到onVisit
     * @return 操作成功返回true，反之为false
     */
    public boolean traverseSms(SmsVisitor visitor, String where,
                               String[] params, String sortOrder, int pageSize, int index);

    /**
     * 构建插入短讯的操作模型
     */
    public void buildInsertSms2Opertions(List<ContentProviderOperation> ops,
                                         Sms sms);
    /**
     * Returns conversation summaries as a limit/offset page.
     */
    public List<SmsConversation> queryConversation(int limit,int offset);
    public int queryThreadIdByPhoneNum(String phone);

    /**
     * 删除短信
     */
    public ContentProviderOperation deleteSmsOpertion(int SmsId);

    /**
     * 异步删除短信
     */
    public void deleteSmsList2Asyn(List<Integer> listSmsId);

    public ContentProviderOperation insertSmsOpertion(Sms smss);

    public ContentProviderOperation updateSmsLockedOpertion(Sms smss);
}
