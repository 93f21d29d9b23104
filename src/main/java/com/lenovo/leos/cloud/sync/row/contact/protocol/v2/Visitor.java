/*
 * Per-item callback for response traversals, most of which stop when it returns false.
 */
package com.lenovo.leos.cloud.sync.row.contact.protocol.v2;

import android.os.Bundle;

public interface Visitor {
	boolean onVisit(Bundle resultSet);
}
