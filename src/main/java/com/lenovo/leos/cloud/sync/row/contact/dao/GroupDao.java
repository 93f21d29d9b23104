/*
 * Declares the group operations the contact sync uses: walking groups through a visitor, single
 * and batch lookups, building ContentProviderOperation objects for a later batch, direct create
 * and delete calls, and reading or writing a per-group sid kept apart from the group row.
 */
package com.lenovo.leos.cloud.sync.row.contact.dao;

import android.content.ContentProviderOperation;
import android.net.Uri;

import com.lenovo.leos.cloud.sync.row.contact.dao.po.Group;

import java.security.InvalidParameterException;
import java.util.List;

public interface GroupDao {

	public void traverseVisiableGroup(GroupVisitor visitor);

	public Group queryGroup(int _id);

	/**
	 * In GroupDaoImpl, returning false from onVisit stops the walk; i counts visited groups from
	 * zero, and total is the cursor's full row count.
	 */
	public interface GroupVisitor {
		public boolean onVisit(Group group, int i, int total);
	}

	public ContentProviderOperation newCreateOpertion(Group group);
	public ContentProviderOperation newDeleteOpertion(int group);
	public ContentProviderOperation newUpdateOpertion(Group group);
	public ContentProviderOperation newUpdateOpertion(Group group, String... attributes);

	public List<Group> queryGroupsByClientIds(String commaIds);
	public List<Group> queryDeletedGroups();
	public Group loadGroup(String groupId) throws InvalidParameterException;
	public void deleteGroups(int... _ids);

	public ContentProviderOperation newDeleteOpertion(String sourceid);
	public ContentProviderOperation newClearDeletedGroups();

	public Uri createGroup(Group group);

	public String queryGroupSid(int _id);
	public void deleteGroupsSid(int _id);
	public void updateGroupsSid(int _id,String sid);

	public abstract void traverseAllGroup(GroupVisitor visitor);

}
