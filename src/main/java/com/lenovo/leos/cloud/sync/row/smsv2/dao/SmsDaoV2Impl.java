package com.lenovo.leos.cloud.sync.row.smsv2.dao;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.sms.dao.po.Sms;
import com.lenovo.leos.cloud.sync.row.sms.dao.po.SmsConversation;
import com.lenovo.leos.cloud.sync.row.smsv2.util.SmsVisitor;

import java.util.ArrayList;
import java.util.List;

public class SmsDaoV2Impl implements SmsDaoV2 {
    private Context context;
    private ContentResolver contentResolver;

    private static String defWhere;

    /**
     * Each instance rebuilds the shared static defWhere, always with the same text.
     */
    public SmsDaoV2Impl(Context context) {
        this.context = context;
        this.contentResolver = context.getContentResolver();
        buildDefWhere();
    }

    private void buildDefWhere() {
        StringBuilder whereTemp = new StringBuilder();

        // Gives " thread_id is not null and  address is not null and  ( type= 1 or type= 2 ) ".
        whereTemp.append(" thread_id is not null" + " and ");
        whereTemp.append(" address is not null" + " and ");
        whereTemp.append(" ( " + "type" + "= " + 1 + " or ");
        whereTemp.append("type" + "= " + 2 + " ) ");

        // 只查询收件和已发送的短信，不处理草稿
        defWhere = whereTemp.toString();
    }

