/*
 * Callback that is handed a Bundle of data when an interrupt occurs.
 */
package com.lenovo.leos.cloud.sync.row.common.task;

import android.os.Bundle;

public interface InterruptListener {
	public void onInterrupt(Bundle data);
}
