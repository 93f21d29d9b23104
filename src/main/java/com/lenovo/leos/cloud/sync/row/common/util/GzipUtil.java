/*
 * Compresses and decompresses whole byte arrays in memory with GZIP and rethrows any IOException
 * as IllegalArgumentException; the byte-array ungzip wraps its input in a stream and delegates to
 * the stream version.
 */
package com.lenovo.leos.cloud.sync.row.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class GzipUtil {
	/**
	 * Only the starting capacity of the output buffer, which grows as needed.
	 */
	private static final int BYTE_ARRAY_SIZE = 1024;
	
	private GzipUtil() {
	}

	public static byte[] gzip(byte[] in) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(BYTE_ARRAY_SIZE);
		GZIPOutputStream gos = null;
		try {
			gos = new GZIPOutputStream(baos);
			gos.write(in);
			// finish writes the remaining compressed data and the GZIP trailer into baos; reading
			// the buffer before it would give truncated output.
			gos.finish();
			return baos.toByteArray();
		} catch (IOException e) {
			throw new IllegalArgumentException("gzip发生错误", e);
		} finally {
			StreamUtil.close(baos);
			StreamUtil.close(gos);
		}
	}
	
	public static byte[] ungzip(byte[] in){
		InputStream is = null;
		try {
			is = new ByteArrayInputStream(in);
			return ungzip(is);
		} finally {
			StreamUtil.close(is);
		}
	}
	
	public static byte[] ungzip(InputStream is) {
		GZIPInputStream gis = null;
		try {
			// Input that is not GZIP fails here while the header is read, and the IOException
			// becomes IllegalArgumentException.
			gis = new GZIPInputStream(is);
			return StreamUtil.readBytes(gis);
		} catch (IOException e) {
			throw new IllegalArgumentException("gzip发生错误", e);
		} finally {
			// Closing the GZIP stream also closes the stream is it wraps.
			StreamUtil.close(gis);
		}
	}
}
