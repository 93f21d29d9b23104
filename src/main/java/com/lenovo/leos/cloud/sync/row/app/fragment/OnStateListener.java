/*
 * Callback contract through which fragments report state codes, list updates and count changes.
 */
package com.lenovo.leos.cloud.sync.row.app.fragment;

public interface OnStateListener {
    int STATE_NORMAL = 0;
    int STATE_LOADING = 1;
    int STATE_AUTH_ERROR = 3;
    int STATE_NETWORK_ERROR = 4;
    
    int STATE_INTO_LOADING = 10;
	
	void onStateChanged(int state);
	void onFragmentUpdate();
	void onUpdateCount();
}
