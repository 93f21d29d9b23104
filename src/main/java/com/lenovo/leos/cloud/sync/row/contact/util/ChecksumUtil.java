package com.lenovo.leos.cloud.sync.row.contact.util;

import java.io.UnsupportedEncodingException;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

/**
 * Adler-32 and CRC-32 checksums, written as decimal numbers (the server computes them the same
 * way to compare contacts).
 */
public final class ChecksumUtil {

    private ChecksumUtil() {
    }

    public static String adler32(byte[] data) {
        Adler32 adler = new Adler32();
        adler.update(data);
        return String.valueOf(adler.getValue());
    }

    public static String crc32(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return String.valueOf(crc.getValue());
    }

    /**
     * {adler32, crc32} of the UTF-8 bytes of text.
     */
    public static String[] computeChecksum(String text) {
        try {
            byte[] data = text.getBytes("UTF-8");
            return new String[] { adler32(data), crc32(data) };
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Short key standing for a message uid in dedupe maps: its two checksums joined by '$'.
     */
    public static String buildSmsKey(String smsUid) {
        String[] checksum = computeChecksum(smsUid);
        return checksum[0] + '$' + checksum[1];
    }
}
