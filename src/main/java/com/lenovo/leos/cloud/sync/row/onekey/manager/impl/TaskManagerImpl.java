/*
 * Runs a one-key backup or restore across several data modules at once and reports combined
 * progress to one listener. start clears the previous run, then for each identifier asks the
 * matching network manager to begin a backup or restore and records a TaskInfo in a shared map.
 * Each task reports through its own ProgressHandler, which updates that map under a shared lock
 * and relays events to the caller's listener. When every requested task has finished, a handler
 * sends one combined finish bundle and writes the operation log. cancel marks the run cancelled
 * and stops running tasks on a separate thread.
 */
package com.lenovo.leos.cloud.sync.row.onekey.manager.impl;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.app.manager.impl.NetAppManagerImpl;
import com.lenovo.leos.cloud.sync.row.calllog.manager.impl.NetCalllogManagerImpl;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.row.contact.manager.impl.NetContactManagerImpl;
import com.lenovo.leos.cloud.sync.row.onekey.manager.TaskManager;
import com.lenovo.leos.cloud.sync.row.onekey.manager.broker.DirectMessageBroker;
import com.lenovo.leos.cloud.sync.row.onekey.manager.broker.IMessageBroker;
import com.lenovo.leos.cloud.sync.row.onekey.manager.builder.IMessageBuilder;
import com.lenovo.leos.cloud.sync.row.onekey.manager.builder.MessageBuilderFactory;
import com.lenovo.leos.cloud.sync.row.onekey.manager.log.OnekeyOperateLogger;
import com.lenovo.leos.cloud.sync.row.onekey.manager.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.row.sms.manager.impl.NetSmsManagerImpl;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TaskManagerImpl implements TaskManager {
	
	public static final String TAG = "TaskManagerImpl";
	
    /**
     * Keyed by module identifier, with one TaskInfo per started task; callbacks read and update it
     * under tmLock.
     */
    private Map<String, TaskInfo> taskMap = new Hashtable<String, TaskInfo>();
    private ProgressListener activityListener;
    private Context context;
    /**
     * Reentrant, so isAllTaskFinished and checkAllManagedTasks can take it again while onFinish
     * already holds it.
     */
    private Lock tmLock;
    private String[] taskIdentifiers;
    /**
     * Every start*Task method treats 1 as backup and any other value as restore; the value is also
     * copied into each outgoing bundle.
     */
    private int taskType;
    /**
     * Set by cancel before any task is stopped; once it is true, onProgress no longer forwards
     * progress to activityListener.
     */
    private boolean isCanceled = false;
	private long startTime = 0;
	private long endTime = 0;
	/**
	 * Set when cancel is called and read only to log the time from cancel to the final finish;
	 * cleanUpManager does not reset it.
	 */
	long cancelTime = 0;
    
    public TaskManagerImpl(Context context) {
        this.context = context;
        this.tmLock = new ReentrantLock();
    }

    @Override
	public int start(String[] taskIdentifiers, int type,
			final ProgressListener l) {
    	
    	// Resets the map, the cancel flag and the timings, so nothing from an earlier run counts
    	// toward this one.
    	cleanUpManager();
    	
    	startTime = System.currentTimeMillis();
    	
    	this.activityListener = l;
    	this.taskIdentifiers = taskIdentifiers;
    	this.taskType = type;

    	// An unsupported identifier throws IllegalArgumentException, and by then the tasks for
    	// identifiers earlier in the array are already running.
    	for (String iden : taskIdentifiers) {
    		startTask(iden);
    	}
    	
		return 0;
    }
    
    private void startTask(String iden) {
    	TaskInfo taskInfo = null;

    	// Because the map was just cleared, only a duplicate within this array can be found here,
    	// so a repeated identifier starts a single task.
    	taskInfo = taskMap.get(iden);
    	if (null == taskInfo) {
    		taskInfo = buildAndStartTask(iden);
    	}
    }
    
    /**
     * Picks the module manager from the identifier; each branch ends in initTaskHolder, which puts
     * the TaskInfo into the map.
     */
    private TaskInfo buildAndStartTask(String iden) {
    	TaskInfo taskInfo = new TaskInfo();
    	if ("contact".equals(iden)) {
    		Log.d(TAG, "contact task start run");
    		startContactTask(iden,taskInfo);
        } else if ("sms".equals(iden)) {
        	Log.d(TAG, "sms task start run");
        	startSMSTask(iden,taskInfo);
        } else if ("calllog".equals(iden)) {
        	Log.d(TAG, "calllog task start run");
        	startCalllogTask(iden,taskInfo);
        } else if ("app".equals(iden)) {
        	Log.d(TAG, "app task start run");
        	startAppTask(iden,taskInfo);
        } else {
        	Log.d(TAG, "task start run exception");
        	throw new IllegalArgumentException("task identifier:" 
        			+ iden + " not supported.");
        }
        
        return taskInfo;
    }
    
    /**
     * Like the other start*Task methods, this gives the task a fresh ProgressHandler bound to this
     * identifier, so the manager's callbacks update this module's map entry.
     */
    private void startAppTask(String iden, TaskInfo taskInfo){
    	ProgressableTask task = null;
		if (1 == taskType) {
			task = NetAppManagerImpl.getInstance().startBackup(context, new ProgressHandler(iden));
		} else {
			task = NetAppManagerImpl.getInstance().startRestore(context, new ProgressHandler(iden));
		}
		initTaskHolder(iden, taskInfo, task);
    }
    
    
    private void startContactTask(String iden, TaskInfo taskInfo) {
    		ProgressableTask task = null;
    		if (1 == taskType) {
    			task = NetContactManagerImpl.getInstance().startBackup(context, new ProgressHandler(iden));
    		} else {
    			task = NetContactManagerImpl.getInstance().startRestore(context, new ProgressHandler(iden));
    		}
    		initTaskHolder(iden, taskInfo, task);
        
    }
    
    private void startSMSTask(String iden, TaskInfo taskInfo) {

    		ProgressableTask task = null;
    		if (1 == taskType) {
    			task = NetSmsManagerImpl.getInstance().startBackup(context, new ProgressHandler(iden));
    		} else {
    			task = NetSmsManagerImpl.getInstance().startRestore(context, new ProgressHandler(iden));
    		}
    		initTaskHolder(iden, taskInfo, task);
        

    }
    
    private void startCalllogTask(String iden, TaskInfo taskInfo) {
    		ProgressableTask task = null;
    		if (1 == taskType) {
    			task =NetCalllogManagerImpl.getInstance().startBackup(context, new ProgressHandler(iden));
    		} else {
    			task = NetCalllogManagerImpl.getInstance().startRestore(context, new ProgressHandler(iden));
    		}
    		initTaskHolder(iden,taskInfo,task);
    }
    


    /**
     * Marks the task running at progress 0 and publishes it. The entry appears only after the
     * manager call has returned, so a callback that arrives earlier finds no entry and its handler
     * skips the update.
     */
    private void initTaskHolder(String iden, TaskInfo taskInfo, ProgressableTask task) {
        taskInfo._id = iden;
        // 1: running
        taskInfo.status = 1;
        taskInfo.progress = 0;
        taskInfo.task = task;
        taskMap.put(iden, taskInfo);       
    }


	@Override
	public Map<String, TaskInfo> getTaskInfoMap() {
		// Returns the live map itself, which the next start clears.
		return this.taskMap;
	}
	
	/**
	 * -1 when nothing has been started, 0 when every requested task has finished, and 1 while any
	 * task is running or not yet registered.
	 */
	@Override
	public int getTaskStatus() {
		int status = -1;
		if (taskMap.size() == 0) {
			status = -1;
		} else {
			status = (true == isAllTaskFinished() ? 0 : 1);
		}	
		return status;
	}
    
	@Override
	public boolean isCanceled() {
		return isCanceled;
	}
	
	@Override
	public void cancel() {
		
		// Record the cancel at once; running tasks are cancelled on a worker thread.
		cancelTime = System.currentTimeMillis();
		isCanceled = true;

		// Holding tmLock stops onFinish from changing statuses in the middle of the loop; only
		// tasks still at status 1 are cancelled.
		Thread worker = new Thread(new Runnable() {
			public void run() {	
				tmLock.lock();
				try {
					Log.d(TAG, "taskMap:" + taskMap);
					for (TaskInfo taskHolder : taskMap.values()) {
						Log.d(TAG, "taskHolder:" + taskHolder);
						if (1 == taskHolder.status) {
							// This local only times one task's cancel call, while the field keeps
							// the moment cancel was requested.
							long cancelTime = System.currentTimeMillis();
							taskHolder.task.cancel();
							Log.i(TAG, "task " + taskHolder._id
									+ " cancelled used:"
									+ (System.currentTimeMillis() - cancelTime));
						}
					}
				} finally {
					tmLock.unlock();
				}
			}
		});
		
		worker.start();


	}
    
    private void cleanUpManager() {
    	this.startTime = 0;
    	this.endTime = 0;
    	this.isCanceled = false;
    	this.taskMap.clear();
    	this.taskIdentifiers = null;
    }
	/**
	 * False until start has supplied identifiers and every one of them is in the map; after that,
	 * true only if no entry is still at status 1. Example: identifiers {contact, sms} with only
	 * contact registered and finished give false, because sms is missing.
	 */
	private boolean isAllTaskFinished() {
		boolean finished = true;
		if (null != taskIdentifiers) {
			// All tasks must have been started.
			if (this.taskMap.keySet().containsAll(Arrays.asList(taskIdentifiers))) {
				tmLock.lock();
				try {
		    		for (TaskInfo taskHolder : taskMap.values()) {
		    			if (1 
		    					== taskHolder.status) {
		    				finished = false;
		    				break;
		    			}
		    		}
				} finally {
					tmLock.unlock();
				}
			} else {
				finished = false;
			}
		} else {
			finished = false;
		}
		
		return finished;
	}

	/**
	 * Listener for one module's task. It builds that module's result text and relays its events to
	 * activityListener, tagging each bundle with the module key, progress and operation type.
	 */
	public class ProgressHandler implements ProgressListener {

        private String iden; 
        private IMessageBuilder msgBuilder;
        private IMessageBroker msgBroker;
        
        public ProgressHandler(String iden) {
            this.iden = iden;
            // The builder depends on both module and operation type; onFinish skips the result
            // message when it is null.
            this.msgBuilder = MessageBuilderFactory.getMessageBuilder(
            		context, iden, taskType);
            this.msgBroker = new DirectMessageBroker(context);
        }

        @Override
        public void onProgress(int status, int[] progressFactor, Bundle progressBundle) {
        	tmLock.lock();
        	try {
        		Log.d("ProgressHandler", "module:" + iden + ", status:" + status 
            			+ ", progress:" + progressFactor[0]);
                TaskInfo taskHolder = (TaskInfo) (taskMap.get(iden));
                if (null != taskHolder) {
                    taskHolder.progress = progressFactor[0];                 
                }
                
                progressBundle.putString("moduleKey", iden);
    			progressBundle.putInt("taskProgress",
    					progressFactor[0]);
    			progressBundle.putInt("operateType", taskType);
    			progressBundle.putBoolean("task_iscanceled", isCanceled);
    					
    			// After a cancel, progress is still stored in the map but is not passed on to the
    			// caller.
    			if (!isCanceled) {
    				activityListener.onProgress(status, progressFactor, progressBundle);
    			}           
        	} finally {
        		tmLock.unlock();
        	}
        }

		@Override
		public void onTransferProgress(int status, int[] progressFactor,
				Bundle progressBundle) {
			
		}

        @Override
        public void onFinish(Bundle resultBundle) {
        	Log.d("ProgressHandler", "module:" + iden + " finish");
        	tmLock.lock();
        	try {
        		int result = resultBundle.getInt("result");
        		
        		TaskInfo taskHolder = taskMap.get(iden);
                if (null != taskHolder) {
                	// result 1 means the task was cancelled
                	taskHolder.status = (result == 1
                    		? 2 : 0);    
                	if (null != msgBuilder) {
                        String message = msgBuilder.buildResultMessage(resultBundle);
                        resultBundle.putString("resultMessage", message);
                        taskHolder.message = message;
                	}
                	
                	resultBundle.putString("moduleKey", iden);
        			// The stored bundle reports progress 100, whatever value was last reported.
        			resultBundle.putInt("taskProgress", 100);
        			resultBundle.putInt("operateType", taskType);
        			taskHolder.finishBundle = resultBundle;
        			
                    // A task that finished without being cancelled sends one last progress event
                    // with status 0 and the bundle holding its result message; a cancelled task
                    // sends nothing here.
                    if (taskHolder.status != 2) {
                    	int progressFactor[] = {999};
                    	activityListener.onProgress(0, 
                    			progressFactor, resultBundle);
                    }
                }
                
                // This runs even when no entry was found, so the summary can still fire once every
                // task is done.
                checkAllManagedTasks();
        	} finally {
        		tmLock.unlock();
        	}

        }
        
        /**
         * Each finishing task calls this, and the combined finish event is sent only once
         * isAllTaskFinished holds, which under the lock is normally at the last task's finish.
         */
        public void checkAllManagedTasks() {
        	boolean isAllTaskFinished = isAllTaskFinished();
            if(isAllTaskFinished) {
            	tmLock.lock();
            	try {
            		Bundle bundle = new Bundle();
                	long totalFlow = 0;
                	long realFlow = 0;
                	// Every entry here has left status 1, which only onFinish does, and it sets
                	// finishBundle at the same time. Flows are summed across modules, so flow
                	// values 300 and 200 give 500.
                	for (TaskInfo taskHolder : taskMap.values()) {
                		bundle.putParcelable(taskHolder._id, taskHolder);
                			totalFlow += taskHolder.finishBundle.getLong("flow");
                			realFlow += taskHolder.finishBundle.getLong("realFlow");
                	}
                	bundle.putBoolean("task_iscanceled", isCanceled);
                	bundle.putLong("flow", totalFlow);
                	bundle.putLong("realFlow", realFlow);
                	bundle.putStringArray("operateKeys", taskIdentifiers);
                	bundle.putInt("operateType", taskType);
                	bundle.putBoolean("task_isFinish", true);
        			activityListener.onFinish(bundle);
        			
        			// The logged duration covers the whole run, from start to this finish, in
        			// milliseconds narrowed to int.
        			endTime = System.currentTimeMillis();
        			Log.d("#####",   "cancel time:" + (endTime - cancelTime));
                	OnekeyOperateLogger.saveOperateLog(context, taskType, taskMap, Long.valueOf(endTime - startTime).intValue());
            	} finally {
            		tmLock.unlock();
            	}
        		
            }
        }
        
        
    }
    
}
