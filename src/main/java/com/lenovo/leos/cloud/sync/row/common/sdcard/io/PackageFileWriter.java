/*
 * Writes a zip backup package one entry at a time. The zip is opened lazily at the path from
 * SDCardBackupUtil.getExportFilePath and the ZipOutputStream stays open across calls until
 * isFinish or close(). writeToFile adds one data entry per index and writeMetaData adds "info.mt".
 * Both share exportFile and zos, so whichever runs first fixes the path. An IOException while
 * writing data closes the stream and deletes the partial file before rethrowing. Callers must end
 * with isFinish set or call close() for the central directory to be written.
 */
package com.lenovo.leos.cloud.sync.row.common.sdcard.io;

import com.lenovo.leos.cloud.sync.row.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.sync.row.common.sdcard.vo.SdcardBackupMetaInfo;
import com.lenovo.leos.cloud.sync.row.common.task.Protocol;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PackageFileWriter {
    
    public PackageFileWriter(String modeName, String format) {
        this.modeName = modeName;
        this.format = format;
    }
    
    protected String modeName;
    
    protected String format;
    
    /**
     * Path of the zip currently being written; it stays set after the stream is closed.
     */
    private File exportFile = null;
    
    /**
     * Non-null only while a package is open for writing; reset to null on finish, close or
     * failure.
     */
    private ZipOutputStream zos = null;

    public boolean deleteFile(long time) throws FileNotFoundException {
        
        // The path is built with count 0, so it matches only a package written with count 0, as
        // the three-argument writeToFile does.
        File deleteFile = new File(SDCardBackupUtil.getExportFilePath(
                modeName, time, 0, format));
        if (deleteFile.exists()) {
            return deleteFile.delete();
        }
        return false;
    }

    public void writeToFile(Protocol export, int index, boolean isFinish) throws IOException {
        // Uses time 0 and count 0 to build the export path when the zip is first opened.
        writeToFile(export, index, 0, 0, isFinish);
    }

    public void writeToFile(Protocol export, int index,
            long time, int count, boolean isFinish) throws IOException {
        try {
            // After a finish or failure zos is null, so the next call reopens the path.
            // FileOutputStream truncates, so it starts a new zip that replaces the old one.
            if (exportFile == null || zos == null) {
                exportFile = new File(
                        SDCardBackupUtil.getExportFilePath(
                                modeName, time, count, format));
                File parent = exportFile.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }

                zos = new ZipOutputStream(new FileOutputStream(
                        exportFile));
            }
            // The entry name is derived from the file and index. Reusing an index gives a
            // duplicate name, which ZipOutputStream rejects with a ZipException, an IOException
            // handled below.
            ZipEntry entry = new ZipEntry(
                    SDCardBackupUtil.getExportZipInnerFileName(
                            exportFile, index));
            zos.putNextEntry(entry);
            zos.write(export.toBytes());
            zos.closeEntry();
        } catch (IOException e) {
            if (zos != null) {
                try {
                    zos.close();
                } catch (IOException ignored) {
                }
                zos = null;
            }
            // A failed write leaves an incomplete zip, so the file is removed to avoid an
            // unreadable package.
            if (exportFile != null && exportFile.exists()) {
                exportFile.delete();
            }
            throw e;
        } finally {
            // Runs after the catch as well, but zos is already null there, so only a successful
            // final write closes here.
            if (isFinish && zos != null) {
                zos.close();
                zos = null;
            }
        }
    }
    
    public void close() throws IOException {
        try {
            if(zos != null) {
                zos.close();
                zos = null;
            }
        } catch (IOException e) {
            // close writes the zip's central directory, so a failure leaves the file unreadable
            // and it is removed.
            if (exportFile != null && exportFile.exists()) {
                exportFile.delete();
            }
            throw e;
        }
    }
    
    public void writeMetaData(long backupTime, int dataNumber, String moduleName) throws IOException {
        SdcardBackupMetaInfo info = new SdcardBackupMetaInfo();
        info.backupTime = backupTime;
        info.dataNumber = dataNumber;
        info.moduleName = moduleName;
        writeMetaData(info);
    }
    
    public void writeMetaData(SdcardBackupMetaInfo info) throws IOException {
        // Unlike writeToFile, nothing is cleaned up on failure, and the stream stays open for
        // later entries.
        if (exportFile == null || zos == null) {
            exportFile = new File(
                    SDCardBackupUtil.getExportFilePath(
                            modeName, info.backupTime, info.dataNumber, format));
            File parent = exportFile.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }

            zos = new ZipOutputStream(new FileOutputStream(
                    exportFile));
        }
        
        // The ".mt" suffix is what PackageFileReader uses to pick this entry as meta info and keep
        // it from the data callback. Writing meta data twice into one open zip fails as a
        // duplicate entry.
        ZipEntry entry = new ZipEntry("info.mt");
        zos.putNextEntry(entry);
        zos.write(info.toBytes());
        zos.closeEntry();
        
    }
}
