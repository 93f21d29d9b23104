/*
 * Computes a content checksum for one ICC contact from its name, phone and email fields. The
 * contact id and source id come from the first field. The fields are then sorted, and the
 * non-empty core fields are joined into newline-terminated text. That text's UTF-8 bytes are
 * hashed with Adler-32 and CRC-32. The result is a CheckSumVO with both sums plus sid and cid, or
 * null when no core field has content.
 */
package com.lenovo.leos.cloud.sync.row.contact.icc.util;

import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.row.common.exception.BadEncodingException;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.CheckSumVO;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.field.Field;
import com.lenovo.leos.cloud.sync.row.contact.util.ChecksumUtil;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * icc校验码计算
 */
public final class IccChecksumUtil {

	private IccChecksumUtil() {
	}

	public static CheckSumVO buildIccChecksumVo(List<Field> fields) {

		// The list must be non-empty, since identity is read from its first field; an empty list
		// throws IndexOutOfBoundsException.
		Field f = fields.get(0);
		RawContact rawContact = buildBasicRawContact(f);
		CheckSumVO protoChecksumVo = null;
		String[] sums = computeCoreFieldChecksum(fields);
		if (sums != null) {
			protoChecksumVo = buildCheckSumVO(rawContact, sums);
		}
		return protoChecksumVo;
	}

	/**
	 * 构建一个基本的RawContact对象，用以在后面持续丰富
	 * 
	 * @param f
	 *            联系人的一个字段
	 */
	private static RawContact buildBasicRawContact(Field f) {
		RawContact rawContact = new RawContact();
		rawContact._id = f.cid;
		// Set here, but buildCheckSumVO copies only sourceid and _id.
		rawContact.starred = f.stared;
		rawContact.sourceid = f.sid;
		return rawContact;
	}

	/**
	 * 构建校验码VO
	 * 
	 * @param rawcontact
	 *            基本联系人数据
	 * @param checksum
	 *            adler32与crc32码数组，依次为{adler32, crc32}
	 * @return
	 */
	private static CheckSumVO buildCheckSumVO(RawContact rawcontact, String[] checksum) {

		CheckSumVO checksumObj = new CheckSumVO();
		checksumObj.alger = checksum[0];
		checksumObj.crc = checksum[1];

		checksumObj.sid = rawcontact.sourceid;
		checksumObj.cid = rawcontact._id;

		return checksumObj;
	}

	/**
	 * 从联系人手机号、Email、姓名构建校验码
	 * 
	 * @param fields
	 *            联系人字段集合
	 * @return {adler32, crc32}数组，无核心字段时返回null
	 */
	private static String[] computeCoreFieldChecksum(List<Field> fields) {
		String coreFieldChecksumStr = buildCoreFieldChecksumString(fields);
		// Null or empty text means no usable core field, so no checksum is produced.
		if (TextUtils.isEmpty(coreFieldChecksumStr)) {
			return null;
		} else {
			byte[] strBytes = null;
			try {
				strBytes = coreFieldChecksumStr.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				ReaperUtil.traceThrowableLog(e);
				// Logged, then rethrown as the unchecked BadEncodingException.
				throw new BadEncodingException(e);
			}
			// Order is {adler32, crc32}, matching indexes 0 and 1 read by buildCheckSumVO.
			return new String[] { ChecksumUtil.adler32(strBytes), ChecksumUtil.crc32(strBytes) };
		}
	}
	
	/**
	 * 构建基本字段TLV，并拼装为字符串用于生成校验码
	 * 
	 * @param fields
	 *            联系人字段集合
	 * @return 手机号、Email、姓名用"\n"分隔的字符串
	 */
	private static String buildCoreFieldChecksumString(List<Field> fields) {
		// 排序以得到稳定的字段顺序
		Collections.sort(fields);
		StringBuilder sb = new StringBuilder();		
		// The sort above reorders the caller's list in place, so the caller sees the sorted order
		// afterwards.
		for (Field f : fields) {
			if ("NAME".equals(f.mimetype) || "PHONE".equals(f.mimetype)
					|| "EMAIL".equals(f.mimetype)) {
				String fStr = f.toString();
				// 跳过空值字段
				if (isBlank(fStr) || isEmptyJson(f.value)) continue;
				// Example: a NAME field followed by a PHONE field yields NAME:, the name text and
				// a newline, then PHONE:, the phone text and a newline.
				sb.append(f.mimetype).append(":");
				if (f.value != null) {
					sb.append(f.toString());
				}
				sb.append('\n');
			}
		}

		// Returns null rather than an empty string when nothing was appended.
		return sb.length() > 0 ? sb.toString() : null;
	}
	
	private static boolean isBlank(String tlv) {
		return tlv == null || tlv.length() == 0 || tlv.trim().length() == 0;
	}
	
	/**
	 * Null counts as empty; a value that is not a JSONObject is never treated as empty.
	 */
	private static boolean isEmptyJson(Object json) {
		if (json != null) {
			if (json instanceof JSONObject) {
				JSONObject obj = (JSONObject) json;
				return !obj.keys().hasNext();
			}
			return false;
		}
		return true;
	}
	
	
}
