package com.lenovo.leos.cloud.sync.row.common.auto.configure.service;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.row.app.utils.Networks;
import com.lenovo.leos.cloud.sync.row.common.auto.configure.entity.NetworkStrategyEnum;
import com.lenovo.leos.cloud.sync.row.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.row.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.row.common.util.StreamUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * 从服务器中下载开机图(逆推网关闪图处理Service)
 */
public class SplashPhotoService extends ConfigBaseService {

    private Context context;
    private Thread singleThread;

    private SplashPhotoService(Context context) {
        this.context = context;
    }

    private static volatile ConfigBaseService splashPhotoService;

    public static ConfigBaseService getInstance(Context context) {
        if (splashPhotoService == null) {
            synchronized (SplashPhotoService.class) {
                if (splashPhotoService == null) {
                    splashPhotoService = new SplashPhotoService(context);
                }
            }
        }
        return splashPhotoService;
    }

    @Override

    public void resolveJson(JSONObject json) {
        //删除以前的配置信息
        clearSetting();
        // Clears the four request keys but never AUTO_SPLASH_PHOTO_DOWNLOAD_URL, so the URL of the
        // image on disk survives and the same image is not fetched again.
        int result = json.optInt("result");
        if (result == 0) {
            JSONObject obj = json.optJSONObject("boot_image");
            String start = obj.optString("start");
            SettingTools.saveString(context, "AUTO_SPLASH_PHOTO_START_TIME", start);
            String end = obj.optString("end");
            SettingTools.saveString(context, "AUTO_SPLASH_PHOTO_END_TIME", end);
            String bootUrl = obj.optString("url");
            SettingTools.saveString(context, "AUTO_SPLASH_PHOTO_REQUEST_URL", bootUrl);
            Integer networkStrategyInt = obj.optInt("network_strategy");
            SettingTools.saveInt(context, "AUTO_SPLASH_PHOTO_NETWORK_STRATEGY", networkStrategyInt);


            // If the start time, end time or URL is empty, the image on disk is deleted.
            if (TextUtils.isEmpty(start) || TextUtils.isEmpty(end) || TextUtils.isEmpty(bootUrl)) {
                deleteBootImage();
            }
        } else if (result == 1) {//没有记录删除以前的记录
            deleteBootImage();
        }
    }

    private void clearSetting() {
        SettingTools.remove(context, "AUTO_SPLASH_PHOTO_START_TIME");
        SettingTools.remove(context, "AUTO_SPLASH_PHOTO_END_TIME");
        SettingTools.remove(context, "AUTO_SPLASH_PHOTO_REQUEST_URL");
        SettingTools.remove(context, "AUTO_SPLASH_PHOTO_NETWORK_STRATEGY");
    }
    private void deleteBootImage() {
        File targetFile = getMainPhotoUrlPath(context);
        // The request URL is removed only when an image file existed.
        if(targetFile.exists()) {
            targetFile.delete();
            SettingTools.remove(context,"AUTO_SPLASH_PHOTO_REQUEST_URL");
            SettingTools.remove(context,"AUTO_SPLASH_PHOTO_DOWNLOAD_URL");
        }
    }

    //闪图的存储路径
    public static File getMainPhotoUrlPath(Context context) {
        String photoName = "bootimag";
        File file = null;
        File systemDir = context.getFilesDir();
        String mainPhotoRootPath = systemDir + File.separator + photoName + File.separator;

        File saveFile = new File(mainPhotoRootPath);
        if (!saveFile.exists()) {
            if (!saveFile.mkdirs()) {
                return null;
            }
        }

        String filePath = saveFile + File.separator + photoName + ".jpg";
        file = new File(filePath);
        return file;
    }

    private boolean start() {
        boolean flag = false;
        // At most one worker per instance. A new one starts only when the network matches the
        // stored strategy and a URL is stored.
        if (singleThread == null || !singleThread.isAlive()) {
            if (checkConnectionAndDownloadUrl()) {
                ApplicationUtil.increaseBackgroundTask();
                singleThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            startDownload();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        ApplicationUtil.decreaseBackgroundTask(context);
                    }
                });
                singleThread.start();
                flag = true;
            }
        }
        return flag;
    }

    private boolean checkConnectionAndDownloadUrl() {

        // Default 0 maps to WIFI in getEnum.
        Integer networkStrategyInt = SettingTools.readInt(context, "AUTO_SPLASH_PHOTO_NETWORK_STRATEGY", 0);
        NetworkStrategyEnum networkStrategy = NetworkStrategyEnum.getEnum(networkStrategyInt);
        String bootUrl = SettingTools.readString(context, "AUTO_SPLASH_PHOTO_REQUEST_URL", null);

        return Networks.isConnectionByNetworkStrategy(context,networkStrategy) && !TextUtils.isEmpty(bootUrl);

    }


    public void startDownload()throws Exception {
        if(checkConnectionAndDownloadUrl()) {
            String bootUrl = SettingTools.readString(context, "AUTO_SPLASH_PHOTO_REQUEST_URL", null);
            // The default "" differs from any non-empty boot URL, so the first run always
            // downloads.
            String downloadUrl = SettingTools.readString(context, "AUTO_SPLASH_PHOTO_DOWNLOAD_URL", "");
            if (downloadUrl != null && !downloadUrl.equals(bootUrl)) {
                if (doDownloadImage(bootUrl)) {
                    // The URL is recorded only after the file is in place, so a failed download is
                    // retried later.
                    SettingTools.saveString(context, "AUTO_SPLASH_PHOTO_DOWNLOAD_URL", bootUrl);
                }
            }
        }
    }

    @Override
    public boolean checkAndstart() {
        String downloadUrl = SettingTools.readString(context,"AUTO_SPLASH_PHOTO_DOWNLOAD_URL","");
        String bootUrl = SettingTools.readString(context,"AUTO_SPLASH_PHOTO_REQUEST_URL",null);

        // Starts only when a new, non-empty URL differs from the one already downloaded.
        if ( downloadUrl!=null && !downloadUrl.equals(bootUrl) && !TextUtils.isEmpty(bootUrl)) {
            return start();
        } else {
            return false;
        }
    }



    //下载文件(设置闪图)
    private synchronized boolean doDownloadImage(String bootUrl) throws Exception {
        HttpResponse response = BaseNetWorker.doGetResponse(context, bootUrl);
        boolean flag = false;
        // Only status 200 writes a file; any other status returns false.
        if (response != null && response.getStatusLine().getStatusCode() == 200) {
            InputStream inputStream = response.getEntity().getContent();
            File filePathWithSuffix = null;
            try {
                File realFile = getMainPhotoUrlPath(context);
                // The image is written to a .bak file and renamed afterwards, so a failed write
                // never leaves a partial image at the real path.
                filePathWithSuffix = new File(realFile.getAbsoluteFile() + ".bak");
                StreamUtil.fromTo(inputStream, new FileOutputStream(filePathWithSuffix));
                realFile.delete();
                flag = filePathWithSuffix.renameTo(realFile);
            } catch (Exception e) {
                // The partial .bak file is removed before the exception is rethrown.
                if (filePathWithSuffix != null && filePathWithSuffix.exists()) {
                    filePathWithSuffix.delete();
                }
                throw e;
            }

        }
        return flag;
    }

}
