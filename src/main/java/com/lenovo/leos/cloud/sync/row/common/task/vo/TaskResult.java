/*
 * Serializable task outcome holding a result code and counts of added, updated and deleted items,
 * which toString prints as comma-separated label:value pairs.
 */
package com.lenovo.leos.cloud.sync.row.common.task.vo;

import java.io.Serializable;

public class TaskResult implements Serializable{
	
	private static final long serialVersionUID = 3913363277125182409L;
	
	public int result;
	public int opAdd;
	public int opUpdate;
	public int opDelete;
	
	
	@Override
	public String toString(){
		 StringBuilder sb = new StringBuilder();
		 sb.append("result:").append(result);
		 sb.append(",add:").append(opAdd);
		 sb.append(",update:").append(opUpdate);
		 sb.append(",delete:").append(opDelete);
		 return sb.toString();
	}

}
