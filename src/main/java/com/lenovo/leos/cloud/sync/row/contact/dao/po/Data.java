/*
 * Holds one contact data row as read by TraverserAdapter.cursorToContactData: the row id, its
 * owning raw contact, a per-user sid looked up separately, the mimetype, fourteen text columns,
 * one blob column and a star flag. toString gives a one-line dump of it.
 */
package com.lenovo.leos.cloud.sync.row.contact.dao.po;

public  class Data {
	public int _id;
	public int raw_contact_id;
	public String sid;
	public String mimetype;
	public String data1;
	public String data2;
	public String data3;
	public String data4;
	public String data5;
	public String data6;
	public String data7;
	public String data8;
	public String data9;
	public String data10;
	public String data11;
	public String data12;
	public String data13;
	public String data14;
	public byte[] data15;
	public int stared;
	
	/**
	 * Column name that matches the raw_contact_id field.
	 */
	public final static String COLUMN_RAW_CONTACT_ID = "raw_contact_id";
	/**
	 * Lists the fields as name=value pairs, each followed by a comma, including the last one; sid
	 * and stared are not included.
	 */
	@Override
	public String toString() {
		StringBuilder builder=new StringBuilder();
		builder.append("raw_contact_id=").append(raw_contact_id).append(',');
		builder.append("_id=").append(_id).append(',');
		builder.append("mimetype=").append(mimetype).append(',');
		builder.append("data1=").append(data1).append(',');
		builder.append("data2=").append(data2).append(',');
		builder.append("data3=").append(data3).append(',');
		builder.append("data4=").append(data4).append(',');
		builder.append("data5=").append(data5).append(',');
		builder.append("data6=").append(data6).append(',');
		builder.append("data7=").append(data7).append(',');
		builder.append("data8=").append(data8).append(',');
		builder.append("data9=").append(data9).append(',');
		builder.append("data10=").append(data10).append(',');
		builder.append("data11=").append(data11).append(',');
		builder.append("data12=").append(data12).append(',');
		builder.append("data13=").append(data13).append(',');
		builder.append("data14=").append(data14).append(',');
		// The blob is shown only by its byte length, e.g. a 2048-byte value prints data15=2048, or
		// null when it is absent.
		builder.append("data15=").append(data15==null?"null":data15.length).append(',');
		return builder.toString();
	}
}
