/*
 * Backup outcome: the shared TaskResult counts plus a backuped flag, which toString appends;
 * newTimeSum is not printed.
 */
package com.lenovo.leos.cloud.sync.row.common.task.vo;

/**
 * 备份的结果
 */
public class BackupResult extends TaskResult {
	
	private static final long serialVersionUID = 4624177455276222544L;
	
	public boolean backuped = false; // 是否有备份
	public boolean newTimeSum = false;
	
	
	@Override
	public String toString(){
		return super.toString()+"; backuped:"+backuped;
	}
	
}
