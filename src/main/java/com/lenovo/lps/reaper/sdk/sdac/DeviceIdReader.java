/*
 * Resolves a device identifier for one SIM slot by trying three sources in turn: the multi-SIM
 * helper, a reflective per-slot telephony call, then the phone-wide telephony id. Any exception
 * along the way makes the result null.
 */
package com.lenovo.lps.reaper.sdk.sdac;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.lenovo.lps.reaper.sdk.util.LogUtils;

public final class DeviceIdReader
{

    public String readDeviceId(Context context, int slotIndex)
    {
        try
        {
            MultiSIMDeviceInfo info = MultiSIMDeviceInfo.getInstance(context);
            String deviceId = info.getDeviceId(slotIndex);

            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // An empty string from the helper counts as missing, the same as null, so the
            // reflective per-slot lookup still runs.
            if (deviceId == null || deviceId.length() == 0)
            {
                try
                {
                    deviceId = (String) ReflectUtils.invokeMethodWithArgs(telephonyManager, "getDeviceIdGemini", new Class<?>[]
                    {
                        int.class
                    }, slotIndex);
                }
                catch (Exception e)
                {
                    LogUtils.e("DeviceDataImpl", e.getMessage());
                }
            }

            // The last resort ignores the slot and returns the single phone-wide id.
            if (deviceId == null || deviceId.length() == 0)
            {
                deviceId = telephonyManager.getDeviceId();
            }
            return deviceId;
        }
        catch (SecurityException e)
        {
            LogUtils.logException("DeviceDataImpl", "", e);
        }
        catch (Exception e)
        {
            LogUtils.logException("DeviceDataImpl", "", e);
        }
        return null;
    }

}
