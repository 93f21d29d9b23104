package com.lenovo.leos.cloud.sync.row.common.task;

/**
 * 
 *	负责调用者显示进度用
 */
public interface Progressable {
	//开始之前
	public static final int STATUS_BEFORE_START = 0;
	//开始
	public static final int STATUS_START = 1;
	//正在处理
	public static final int STATUS_ONGOING = 1000;
	//结束
	public static final int STATUS_END = 10000;
	
	/**
	 * 注册一个进度监听器
	 */
	public void setProgressListener(ProgressListener listener);
	/**
	 * 添加一个进度监听器
	 */
	public void addProgressListener(ProgressListener listener);
	
	/**
	 * 获得当前的进度
	 */
	public int getProgressStatus();

	/**
	 * 获得当前进度的文字描述
	 */
	public String getStatusDiscription(int mediaType);
}
