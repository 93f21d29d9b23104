/*
 * A plain SMS record with public fields, plus a text dump, an identity key and value equality.
 * uid() builds a key from the formatted address, the date cut down to whole seconds, the body and
 * the type, so two copies of a message whose dates differ only in milliseconds give the same key.
 * equals and hashCode compare the content fields but skip id and threadId, so rows read from
 * different stores can compare equal. SmsComparator orders by address alone and puts null messages
 * first.
 */
package com.lenovo.leos.cloud.sync.row.sms.dao.po;

import com.lenovo.leos.cloud.sync.row.sms.util.SmsUtil;

import java.util.Comparator;

public class Sms {
	public static final int LOCKED = 1;
	public static final int MESSAGE_TYPE_INBOX = 1;
	public static final int MESSAGE_TYPE_SENT = 2;

	public int id;
	public int threadId;
	public String address;
	public long date;
	public int type;
	public int locked;
	public int read;
	public int status;
	public String serviceCenter;
	public String body;
	public String subject;

	
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("_id").append(':').append(id);
		builder.append("thread_id").append(':').append(threadId)
				.append(',');
		builder.append("address").append(':').append(address)
				.append(',');
		builder.append("date").append(':').append(date).append(',');
		builder.append("read").append(':').append(read).append(',');
		builder.append("status").append(':').append(status)
				.append(',');
		builder.append("type").append(':').append(type).append(',');
		builder.append("subject").append(':').append(subject)
				.append(',');
		builder.append("body").append(':').append(body).append(',');
		builder.append("service_center").append(':')
				.append(serviceCenter).append(',');
		builder.append("locked").append(':').append(locked);
		return builder.toString();
	}

	public String uid() {
        String tempAddress = SmsUtil.formatPhone(this.address);
        StringBuilder builder = new StringBuilder();
        builder.append(tempAddress);
        // Integer division drops the milliseconds before scaling back, e.g. date 12345 gives 12 *
        // 1000 = 12000, so 12001 and 12999 give the same key part.
        builder.append((this.date / 1000) * 1000);
        // A null body is appended as the empty string, so a null body and an empty body give the
        // same uid.
        builder.append(body==null?"":body);
        builder.append(this.type);
        return builder.toString();
    }
	
	public static class SmsComparator implements Comparator<Sms> {
		@Override
		public int compare(Sms lhs, Sms rhs) {
			// Null messages sort before any non-null one and two nulls compare equal; e.g.
			// compare(null, x) skips this branch and returns -1 below.
			if (rhs == null) {
				return lhs == null ? 0 : 1;
			}
			if (lhs == null) {
				return -1;
			}
			// A null address counts as the empty string, so it sorts before any non-empty address;
			// compareTo orders by UTF-16 code units, not by locale.
			String sl = lhs.address == null ? "" : lhs.address;
			String sr = rhs.address == null ? "" : rhs.address;
			return sl.compareTo(sr);
		}
	}



	@Override
	public int hashCode() {
		// id and threadId are left out, as equals() ignores them
		final int prime = 31;
		int result = 1;
		result = prime * result + ((address == null) ? 0 : address.hashCode());
		result = prime * result + ((body == null) ? 0 : body.hashCode());
		// Folds the 64-bit date into an int by xoring its high and low halves, the same mix
		// Long.hashCode uses.
		result = prime * result + (int) (date ^ (date >>> 32));
		result = prime * result + locked;
		result = prime * result + read;
		result = prime * result
				+ ((serviceCenter == null) ? 0 : serviceCenter.hashCode());
		result = prime * result + status;
		result = prime * result + ((subject == null) ? 0 : subject.hashCode());
		result = prime * result + type;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Sms other = (Sms) obj;
		if (address == null) {
			if (other.address != null)
				return false;
		} else if (!address.equals(other.address))
			return false;
		if (body == null) {
			if (other.body != null)
				return false;
		} else if (!body.equals(other.body))
			return false;
		// Primitive fields are compared directly; id and threadId are never checked, matching
		// hashCode.
		if (date != other.date
				|| locked != other.locked || read != other.read)
			return false;
		if (serviceCenter == null) {
			if (other.serviceCenter != null)
				return false;
		} else if (!serviceCenter.equals(other.serviceCenter))
			return false;
		if (status != other.status)
			return false;
		if (subject == null) {
			if (other.subject != null)
				return false;
		} else if (!subject.equals(other.subject))
			return false;
		if (type != other.type)
			return false;
		return true;
	}
	
}
