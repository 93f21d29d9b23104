/*
 * Walks a contact data cursor, given a progress total and a running count.
 */
package com.lenovo.leos.cloud.sync.row.contact.dao.traverser;

import android.database.Cursor;

public interface Traverser {
	int traverseData(int totalProgress, int cidCount,
			Cursor cursor);
}
