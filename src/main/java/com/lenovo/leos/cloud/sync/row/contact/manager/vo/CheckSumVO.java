/*
 * Pairs a raw contact's local id and source id with its checksum (an algorithm string and a crc
 * string) and a photo count. Equality and hashing look only at the checksum, so two records with
 * the same content match in hash-based collections whatever their ids.
 */
package com.lenovo.leos.cloud.sync.row.contact.manager.vo;

import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.row.contact.dao.po.RawContact;

import java.io.Serializable;

public class CheckSumVO implements Serializable {
    private static final long serialVersionUID = -8048247521002453542L;

    public String sid;

    public int cid;

    public String alger;
    public String crc;
    public int photos;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("cid:").append(cid).append(",");
        sb.append("sid:").append(sid).append(",");
        sb.append("alger:").append(alger).append(",");
        sb.append("crc:").append(crc).append(",");
        sb.append("photo:").append(photos).append("}");
        return sb.toString();
    }

    /**
     * 仅仅比较checksum
     */
    @Override
    public boolean equals(Object anthor) {
        if (anthor instanceof CheckSumVO) {
            CheckSumVO other = (CheckSumVO) anthor;
            // Both parts must be non-empty on this object and equal the other's exactly, so a
            // record with no checksum never equals anything.
            if (TextUtils.isEmpty(alger)
                    || TextUtils.isEmpty(crc)
                    || !alger.equals(other.alger)
                    || !crc.equals(other.crc)) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * 仅仅关注checksum值
     */
    @Override
    public int hashCode() {
        // Joins the two parts with $, e.g. alger "a" and crc "b" hash as the text "a$b". Null
        // parts become the text null, so hashing still works where equals would say false.
        String checkSumKey = new StringBuilder()
                .append(alger).append("$").append(crc)
                .toString();
        return checkSumKey.hashCode();
    }

    /**
     * checksum needs at least two entries: index 0 is the algorithm and index 1 the crc. A shorter
     * array throws ArrayIndexOutOfBoundsException.
     */
    public static CheckSumVO build(RawContact rawContact, String[] checksum, int photos) {
        CheckSumVO checksumObj = new CheckSumVO();
        checksumObj.alger = checksum[0];
        checksumObj.crc = checksum[1];
        checksumObj.sid = rawContact.sourceid;
        checksumObj.cid = rawContact._id;
        checksumObj.photos = photos;
        return checksumObj;
    }


}
