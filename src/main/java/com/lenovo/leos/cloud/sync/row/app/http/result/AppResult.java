package com.lenovo.leos.cloud.sync.row.app.http.result;

import java.io.File;

/**
 * Result of a download, with the file it was written to.
 */
public class AppResult extends HttpResult {
    private File downloadFile;

    public File getDownloadFile() {
        return downloadFile;
    }

    public void setDownloadFile(File downloadFile) {
        this.downloadFile = downloadFile;
    }
}
