/*
 * Holds the app credentials and one shared PilotOss client in static fields. The static
 * initializer flags S760 devices on the library before creating the first client. resetParameters
 * replaces the credentials, and loginPilotOss builds a new client and signs in with them, so
 * credentials must be reset before login for the new values to be used.
 */
package com.lenovo.leos.cloud.sync.row.photo.util;

import android.os.Build;

import com.lenovo.pilot.PilotOss;
import com.lenovo.pilot.PilotOssCloud;

public abstract class PilotUtils {

    private static String developerKid = "YOUR_DEVELOPER_KID";

    private static String developerKey = "YOUR_DEVELOPER_KEY";

    private static String appId = "YOUR_APP_ID";

    private static String appSpecShape = "vip";

    private static String workspace = "lecloud";

    private static boolean isLogined = false;

    private static String lastLoginST = null;

    private static PilotOss pilotOss;

    public static final int ERROR_NETWORK = -1;

    public static final int ERROR_PARAMS = 400;

    public static final int ERROR_NO_SPACE = 403;

    public static final int ERROR_NO_ALBUM = 405;

    public static final int ERROR_UNKNOWN = 417;

    static {
        // This is a case-insensitive substring test: a model such as "ABC S760" lowercases to "abc
        // s760" and matches.
        if (null != Build.MODEL
                && Build.MODEL.toLowerCase().indexOf("s760") != -1) {
            PilotOssCloud.setS760();
        }

        pilotOss = PilotOssCloud.CreateOssCloud(null);
    }

    public static void resetParameters(
            String developerKey, String developerSecret, String appId) {
        // The developerKey argument is stored in developerKid, and developerSecret is stored in
        // developerKey.
        PilotUtils.developerKid = developerKey;
        PilotUtils.developerKey = developerSecret;
        PilotUtils.appId = appId;
    }

    /**
     * 使用lpsust登录oss平台
     * 
     * @param lst
     * @return
     * @throws Exception
     */
    public static PilotOss loginPilotOss(String regionId, String lst) throws Exception {
        // The static client is replaced before login, so if loginByLenovoST throws, the field
        // already holds the new client on which login failed.
        pilotOss = PilotOssCloud.CreateOssCloud(null);// 重新登录，重新发起请求
        pilotOss.loginByLenovoST(appId, developerKid, developerKey, regionId, lst, appSpecShape, workspace);
        return pilotOss;
    }
}
