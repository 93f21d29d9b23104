/*
 * Keeps one process-wide registry of fragments to tell when phone numbers resolve to new contact
 * names. Registration ignores duplicates, and notifyObservable calls notifyChangeName on each
 * registered fragment.
 */
package com.lenovo.leos.cloud.sync.row.smsv2.helper;

import com.lenovo.leos.cloud.sync.row.smsv2.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PhoneNum2NameObserver {
    private static PhoneNum2NameObserver selfInstance = null;
    private List<BaseFragment> observables;
    
    private PhoneNum2NameObserver(){
        this.observables = Collections.synchronizedList(new ArrayList<BaseFragment>());
    }
    
    public synchronized static PhoneNum2NameObserver getInstance(){
        if(selfInstance == null){
            selfInstance = new PhoneNum2NameObserver();
        }
        return selfInstance;
    }
    
    public void addObservable(BaseFragment observable){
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
     * Calls each fragment directly on the notifying thread while holding the lock; fragments must
     * post any view work to the UI thread themselves.
     */
    public void notifyObservable(){
        synchronized (selfInstance) {
            for(final BaseFragment observable : observables){
				observable.notifyChangeName();
            }
        }
    }
}
