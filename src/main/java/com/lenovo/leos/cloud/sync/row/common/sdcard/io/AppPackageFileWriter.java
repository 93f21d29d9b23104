/*
 * Copies installed apps' APK files into the SD-card backup app folder, each named by package name
 * plus version code. It reports overall byte progress through a ProgressListener. Progress is
 * measured against the sum of the apps' reported sizes. Once every copy finishes, the apps are
 * registered with AppSDCardCounter.
 */
package com.lenovo.leos.cloud.sync.row.common.sdcard.io;

import com.lenovo.leos.cloud.sync.row.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.row.app.utils.IOUtils;
import com.lenovo.leos.cloud.sync.row.common.sdcard.AppSDCardCounter;
import com.lenovo.leos.cloud.sync.row.common.sdcard.SDCardBackupUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class AppPackageFileWriter extends PackageFileWriter {
	
	public AppPackageFileWriter(String modeName, String format) {
        super(modeName, format);
    }

	public static final String APP_DIR="app";
	/**
	 * A single 4 KB buffer shared by every instance and call.
	 */
	private static final byte[] BUFFER = new byte[1024*4];
	
	public void copyToFile(List<LocalAppInfo> appInfos , ProgressListener listener) throws Exception {
		
		List<AppSDCardCounter.MiniPackageInfo> miniInfos = new ArrayList<AppSDCardCounter.MiniPackageInfo>();
		
		long total = 0;
		long cur = 0;
		for (LocalAppInfo localAppInfo : appInfos) {
			  total = total + localAppInfo.getSize();
		}
		for (int i = 0; i < appInfos.size(); i++) {
			
			LocalAppInfo appInfo = appInfos.get(i);
			// Every app is recorded here, including those skipped below because their file already
			// exists.
			miniInfos.add(new AppSDCardCounter.MiniPackageInfo(appInfo));
			
			File exportFile = new File(SDCardBackupUtil.getAppDir(), appInfo.getPackageName() + appInfo.getVersionCode() + ".apk");
			// An existing file of the same name is kept as is and its bytes are not added to cur.
			// When files are skipped, the last reported progress stays below 100.
			if(!exportFile.exists()){
				
				exportFile.createNewFile();
				
				FileInputStream fis = new FileInputStream(appInfo.asFile());
				FileOutputStream fos = new FileOutputStream(exportFile);
				boolean copied = false;
				
				try{
					int len;
					while ((len = fis.read(BUFFER)) != -1) {
						fos.write(BUFFER, 0, len);
						cur = cur + len;
						// Progress is the percentage of all bytes copied so far, e.g. cur 2048 of
						// total 8192 gives 25.
						listener.onUpdate((int)(100.0*cur/total));
					}
					copied = true;
				}finally{
					IOUtils.cleanup(fis, fos);
					// A partial file is removed after a failed copy, so a later run does not skip
					// it as already present.
					if(!copied){
						exportFile.delete();
					}
				}
			}
		}
		// Reached only if no copy threw, so a failure leaves all apps unregistered.
		AppSDCardCounter.add(miniInfos);
	}
	
	
	public interface ProgressListener{
		void onUpdate(int progress) throws Exception; 
	}
	

}
