package com.lenovo.leos.cloud.sync.row.sms.dao.po;

/**
 * One SMS conversation: its phone number, thread, message count, latest body, and the contact
 * name and pinyin sort key shown for it. Two conversations are equal when their addresses are.
 */
public class SmsConversation implements Comparable<SmsConversation> {
	public int count;
	public String address;
	public String content;
	public int thread_id;
	public String name;
	public String pinyin;

	public int getCount() {
		return count;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getContent() {
		return content;
	}

	public int getThread_id() {
		return thread_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPinyin() {
		return pinyin;
	}

	/**
	 * Orders by pinyin, ignoring case. A null pinyin sorts as an empty one.
	 */
	@Override
	public int compareTo(SmsConversation another) {
		String lhs = pinyin == null ? "" : pinyin;
		String rhs = another.pinyin == null ? "" : another.pinyin;
		return lhs.compareToIgnoreCase(rhs);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof SmsConversation)) {
			return false;
		}
		String other = ((SmsConversation) o).address;
		return address == null ? other == null : address.equals(other);
	}

	@Override
	public int hashCode() {
		return address == null ? 0 : address.hashCode();
	}
}
