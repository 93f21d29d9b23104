/*
 * Implemented by types that serialize themselves to a byte array.
 */
package com.lenovo.leos.cloud.sync.row.common.task;

public interface Protocol{
	public byte[] toBytes();  
}
