/*
 * Carries the result of one read: SMS, call log, contact and app file names and counts as text,
 * plus a time string, all in public fields with matching accessors. The nested Mycomparator orders
 * these messages newest time first, and FileVisitor is a callback that receives a list of them.
 */
package com.lenovo.leos.cloud.sync.row.common.sdcard.vo;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

public class FileReadFinishMessage implements Serializable{

	private static final long serialVersionUID = 1L;
	public String SMSFileName;
	 public String  CalllogFileName;
	 public String ContactFileName;
	 public String AppFileName;
	 public String SMSCount;
	 public String CalllogCount;
	 public String ContactCount;
	 public String AppCount;
	 /**
	  * Must hold a decimal long for Mycomparator to work. The constructor overwrites this "0" with
	  * its argument, even when that argument is null.
	  */
	 public String time= "0";
		public FileReadFinishMessage(String time){
			this.time=time;
		}
		public String getTime() {
			return time;
		}
		public void setTime(String time) {
			this.time = time;
		}
	public String getSMSFileName() {
		return SMSFileName;
	}
	public void setSMSFileName(String sMSFileName) {
		SMSFileName = sMSFileName;
	}
	public String getCalllogFileName() {
		return CalllogFileName;
	}
	public void setCalllogFileName(String calllogFileName) {
		CalllogFileName = calllogFileName;
	}
	public String getAppFileName() {
		return AppFileName;
	}
	public void setAppFileName(String appFileName) {
		AppFileName = appFileName;
	}
	public String getContactFileName() {
		return ContactFileName;
	}
	public void setContactFileName(String contactFileName) {
		ContactFileName = contactFileName;
	}
	 
	 public String getSMSCount() {
		return SMSCount;
	}
	public String getCalllogCount() {
		return CalllogCount;
	}
	public String getContactCount() {
		return ContactCount;
	}
	public String getAppCount() {
		return AppCount;
	}
	public void setSMSCount(String SmsCount) {
		SMSCount = SmsCount;
	}
	public void setCalllogCount(String CalllogCount) {
		this.CalllogCount = CalllogCount;
	}
	public void setContactCount(String ContactCount) {
		this.ContactCount = ContactCount;
	}
	public void setAppCount(String appCount) {
		AppCount = appCount;
	} 
	


	 // 文件读取的

		public static class Mycomparator implements Comparator<Object> {
			
			/**
			 * Casts first, so an argument of another type throws ClassCastException. A time that
			 * is not a decimal long throws NumberFormatException.
			 */
			@Override
			public int compare(Object o1, Object o2) {
				FileReadFinishMessage p1 = (FileReadFinishMessage) o1;
				FileReadFinishMessage p2 = (FileReadFinishMessage) o2;
				if ((o1 != null) && (o2 != null) ) {
					// Example: times "200" and "100" give -1, so "200" sorts first. Equal times
					// give 0.
					return (Long.parseLong(p1.time) > Long.parseLong(p2.time))?-1: ((Long.parseLong(p1.time) < Long.parseLong(p2.time))? 1 : 0);// 按照时间从大到小排列
				} else if (o1 == null) {
					// Null entries sort after non-null ones.
					return 1;
				} else {
					return -1;
				}
			}
	}
		public interface FileVisitor {
			   boolean onfinish(List<FileReadFinishMessage > result);
	}
	 
	
	 
}
