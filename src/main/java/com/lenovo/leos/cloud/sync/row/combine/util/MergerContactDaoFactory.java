/*
 * Lazily creates one shared MergeContactDao and hands it out to every caller.
 */
package com.lenovo.leos.cloud.sync.row.combine.util;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.combine.service.MergeContactDao;
import com.lenovo.leos.cloud.sync.row.combine.service.impl.MergeContactDaoImpl;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressListener;

public abstract class MergerContactDaoFactory {
	private static volatile MergeContactDao mergeContactDao;

	public  static MergeContactDao getMergeContactDao(Context context) {
		//第一次检测
		if (mergeContactDao == null) {
			//加锁,同步方法块
			synchronized (MergerContactDaoFactory.class) {
				// The call that creates the instance builds it with the given context and skips
				// the refresh. Each later call that sees the instance already set before locking
				// refreshes it with its own context instead.
				if (mergeContactDao == null) {
					mergeContactDao = new MergeContactDaoImpl(context);
				} 
			}
		} else {
			mergeContactDao.refreshDaoForUsername(context);
		}
		return mergeContactDao;
	}
	
	public static void setTaskListener(ProgressListener progressListener) {
		// If getMergeContactDao has not been called yet, the listener is dropped.
		if(mergeContactDao != null) {
			mergeContactDao.setTaskListener(progressListener);
		}
	}
	
}
