/*
 * Builds the JSON body of an SMS checksum request. The constructor stores the device and platform
 * ids, and callers then add a type and per-month summaries. Summaries come either ready-made
 * through addMonthData or built one message at a time through addSms2Request. Both paths go
 * through getMonthDataHolder, which finds or appends the month object under the top-level "data"
 * array, so each month appears once, in order of first use. Each month holds its own "data" array
 * of per-phone entries with a message count, a sum of message dates and, for locked messages,
 * their dates.
 */
package com.lenovo.leos.cloud.sync.row.sms.protocol.v2;

import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.row.sms.dao.po.Sms;
import com.lenovo.leos.cloud.sync.row.sms.util.SmsUtil;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChecksumRequest implements SmsProtocol {

    /**
     * Single mutable body shared by every add method; later additions change what toString and
     * toBytes return.
     */
    JSONObject requestBody = new JSONObject();

    public ChecksumRequest(String deviceId, String pid) {
        try {
            requestBody.put(KEY_DEVICE_ID, deviceId);
            requestBody.put(KEY_PID, pid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Calling again replaces the previous type value.
     */
    public void addType(String type) {
        try {
            requestBody.put(KEY_TYPE, type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String toString() {
        return requestBody.toString();
    }

    /**
     * Encodes as UTF-8; the fallback to the platform default charset runs only if UTF-8 were
     * unsupported.
     */
    public byte[] toBytes() {
        String val = toString();
        byte[] result = null;
        try {
            result = val.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // not happen
            result = val.getBytes();
        }
        return result;
    }

    /**
     * <pre>
    {
        device_id:"uid请求",
        pid:"请求平台",
        type:"sms",
        data:[ //短信校验数据，分月份展示
            {month:"201002" ,
             data:[ //此月份信箱所有联系人信息
                    {
                        phone:"...", //短信的phone
                        nums:10,//短信数量
                        timesum:12500,//短信的时间总和,
                        locked:[1,1,1]//加密信息的日期
                    }
                   ]
            }
            ]
    }
     * </pre>
     */
    public void addMonthData(String month, String phone, int nums,
            long timesum, List<Long> locked) {
        // Appends a new phone entry without looking for one with the same phone, so two calls for
        // one month and phone give two entries. The "locked" key is left out entirely when the
        // list is null or empty.
        try {
            JSONObject monthDataHolder = getMonthDataHolder(month);
            JSONObject monthData = new JSONObject();
            monthData.put(KEY_PHONE, phone);
            monthData.put(KEY_NUMS, nums);
            monthData.put(KEY_TIMESUM, timesum);
            if (locked != null && locked.size() > 0) {
                JSONArray lockedArray = new JSONArray();
                for (Long long1 : locked) {
                    lockedArray.put(long1);
                }
                monthData.put(KEY_LOCKED, lockedArray);
            }
            // The holder always has a "data" array, since getMonthDataHolder creates one with each
            // new month.
            JSONArray array = monthDataHolder.optJSONArray(KEY_DATA);
            array.put(monthData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null messages are ignored. The month key comes from the message date in the default time
     * zone, so a date in February 2010 gives "201002".
     */
    public void addSms2Request(Sms sms) {
        if (sms != null) {
            String smsPhone = SmsUtil.formatPhone(sms.address);
            long smsDate = sms.date;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
            String month = sdf.format(smsDate);
            try {

                JSONArray monthContactsArr = getMonthDataHolder(month).optJSONArray(
                        KEY_DATA);
                JSONObject monthContactData = null;

                //快速定位
                boolean isSuccessAdd = false;
                // Linear search for an entry whose phone equals the formatted phone; the first
                // match is updated in place and the loop stops.
                for (int i = 0; i < monthContactsArr.length(); i++) {
                    monthContactData = monthContactsArr.optJSONObject(i);
                    String requestPhone = monthContactData.optString(KEY_PHONE);
                    if (smsPhone.equals(requestPhone)) {
                        findAndAddSms2Request(monthContactData, smsDate,
                                smsPhone, sms.locked);
                        isSuccessAdd = true;
                        break;
                    }
                }
                // No entry for this phone yet, so a fresh object is filled (phone set, count 1,
                // timesum equal to the date) and only then appended.
                if (!isSuccessAdd) {
                    monthContactData = new JSONObject();
                    findAndAddSms2Request(monthContactData, smsDate, smsPhone,
                            sms.locked);
                    monthContactsArr.put(monthContactData);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds one message to an entry: the count goes up by one, the date is added to timesum, and
     * the date is appended to "locked" when locked is 1. For two messages at dates 1000 and 2500,
     * nums becomes 2 and timesum 3500. The phone is written only when the entry has none.
     */
    private void findAndAddSms2Request(JSONObject monthContactData,
            long smsDate, String smsPhone, int locked) throws JSONException {
        String requestPhone;
        if (monthContactData == null) {
            monthContactData = new JSONObject();
        }
        requestPhone = monthContactData.optString(KEY_PHONE);
        if (TextUtils.isEmpty(requestPhone)) {
            requestPhone = smsPhone;
            monthContactData.put(KEY_PHONE, requestPhone);
        }
        int requestNums = monthContactData.optInt(KEY_NUMS);
        requestNums += 1;
        monthContactData.put(KEY_NUMS, requestNums);
        long requestTimesum = monthContactData.optLong(KEY_TIMESUM);
        requestTimesum += smsDate;
        monthContactData.put(KEY_TIMESUM, requestTimesum);
        if (locked == 1) {
            JSONArray requestLocked = monthContactData.optJSONArray(KEY_LOCKED);
            if (requestLocked == null) {
                requestLocked = new JSONArray();
            }
            requestLocked.put(smsDate);
            monthContactData.put(KEY_LOCKED, requestLocked);
        }
    }

    /**
     * Months are compared as exact strings. A miss appends a new holder with an empty "data" array
     * and returns it, so later calls find the same object.
     */
    public JSONObject getMonthDataHolder(String month) throws JSONException {
        JSONArray data = getDataArray();
        int len = data.length();
        for (int i = 0; i < len; i++) {
            JSONObject json = data.getJSONObject(i);
            String val = json.optString(KEY_MONTH);
            if (val != null && val.equals(month)) {
                return json;
            }
        }
        JSONObject newJSON = new JSONObject();
        newJSON.put(KEY_MONTH, month);
        newJSON.put(KEY_DATA, new JSONArray());
        data.put(newJSON);
        return newJSON;
    }

    /**
     * Creates and stores the top-level array on first use so later lookups share it.
     */
    public JSONArray getDataArray() throws JSONException {
        JSONArray array = requestBody.optJSONArray(KEY_DATA);
        if (array == null) {
            array = new JSONArray();
            requestBody.put(KEY_DATA, array);
        }
        return array;
    }

    /**
     * Appends the given string to the "phonelist" array, which is created on the first call; there
     * is no duplicate check.
     */
    public void addPhotoList(String photoID) {
        try {
            JSONArray phoneArray = getPhotoDataArray();
            phoneArray.put(photoID);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private JSONArray getPhotoDataArray() throws JSONException {
        JSONArray array = requestBody.optJSONArray(KEY_PHONELIST);
        if (array == null) {
            array = new JSONArray();
            requestBody.put(KEY_PHONELIST, array);
        }
        return array;
    }

}
