/*
 * Gives SMS selection modes as time spans in milliseconds, with 0 meaning all and -1 meaning
 * keyword search, plus list paging sizes.
 */
package com.lenovo.leos.cloud.sync.row.smsv2.util;

public abstract class SmsConstant {
    public final static long SMS_CHOOSE_MODE_ALL = 0;
    public final static long SMS_CHOOSE_MODE_KEYWORD = -1;
    /**
     * 7 × 24 × 3600 × 1000 = 604,800,000 ms.
     */
    public final static long SMS_CHOOSE_MODE_ONE_WEEK = 7L * 24L * 3600L * 1000L;
    public final static long SMS_CHOOSE_MODE_TWO_WEEK = 14L * 24L * 3600L * 1000L;
    /**
     * A month here means 28 days, which is 2,419,200,000 ms. That exceeds Integer.MAX_VALUE, so
     * the long literals keep the product from overflowing.
     */
    public final static long SMS_CHOOSE_MODE_ONE_MONTH = 28L * 24L * 3600L * 1000L;
    public static final int OFFSET_INCREASE =200;//一次增加200条。
    
    /**
     * 缓存列表中数据条数
     */
    public static final int SMS_LIST_CACHE_LIMIT = 2000;


    
}
