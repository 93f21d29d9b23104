/*
 * Holds one call-log entry as public fields. It renders the entry as text, derives a string key
 * from number, date and type, and orders entries by phone number.
 */
package com.lenovo.leos.cloud.sync.row.calllog.dao.po;

import java.util.Comparator;

public class Calllog {
	public int _id;
	public long clientId;
	public String number;
	/**
	 * Boxed, so it can be null; uid() unboxes it for the division, so it must be set before uid()
	 * is called.
	 */
	public Long date;
	public String cachedName;
	public String cachedNumberLabel;
	public int cachedNumberType;
	public String contentType;
	public String defaultSortOrder;
	public long duration;
	public int isNew;
	public int isRead;
	public int type;
	
	@Override
	public String toString() {
		StringBuilder sb=new StringBuilder();
		sb.append("_id:").append(_id);
		sb.append("client_id:").append(clientId).append(',');
		sb.append("type:").append(type).append(",");
		sb.append("number:").append(number).append(',');
		sb.append("date:").append(date).append(',');
		sb.append("is_read:").append(isRead).append(',');
		sb.append("cached_name:").append(cachedName).append(',');
		sb.append("duration:").append(duration).append(',');
		sb.append("is_new:").append(isNew).append(',');
		sb.append("default_sort_rder:").append(defaultSortOrder).append(',');
		sb.append("content_type:").append(contentType).append(',');
		sb.append("cached_number_type:").append(cachedNumberType).append(',');
		sb.append("cached_number_label").append(cachedNumberLabel);
		return sb.toString();
	}
	/**
	 * uid为number+date+type
	 * @return
	 */
	public String uid(){
        // Key is the number with every space dropped, then the date in whole seconds, then the
        // type. Example: number "12 34", date 1500, type 2 gives "1234" + "1" + "2" = "123412". A
        // null number adds nothing.
        StringBuilder sms_uid= new StringBuilder();
        if(number!=null){
            int len = number.length();
            for(int index=0;index<len;index++){
                char item = number.charAt(index);
                if(item != ' '){
                	sms_uid.append(item);
                }
            }
        }
        sms_uid.append(date/1000).append(type);
        return sms_uid.toString();
	}
	/**
	 * 电话号码排序比较器
	 *
	 */
	public static class CalllogComparator implements Comparator<Calllog>{
		@Override
		public int compare(Calllog lhs, Calllog rhs) {
			// Null entries sort ahead of non-null ones. Null numbers compare as "", so they come
			// before any non-empty number. The order is by characters, so "10" sorts before "9".
			int index=1;
			if(rhs==null){
				index=1;
			}else if(lhs==null){
				index=-1;
			}else{
				
				String lNumber = lhs.number==null?"":lhs.number;
				String rNumber = rhs.number==null?"":rhs.number;
				
				index=lNumber.compareTo(rNumber);
				
			}
			return index;
		}	
	}
}
