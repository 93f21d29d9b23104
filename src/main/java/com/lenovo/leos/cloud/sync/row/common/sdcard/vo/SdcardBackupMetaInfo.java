/*
 * Turns a module name, a backup time and an item count into one key:value;key:value text record
 * and into that record's bytes.
 */
package com.lenovo.leos.cloud.sync.row.common.sdcard.vo;

public class SdcardBackupMetaInfo{
	
	public static final String LOCAL_CATOGARY = "local_catogary";
	public static final String LOCAL_TIME = "local_time";
	public static final String LOCAL_NUMBER = "local_number";
	public static final String VALUE_SEPERATOR = ":";
	public static final String ELEMENT_SEPERATOR = ";";
	public String moduleName;
	public long backupTime;
	public int dataNumber;
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append(LOCAL_CATOGARY).append(VALUE_SEPERATOR).append(moduleName)
				.append(ELEMENT_SEPERATOR).append(LOCAL_TIME).append(VALUE_SEPERATOR).append(backupTime)
				.append(ELEMENT_SEPERATOR).append(LOCAL_NUMBER).append(VALUE_SEPERATOR).append(dataNumber);
			return builder.toString();
		}
		public byte[] toBytes() {
			// Encodes with the platform default charset.
			return this.toString().getBytes();
		}

}
