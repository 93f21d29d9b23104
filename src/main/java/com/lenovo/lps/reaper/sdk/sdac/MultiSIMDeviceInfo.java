/*
 * Reads per-slot device ids, IMEI, MEID and subscriber ids on multi-SIM phones through reflection,
 * so platform methods that are absent give empty strings rather than errors. getInstance builds
 * one shared instance. Below API 26 each query goes to an object returned by a platform
 * MultiSIMUtils getDefault call. From API 26 on, each query goes to the inner reader, which calls
 * hidden TelephonyManager and SubscriptionManager methods by name. The getters fall back to empty
 * strings when a call is missing or returns null.
 */
package com.lenovo.lps.reaper.sdk.sdac;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class MultiSIMDeviceInfo
{
    /**
     * 用于获取Moto双卡
     *
     */
    public class MotoMultiSIMDeviceInfo
    {
        /**
         * Both managers are held as plain Object because every call on them goes through
         * reflection by method name.
         */
        private Object subscriptionManager = null;

        private Object telephonyManager = null;

        MotoMultiSIMDeviceInfo(Context context)
        {
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // 或取订阅信息
            subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        }

        /**
         * 获取两卡的IMEI值
         *
         * @return List<String>
         */
        private ArrayList<String> getImeiList()
        {
            // Builds the list from the slot count, asking each slot for its IMEI and falling back
            // to its per-slot device id. Slots with neither are skipped, so list positions need
            // not match slot numbers. Example: with a count of 2, an empty slot 0 and slot 1
            // giving "X", the list is ["X"].
            ArrayList<String> ret = new ArrayList<String>();
            Log.d("MotoMultiSIMDeviceInfo", "telephonyManager:" + telephonyManager);
            Object simCount = invokeMethod(telephonyManager, "getSimCount");
            if (simCount != null)
            {
                // The reflective call returns a boxed Integer, which is unboxed here. A missing
                // method leaves simCount null and the list empty.
                int count = (int) simCount;
                for (int i = 0; i < count; i++)
                {
                    // 取IMEI
                    Object imegObj = invokeMethod(telephonyManager, "getImei", i);
                    String imei = imegObj != null ? (String) imegObj : null;
                    if (TextUtils.isEmpty(imei))
                    {
                        String deviceid = null;
                        Object deviceidObj = invokeMethod(telephonyManager, "getDeviceId", i);
                        if (deviceidObj != null)
                        {
                            deviceid = (String) deviceidObj;
                        }
                        imei = deviceid;
                    }

                    if (!TextUtils.isEmpty(imei))
                    {
                        ret.add(imei);
                    }
                }
            }
            return ret;
        }

        /**
         * 取各卡槽设备号前14位中最小的非零值作为MEID
         *
         * @return String
         */
        private String getMeidForCDMA()
        {
            // temp holds the smallest 14-character numeric prefix found so far, and 0 means none
            // yet. A prefix that parses to 0 can never win. Example: prefixes 35123456789012 and
            // 35023456789012 leave 35023456789012.
            Long temp = 0L;
            String meid = null;
            Object simCount = invokeMethod(telephonyManager, "getSimCount");
            int count = 0;
            if (simCount != null)
            {
                count = (int) simCount;
            }

            for (int i = 0; i < count; i++)
            {
                Object deviceidObj = invokeMethod(telephonyManager, "getDeviceId", i);
                if (deviceidObj != null)
                {
                    meid = (String) deviceidObj;
                }
                if (meid != null)
                {
                    try
                    {
                        // substring throws for ids shorter than 14 characters, and parseLong
                        // throws for non-decimal characters. Both are swallowed, so that slot adds
                        // nothing.
                        Long tempInt = Long.parseLong(meid.substring(0, 14));
                        if (temp == 0 || temp > tempInt)
                        {
                            temp = tempInt;
                        }
                    }
                    catch (Exception e)
                    {
                        // 忽略无法解析的设备号
                    }
                }
            }
            String meida = "";
            // The result is an empty string, not null, when nothing parsed, which lets getMEID
            // fall through to the GSM path.
            if (temp != 0L)
            {
                meida = String.valueOf(temp);
            }
            return meida;
        }

        /**
         * 获得GSM下的meid值
         * @return String
         */
        private String getMeidForGSM()
        {
            List<String> imeiList = getImeiList();
            if (imeiList != null && imeiList.size() > 0)
            {
                String imei = imeiList.get(0);
                // Drops the last character of the first listed IMEI, so a 15-character IMEI yields
                // its first 14 characters. A string of length 0 or 1 gives an empty result.
                if (imei != null && imei.length() - 1 > 0)
                {
                    return imei.substring(0, imei.length() - 1);
                }
            }

            return "";
        }

        /**
         * A null receiver, a missing method or any exception gives null, which the callers read as
         * "not available".
         */
        private Object invokeMethod(Object receiver, String method)
        {
            Object res = null;
            try
            {
                if (receiver != null)
                {
                    res = ReflectUtils.invokeMethodWithArgs(receiver, method, new Class<?>[0]);
                }
            }
            catch (Exception e)
            {
            }
            return res;
        }

        /**
         * Same as the no-argument form, for methods that take one int, used here with both slot
         * indexes and subscription ids.
         */
        private Object invokeMethod(Object receiver, String method, int parameter)
        {
            Object res = null;
            try
            {
                if (receiver != null)
                {
                    res = ReflectUtils.invokeMethodWithArgs(receiver, method, new Class<?>[]
                    {
                        int.class
                    }, parameter);

                }
            }
            catch (Exception e)
            {
            }
            return res;
        }

        public String getDeviceId(int slotIndex)
        {
            Log.d("MotoMultiSIMDeviceInfo", "slotIndex:" + slotIndex);
            String deviceid = "";
            // Only slots 0 and 1 are served. With one readable id, that value is returned for
            // either slot. With two, the slot selects one. With none or more than two, the result
            // is an empty string.
            if (slotIndex >= 0 && slotIndex <= 1)
            {
                List<String> imeiList = getImeiList();
                if (imeiList.size() == 1)
                {
                    deviceid = imeiList.get(0);
                }
                else if (imeiList.size() == 2)
                {
                    deviceid = imeiList.get(slotIndex);
                }
            }

            return deviceid;
        }

        public String getIMEI(int slotIndex)
        {
            String imei = "";
            Object imegObj = invokeMethod(telephonyManager, "getImei", slotIndex);
            if (imegObj != null)
            {
                imei = (String) imegObj;
            }
            return imei;
        }

        public String getMEID()
        {
            String meid = getMeidForCDMA();
            if (meid == null || meid.length() == 0)
            {
                meid = getMeidForGSM();
            }
            return meid;
        }

        public int getSubId(int slotIndex)
        {
            Log.d("MotoMultiSIMDeviceInfo", "subscriptionManager:" + subscriptionManager);
            int ret = -1;
            // The hidden getSubId returns an int array for the slot. Its first entry is used, and
            // -1 marks no subscription.
            Object subObj = invokeMethod(subscriptionManager, "getSubId", slotIndex);
            if (subObj == null)
            {
                ret = -1;
            }
            else
            {
                int[] subIds = (int[]) subObj;
                if (subIds != null && subIds.length != 0)
                {
                    ret = subIds[0];
                }
            }
            return ret;
        }

        public String getSubscriberId(int slotIndex)
        {
            // The slot is first mapped to a subscription id, because getSubscriberId is called
            // with a subscription id rather than a slot. A -1 id is passed on unchanged.
            int subId = getSubId(slotIndex);
            String subscriberId = "";
            Object subscriberIdObj = invokeMethod(telephonyManager, "getSubscriberId", subId);
            if (subscriberIdObj != null)
            {
                subscriberId = (String) subscriberIdObj;
            }
            return subscriberId;
        }
    }

    /**
     * Static, yet assigned only in the constructor, so it is non-null only when the singleton was
     * built on API 26 or later. The getters test the same version before using it.
     */
    private static MotoMultiSIMDeviceInfo motoDevice = null;

    private static MultiSIMDeviceInfo instance = null;

    /**
     * Holds the object returned by the reflective MultiSIMUtils.getDefault(Context) call. It stays
     * null when that class or method is absent, and then every pre-26 getter returns an empty
     * string.
     */
    private Object defaultInstance = null;

    /**
     * 初始化MultiSIMDeviceInfo
     *
     * @param context
     */
    private MultiSIMDeviceInfo(Context context)
    {
        // The inner reader is created only on API 26 or later, while the MultiSIMUtils lookup
        // below is attempted on every version.
        if (Build.VERSION.SDK_INT >= 26)
        {
            // moto双卡专用
            motoDevice = new MotoMultiSIMDeviceInfo(context);
        }

        defaultInstance = ReflectUtils.invokeStaticMethod("android.provider.MultiSIMUtils", "getDefault", new Class<?>[]
        {
            Context.class
        }, context);
    }

    /**
     * Synchronized so that concurrent first calls build a single instance. The context passed on
     * later calls is ignored.
     */
    public synchronized static MultiSIMDeviceInfo getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new MultiSIMDeviceInfo(context);
        }

        return instance;
    }

    private Object invokeMethod(String method)
    {
        Object res = null;
        try
        {
            if (defaultInstance != null)
            {
                res = ReflectUtils.invokeNoArgMethod(defaultInstance, method);
            }
        }
        catch (Exception e)
        {
        }
        return res;
    }

    private Object invokeMethod(String method, int slotIndex)
    {
        Object res = null;
        try
        {
            if (defaultInstance != null)
            {
                res = ReflectUtils.invokeMethodWithArgs(defaultInstance, method, new Class<?>[]
                {
                    int.class
                }, slotIndex);
            }
        }
        catch (Exception e)
        {
        }
        return res;
    }

    public String getDeviceId(int slotIndex)
    {
        String deviceid = "";
        // Each getter chooses its source with the same API 26 test used in the constructor, so the
        // inner reader is used only when it was created.
        if (Build.VERSION.SDK_INT < 26)
        {
            Object res = invokeMethod("getDeviceId", slotIndex);
            if (res != null)
            {
                deviceid = (String) res;
            }
        }
        else
        {
            deviceid = motoDevice.getDeviceId(slotIndex);
        }
        return deviceid;
    }

    public String getIMEI(int slotIndex)
    {
        String imei = "";
        if (Build.VERSION.SDK_INT < 26)
        {
            Object res = invokeMethod("getIMEI", slotIndex);
            if (res != null)
            {
                imei = (String) res;
            }
        }
        else
        {
            imei = motoDevice.getIMEI(slotIndex);
        }
        return imei;
    }

    public String getMEID()
    {
        String meid = "";
        // The MEID query takes no slot: below 26 it is one device-wide call, and above it the
        // inner reader tries the CDMA path and then the GSM path.
        if (Build.VERSION.SDK_INT < 26)
        {
            Object res = invokeMethod("getMEID");
            if (res != null)
            {
                meid = (String) res;
            }
        }
        else
        {
            meid = motoDevice.getMEID();
        }
        return meid;
    }

    public String getSubscriberId(int slotIndex)
    {
        String subscriberId = "";
        if (Build.VERSION.SDK_INT < 26)
        {
            Object res = invokeMethod("getSubscriberId", slotIndex);
            if (res != null)
            {
                subscriberId = (String) res;
            }
        }
        else
        {
            subscriberId = motoDevice.getSubscriberId(slotIndex);
        }
        return subscriberId;
    }

}
