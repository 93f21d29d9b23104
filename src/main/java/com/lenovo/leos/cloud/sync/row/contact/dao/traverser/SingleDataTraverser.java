/*
 * Converts each cursor row to Data and passes it to a DataVisitor one at a time, stopping as soon
 * as the visitor returns false.
 */
package com.lenovo.leos.cloud.sync.row.contact.dao.traverser;

import android.content.Context;
import android.database.Cursor;

import com.lenovo.leos.cloud.sync.row.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.Data;

public class SingleDataTraverser extends TraverserAdapter {
	
	private RawContactDao.DataVisitor visitor;
	
	public SingleDataTraverser(Context context, String currentUser,
			RawContactDao.DataVisitor visitor) {
		super(context, currentUser);
		this.visitor = visitor;
	}

	@Override
	public int traverseData(int totalProgress, int cidCount, Cursor cursor) {
		while (cursor.moveToNext()) {
			Data contactData = cursorToContactData(cursor);
			// cidCount is incremented after being passed, so the first row gets the starting value
			// and the returned count includes the row that ended the walk.
			boolean isEnd = !visitor.onVisit(contactData,
					cidCount++, totalProgress);
			if (isEnd) {
				break;
			}
		}
		return cidCount;
	}
	public RawContactDao.DataVisitor getVisitor() {
		return visitor;
	}

	public void setVisitor(RawContactDao.DataVisitor visitor) {
		this.visitor = visitor;
	}
	
}
