/*
 * Static helpers that normalize phone numbers for comparison and flatten name, address and
 * organization Data rows into single strings, treating null columns as empty and joining pieces
 * without separators.
 */
package com.lenovo.leos.cloud.sync.row.combine.util;

import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.row.contact.dao.po.Data;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class MergeContactUtil {
	//汉字正则
	private static Pattern zhPattern = Pattern.compile("[\u4e00-\u9fa5]");
	
	
	public static boolean equalsPhoneNumber(String one,String two) {
		boolean isEquals = false;
		one = buildPhoneNumber(one);
		// Null or empty numbers, before or after cleanup, never count as equal, even to each
		// other.
		if(TextUtils.isEmpty(one)) 
			return isEquals;
		two = buildPhoneNumber(two);
		if(TextUtils.isEmpty(two)) 
			return isEquals;
		return one.equals(two);
	}

	//去掉电话号码的+86前缀以及空格和横线
	public static String buildPhoneNumber(String src) {
		if(!TextUtils.isEmpty(src)) {
			// Only one leading +86 is removed; for example "+86 139-12" becomes " 139-12", then
			// "139-12", then "13912". A null passes through unchanged.
			if(src.startsWith("+86")) {
				src = src.substring(3);
			}
			src = src.replaceAll(" ", "");
			src = src.replaceAll("-", "");
		}
		return src;
	}
	
	/**
	 * 根据Data返回联系人的名字
	 */
	public static String getContactName(Data data) {
		String contacName = "";
		// A non-empty data1 wins outright; the parts below are used only when it is empty.
		if (!TextUtils.isEmpty(data.data1)) {
			contacName = data.data1;
		} else {
			//得到姓名
			String firstName = data.data2 == null ? "" : data.data2.trim();
			String lastName = data.data3 == null ? "" : data.data3.trim();
			String nickName = data.data4 == null ? "" : data.data4.trim();
			String middleName = data.data5 == null ? "" : data.data5.trim();
			String suffixName = data.data6 == null ? "" : data.data6.trim();
			
			String allName = firstName.trim() + lastName + nickName + middleName + suffixName;
 
			//正则判断姓名的格式
			Matcher matcher = zhPattern.matcher(allName);
			boolean zhMatch = matcher.find();
			// The nick and suffix parts only feed this test and never appear in the result. With
			// first "Ming" and last "李" the result is "李Ming", while "Ming" and "Li" give
			// "MingLi".
			if (zhMatch) {
				contacName = lastName + middleName + firstName;
			} else {
				contacName = firstName + middleName + lastName;
			}		
		} 
		return contacName;
	}
	
	/**
	 * 传入地址信息，返回完整地址的String类型
	 */
	public static String getAddress(Data data) {
		//对street进行判空
		String street1 = data.data4 == null ? "" : data.data4.trim();
		//对pobox进行判空
		String pobox2 = data.data5 == null ? "" : data.data5.trim();
		//对neighborhood进行判空
		String neighborhood3 = data.data6 == null ? "" : data.data6.trim();
		//对city进行判空
		String city4 = data.data7 == null ? "" : data.data7.trim();
		//对state进行判空
		String region5 = data.data8 == null ? "" : data.data8.trim();
		//对postalcode进行判空
		String postcode6 = data.data9 == null ? "" : data.data9.trim();
		//对country进行判空
		String country7 = data.data10 == null ? "" : data.data10.trim();
		//组成完整地址
		String allAddress = street1 + pobox2 + neighborhood3 + city4 + region5
				+ postcode6 + country7;
		return allAddress;
	}
	
	/**
	 * 传入组织信息，返回完整组织的String格式
	 */
	public static String getOrganization(Data data) {
		//对company判空
		String contact = data.data1 == null ? "" : data.data1.trim();
		//对title判空
		String title = data.data4 == null ? "" : data.data4.trim();
		//组成完整组织信息
		String allOrganOffice = contact + title;
		return allOrganOffice;
	}
	
}
