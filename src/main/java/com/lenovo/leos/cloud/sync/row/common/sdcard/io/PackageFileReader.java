/*
 * Base reader for zip backup packages, driven by a path given at construction. Meta info is the
 * first entry whose name ends in ".mt", and read() passes every other entry's UTF-8 text to a
 * ReaderCallback. The public readMetaInfo() and read() check the path, then delegate to the
 * protected readMetaInfo(String) and readFile, which subclasses override for other layouts.
 */
package com.lenovo.leos.cloud.sync.row.common.sdcard.io;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PackageFileReader {

	protected String filePath;
	
	public PackageFileReader(String filePath) {
		this.filePath = filePath;
	}
	
	public String readMetaInfo() throws Exception {
		String packageFile = prepareReadFile();
		return readMetaInfo(packageFile);
	}
	
	/**
	 * Returns "" when the zip has no .mt entry. A missing file throws FileNotFoundException from
	 * the FileInputStream.
	 */
	protected String readMetaInfo(String packageFile) throws IOException {
		File importFile = new File(packageFile);
		ZipInputStream zis = new ZipInputStream(
				new FileInputStream(importFile));
		ZipEntry entry;
		String metaInfoString = "";
		try {
		while ((entry = zis.getNextEntry()) != null) {
			String innerFileName = entry.getName();
			if (innerFileName.endsWith(".mt")) {
				metaInfoString = readInputStream(zis);
				zis.closeEntry();
				// Only the first .mt entry is read; the rest of the archive is not scanned.
				break;
			}
			zis.closeEntry();
		}
		} finally {
			zis.close();
		}
		return metaInfoString;
	}
	
	/**
	 * A null or empty path is rejected before any file access.
	 */
	private String prepareReadFile() throws FileNotFoundException {
		String packageFile = filePath;
		if(TextUtils.isEmpty(packageFile)) {
			throw new FileNotFoundException("import file is null");
		}
		return packageFile;
	}

	public void read(ReaderCallback callback) throws Exception {
		String packageFile = prepareReadFile();
		readFile(callback, packageFile);
	}
	
	protected void readFile(ReaderCallback callback, String packageFile) throws FileNotFoundException, IOException, Exception {
		File importFile = new File(packageFile);
		if (!importFile.exists()) {
			throw new FileNotFoundException("File " + packageFile
					+ " not exists!");
		}
		ZipInputStream zis = new ZipInputStream(
				new FileInputStream(importFile));
		ZipEntry entry;
		try {
		while ((entry = zis.getNextEntry()) != null) {
			String innerFileName = entry.getName();
			// Entries reach the callback in archive order. A callback exception stops reading, and
			// the stream is still closed in finally.
			if (!innerFileName.endsWith(".mt")) {
				String jsonContent = readInputStream(zis);
				callback.onReadEntry(jsonContent);
			}
			zis.closeEntry();
		}
		} finally {
			zis.close();
		}
	}

	/**
	 * On a ZipInputStream the loop ends at the end of the current entry, so the whole entry is
	 * buffered in memory.
	 */
	protected String readInputStream(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] bf = new byte[1024];
		int len = is.read(bf);
		while(len > 0) {
			baos.write(bf, 0, len);
			len = is.read(bf);
		}
		baos.flush();
		// Decoding happens only after all bytes are collected, so a multi-byte UTF-8 character
		// split across 1024-byte reads still decodes correctly.
		return new String(baos.toByteArray(), "UTF-8");
	}

	public boolean existsFile() {
		File file = new File(filePath);
		return file.exists();
	}

	public interface ReaderCallback {
		void onReadEntry(String entryContent) throws Exception;
	}
}
