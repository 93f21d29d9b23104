/*
 * Keeps one process-wide registry of fragments that must reload after SMS messages are deleted.
 * Fragments register, typically when loading data, and unregister when destroyed; duplicates are
 * ignored. A fragment that changed the data calls notifyObservable with itself, and every other
 * registered fragment gets initData posted to the UI thread.
 */
package com.lenovo.leos.cloud.sync.row.smsv2.helper;

import com.lenovo.leos.cloud.sync.row.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.row.smsv2.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DelSmsObserver {
    private static DelSmsObserver selfInstance = null;
    private List<BaseFragment> observables;
    
    private DelSmsObserver(){
        this.observables = Collections.synchronizedList(new ArrayList<BaseFragment>());
    }
    
    public synchronized static DelSmsObserver getInstance(){
        if(selfInstance == null){
            selfInstance = new DelSmsObserver();
        }
        return selfInstance;
    }
    
    public void addObservable(BaseFragment observable){
        // Locks on the singleton, so this assumes getInstance has already created it, which is the
        // only way to reach these methods.
        synchronized (selfInstance) {
            if(!observables.contains(observable)){
                observables.add(observable);
            }
        }
    }
    
    public void removeObservable(BaseFragment observable){
        synchronized (selfInstance) {
            observables.remove(observable);
        }
    }
    
    /**
     * The caller is skipped because it already reflects its own change; reloads run later on the
     * UI thread, not inside this lock.
     */
    public void notifyObservable(BaseFragment selfFragment){
        synchronized (selfInstance) {
            for(final BaseFragment observable : observables){
                if(selfFragment != observable){
                	ThreadUtil.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							observable.initData();
						}
					});
                }
            }
        }
    }
}