    @Override
    public int getSmsSize(String where, String[] params, String sortOrder) {
        // Stays 0 when the cursor is null or the query throws, so a failure reads the same as no
        // matching messages.
        int size = 0;
        where = buildQueryWhere(where);
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(SMS_URI, SMS_FIELDS, where, params, sortOrder);
            if (cursor != null) {
                size = cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return size;
    }

    /**
     * The caller's where is joined with AND and is not wrapped in parentheses. A top-level OR in
     * it binds outside the default filter and can match drafts and other types, so callers should
     * parenthesise it.
     */
    private String buildQueryWhere(String where) {
        String newWhere = defWhere;
        if (!TextUtils.isEmpty(where)) {
            newWhere = defWhere + " and "
                    + where;
        }
        return newWhere;
    }

    /**
     * 遍历查询出来的短信列表；这个方法处理了这个数据列表比较大的情况
     */
    @Override
    public boolean traverseSms(SmsVisitor visitor, String where, String[] params, String sortOrder, int pageSize, int page) {
        boolean rs = false;
        // Paging rides on sortOrder, so sortOrder must be non-null and hold no LIMIT of its own.
        // The page argument is a row offset, not a page number. For example, pageSize 200 and page
        // 400 give " date DESC,body  LIMIT 200 OFFSET 400".
        sortOrder = sortOrder + " LIMIT " + pageSize + " OFFSET " + page;
        where = buildQueryWhere(where);
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(SMS_URI, SMS_FIELDS, where, params, sortOrder);
            if (cursor != null) {
                int size = cursor.getCount();
                // An empty page returns false, the same result as a cancel or a failure.
                if (size == 0) {
                    return rs;
                }
                int index = 0;
                // The loop ends right after the last row is visited. index counts rows within this
                // page only, and size is this page's row count.
                do {
                    if (cursor.moveToNext()) {
                        // 处理cursor转换Sms对象
                        Sms sms = cursorToSms(cursor);
                        boolean notCancel = visitor.onVisit(sms, index, size, page);
                        index++;
                        if (notCancel == false) {
                            // 访问者要求停止遍历，返回false
                            return rs;
                        }
                    } else break;
                } while (cursor.isLast() == false);
                // true only when every row of the page was visited without a cancel.
                rs = true;
                return rs;
            }
        } catch (Exception e) {
            e.printStackTrace();
            rs = false;
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return rs;
    }

    @Override
    public void buildInsertSms2Opertions(List<ContentProviderOperation> ops, Sms sms) {
        // thread_id, status and _id are not written.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(SMS_URI);
        builder.withValue("address", sms.address);
        builder.withValue("date", sms.date);
        builder.withValue("type", sms.type);
        builder.withValue("subject", sms.subject);
        builder.withValue("body", sms.body);
        builder.withValue("service_center", sms.serviceCenter);
        builder.withValue("locked", sms.locked);
        builder.withValue("read", sms.read);
        ops.add(builder.build());
    }

    /**
     * 将短信Cursor转为SMS对象
     */
    private Sms cursorToSms(Cursor cur) {
        Sms s = new Sms();
        // Indexes follow the SMS_FIELDS order.
        s.id = cur.getInt(0);
        s.threadId = cur.getInt(1);
        s.address = cur.getString(2);
        s.date = cur.getLong(3);
        s.read = cur.getInt(4);
        s.status = cur.getInt(5);
        s.type = cur.getInt(6);
        s.subject = cur.getString(7);
        s.body = cur.getString(8);
        s.serviceCenter = cur.getString(9);
        s.locked = cur.getInt(10);
        return s;
    }

    @Override
    public List<SmsConversation> queryConversation(int pageSize, int index) {
        List<SmsConversation> allSms = new ArrayList<>();
        // 整条查询写在投影里，末尾的 "--" 注释掉提供者追加的其余语句
        String sql = "count(1) AS smsCount," + "a.address" + " , " + "a.body" + ", "  + "b._id" +
                " "+" from sms AS a,threads AS b " +
                "where a.thread_id=b._id and " +
                "a.address is not null and " +
                "(a.type=1 or a.type=2) " +
                " GROUP BY b._id " +
                 "ORDER BY " +
                " a.date desc " +
                "LIMIT "+ pageSize+" OFFSET "+ index +
                " --";
        Cursor contactCursor = null;
        try {
            String[] s = new String[1];
            s[0]=sql ;
            // A null cursor makes moveToNext throw. The catch turns this into an empty list.
            contactCursor =  contentResolver.query(SMS_URI,  s , null, null, null);
            while (contactCursor.moveToNext()) {
                SmsConversation conversation = new SmsConversation();
                conversation.count = contactCursor.getInt(0);
                conversation.address = contactCursor.getString(1);
                conversation.content = contactCursor.getString(2);
                conversation.thread_id = contactCursor.getInt(3);
                allSms.add(conversation);
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if (contactCursor != null) {
                contactCursor.close();
            }
        }
        return allSms;
    }

    @Override
    public ContentProviderOperation deleteSmsOpertion(int id) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(SMS_URI);
        // The id is bound as a selection argument rather than concatenated into the text.
        builder.withSelection("_id" + "=?", new String[]{String.valueOf(id)});
        return builder.build();
    }

    @Override
    public void deleteSmsList2Asyn(final List<Integer> listSmsId) {
        // Deletion runs on a new thread and this method returns at once. The row count is only
        // logged, and the list must not change while the thread runs. For example, [3, 7] builds
        // "_id in (3, 7)".
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuffer sb = new StringBuffer();
                int size = listSmsId.size();
                for (int index = 0; index < size; index++) {
                    Integer i = listSmsId.get(index);
                    if (index > 0) {
                        sb.append(", ");
                    }
                    sb.append(i);
                }

                int rows = contentResolver.delete(SMS_URI,
                        "_id" + " in (" + sb + ")", null);
                Log.d("SmsDaoImpl", "应该删除：" + size + ",-----实际删除重复短信个数：" + rows);
            }
        });
        th.start();
    }

    @Override
    public ContentProviderOperation insertSmsOpertion(Sms sms) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(SMS_URI);
        builder.withValue("address", sms.address);
        builder.withValue("date", sms.date);
        builder.withValue("type", sms.type);
        builder.withValue("subject", sms.subject);
        builder.withValue("body", sms.body);
        builder.withValue("service_center", sms.serviceCenter);
        builder.withValue("locked", sms.locked);
        builder.withValue("read", sms.read);
        return builder.build();
    }

    @Override
    public ContentProviderOperation updateSmsLockedOpertion(Sms sms) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(SMS_URI);
        // Matches by type, body and date rather than _id, so every row sharing all three gets the
        // new locked value. Only the locked column is changed.
        StringBuffer sb = new StringBuffer();
        sb.append("type");
        sb.append(" = ? ");
        sb.append(" and ");
        sb.append("body");
        sb.append(" = ? ");
        sb.append(" and ");
        sb.append("date");
        sb.append(" = ? ");
        builder.withSelection(sb.toString(), new String[]{sms.type + "",
                sms.body, sms.date + ""});
        builder.withValue("locked", sms.locked);
        return builder.build();
    }
    @Override
    public int queryThreadIdByPhoneNum(String phone) {
        // Substring match on address. The first row in provider order supplies the thread id, and
        // 0 means no match or a query failure.
        String where = "address" + " like ?";
        // 返回0,表示读短信出现异常，或没有匹配的短信
        int threadId = 0;
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(SMS_URI, SMS_FIELDS, where, new String[]{"%" + phone + "%"}, null);
            if (cursor != null) {
                int size = cursor.getCount();
                // 表示没有匹配的短信
                if (size == 0) {
                    return threadId;
                }
                if (!cursor.moveToNext()) {
                    return size;
                }
                Sms sms = cursorToSms(cursor);
                threadId = sms.threadId;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return threadId;
    }
}
