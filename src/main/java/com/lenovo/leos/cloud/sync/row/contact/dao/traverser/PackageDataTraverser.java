/*
 * Groups consecutive cursor rows that share a raw_contact_id and hands each group to a
 * ContactVisitor, together with a RawContact built from the group's first row. Rows of one contact
 * must be adjacent in the cursor, or that contact is split into several groups.
 */
package com.lenovo.leos.cloud.sync.row.contact.dao.traverser;

import android.content.Context;
import android.database.Cursor;

import com.lenovo.leos.cloud.sync.row.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.sync.row.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.Data;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.RawContact;

import java.util.ArrayList;
import java.util.List;

public class PackageDataTraverser extends TraverserAdapter {
	
	private RawContactDao.ContactVisitor visitor;
	
	public PackageDataTraverser(Context context, String currentUser,
			com.lenovo.leos.cloud.sync.row.contact.dao.RawContactDao.ContactVisitor visitor) {
		super(context, currentUser);
		this.visitor = visitor;
	}

	@Override
	public int traverseData(int totalProgress, int cidCount, Cursor cursor) {
		int prev_raw_contact_id = -1;
		int curDataSize=0;
		RawContact rawContact;
		int totalCount=cursor.getCount();
		List<Data> fields = new ArrayList<Data>();
		
		while (cursor.moveToNext()) {
			Data curFieldData = cursorToContactData(cursor);
			int curRawCid = curFieldData.raw_contact_id;

			// a new raw contact starts: visit the collected fields of the previous one
			if (prev_raw_contact_id != -1
					&& prev_raw_contact_id != curRawCid) {
				if (fields.size() > 0) {
					rawContact = buildRawContactFromFields(context,fields);
					// When the visitor returns false the walk stops, and the row just read is
					// never visited; the index passed is cidCount - 1, the count of the row
					// before.
					if (!visitor.onVisit(rawContact, fields,
							cidCount - 1, totalProgress)) {
						break;
					}
					fields.clear();
				}
			}
			
			// The last row joins its group, and that group is visited at once because no later row
			// will trigger it; the visitor's return value is ignored there.
			curDataSize++;
			if(curDataSize==totalCount){//最后一条数据
				fields.add(curFieldData);
				rawContact = buildRawContactFromFields(context,fields);
				visitor.onVisit(rawContact, fields,cidCount, totalProgress);
			}else{
				fields.add(curFieldData);
				prev_raw_contact_id = curRawCid;
			}
			
			cidCount++;
		}

		// cidCount grows by one per row read, not per contact, e.g. three rows over two contacts
		// starting at 0 return 3.
		return cidCount;
	}

	private RawContact buildRawContactFromFields(Context context, List<Data> fields) {
		RawContact rawContact=new RawContact();
		rawContact._id = fields.get(0).raw_contact_id;
		rawContact.starred=fields.get(0).stared;
		rawContact.sourceid = PrivateContactData.getContactSid(context, rawContact._id,currentUser);
		return rawContact;
	}
}
