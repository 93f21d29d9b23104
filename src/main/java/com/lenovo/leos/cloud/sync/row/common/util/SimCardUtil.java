/*
 * Reads SIM state and subscriber ids, including for two-slot phones. It calls per-slot
 * `TelephonyManager` methods by reflection when the platform declares them. `isSimReady` trusts
 * the reported SIM state first, then falls back to looking for any subscriber id in either slot.
 */
package com.lenovo.leos.cloud.sync.row.common.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class SimCardUtil {
    private static final int GEMINI_SIM_1 = 0;
    private static final int GEMINI_SIM_2 = 1;

    private SimCardUtil() {

    }

    public static boolean isSimReady(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService("phone");
        // State 5 returns true at once. Any other state counts as ready only if either slot yields
        // a non-empty id.
        if (tm.getSimState() == 5) {
            return true;
        } else {
            String sim1 = getIMSI(context, GEMINI_SIM_1);
            String sim2 = getIMSI(context, GEMINI_SIM_2);

            if ((sim1 == null || sim1.equals("")) && (sim2 == null || sim2.equals(""))) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Tries three sources in turn and stops at the first non-empty id: `getSubscriberId(int)`,
     * `getSubscriberIdGemini(int)`, then the slot-less `getSubscriberId()`. Because of that last
     * step, both slots can return the same default id. All exceptions are swallowed, so the result
     * may be null.
     */
    public static String getIMSI(Context context, int simType) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imsi = null;
        try {
            Object obj = getTelephonyManagerInvoke(tm, "getSubscriberId", simType);
            imsi = (String) obj;
        } catch (Exception e) { };

        if (imsi == null || imsi.length() == 0) {
            try {
                Object obj = getTelephonyManagerInvoke(tm, "getSubscriberIdGemini", simType);
                imsi = (String) obj;
            } catch (Exception e) { };
        }

        if (imsi == null || imsi.length() == 0) {
            try {
                imsi = tm.getSubscriberId();
            } catch (Exception e) { };
        }
        return imsi;
    }

    /**
     * Matches the method name first, then looks for a single-int overload. If only a no-argument
     * overload exists, the `NoSuchMethodException` is logged and null is returned.
     */
    private static Object getTelephonyManagerInvoke(TelephonyManager c, String m, int i) {
        try {
            if (getMethodDeclaration(TelephonyManager.class, m)) {
                Method mm = c.getClass().getMethod(m, int.class);
                return mm.invoke(c, i);
            }
        } catch (NoSuchMethodException e) {
            Log.d("butnet", "SimCardUtil getTelephonyManagerInvoke exception", e);
        } catch (IllegalAccessException e) {
            Log.d("butnet", "SimCardUtil getTelephonyManagerInvoke exception", e);
        } catch (IllegalArgumentException e) {
            Log.d("butnet", "SimCardUtil getTelephonyManagerInvoke exception", e);
        } catch (InvocationTargetException e) {
            Log.d("butnet", "SimCardUtil getTelephonyManagerInvoke exception", e);
        }
        return null;
    }

    /**
     * Matches by name alone against methods declared on the given class itself. Inherited methods
     * are not found, and any overload counts.
     */
    private static boolean getMethodDeclaration(Class<?> c, String methed) {
        try {
            Method m[] = c.getDeclaredMethods();
            for (Method method : m) {
                if (methed.equals(method.getName())) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {}
        return false;
    }
}
