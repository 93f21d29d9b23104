/*
 * Integer constants grouped by purpose. ErrorCode holds Weibo API error codes that
 * HttpResultBuilder matches on. TaskCode holds task ids; ATTENTION_WEIBO_SINA equals the task_id
 * that requestFinishedTask sends.
 */
package com.lenovo.leos.cloud.sync.row.common.weibo;

public abstract class WeiboConstants {
	
	public abstract class ErrorCode {
		public static final int ALREADY_FOLLOWED = 20506;//重复关注
		public static final int SAME_CONTENT = 20017;//重复发送
		public static final int AUTH_FAILD = 21301;//验证失败
		public static final int ACCORDING_ERROR = 20508;//不允许操作
		public static final int EXPIRED_TOKEN = 21327;//token过期
		public static final int REPEAT_CONTENT = 20019;//重复的内容
	}
	
	public abstract class TaskCode {
		public static final int ATTENTION_WEIBO_SINA = 5;//关注微博
	}
	
}
