/*
 * Callbacks a host activity implements so its fragments can report counts, updates and their
 * current display state, plus the state codes passed to onStateChanged.
 */
package com.lenovo.leos.cloud.sync.row.contact.activity;

public interface OnStateChangeListener {
    public static final int STATE_NOT_INIT = 1000;//还没进行初始化
	public static final int STATE_INTO_LOADING = 10;//进入加载界面的loading标志
    public static final int STATE_LOADING = 1;// loading标志
    public static final int STATE_NORMAL = 0;//正常状态
    public static final int STATE_AUTH_ERROR = 3;//授权异常
    public static final int STATE_NETWORK_ERROR = 4;//网络异常
    public static final int STATE_EMPTY = 5;//空页面
    
	void onUpdateCount();
	void onUpdateCount(int count);
	void onStateChanged(int state);
	void onFragmentUpdate();
}
