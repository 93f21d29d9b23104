/*
 * Reflection helpers that call a method by name and return its result. They return null, logging
 * the exception message, when the method is not found or the call throws. Each invoker first
 * checks hasDeclaredMethod, then resolves the public method with getMethod and the given parameter
 * types.
 */
package com.lenovo.lps.reaper.sdk.sdac;

import com.lenovo.lps.reaper.sdk.util.LogUtils;

import java.lang.reflect.Method;

public final class ReflectUtils
{
    public static Object invokeNoArgMethod(Object instance, String methodName)
    {
        try
        {
            // The name check covers only methods declared directly on the runtime class, so an
            // inherited method counts as absent and null is returned.
            if (hasDeclaredMethod(instance.getClass(), methodName))
            {
                Method method = instance.getClass().getMethod(methodName);
                Object ret = method.invoke(instance);
                return ret;
            }
        }
        catch (Exception e)
        {
            LogUtils.e("ReflectUtils", e.getMessage());
        }
        return null;
    }

    public static Object invokeMethodWithArgs(Object instance, String methodName, Class<?>[] args, Object... param)
    {
        try
        {
            if (hasDeclaredMethod(instance.getClass(), methodName))
            {
                Method method = instance.getClass().getMethod(methodName, args);
                Object ret = method.invoke(instance, param);
                return ret;
            }
        }
        catch (Exception e)
        {
            LogUtils.e("ReflectUtils", e.getMessage());
        }
        return null;
    }

    public static Object invokeStaticMethod(String clazzName, String methodName, Class<?>[] args, Object... param)
    {
        try
        {
            Class<?> clazz = Class.forName(clazzName);
            if (hasDeclaredMethod(clazz, methodName))
            {
                Method method = clazz.getMethod(methodName, args);
                // invoke ignores its receiver for a static method, so passing the Class object
                // here has no effect.
                Object ret = method.invoke(clazz, param);
                return ret;
            }
        }
        catch (Exception e)
        {
            LogUtils.e("ReflectUtils", e.getMessage());
        }
        return null;
    }

    /**
     * Matches by name only and ignores parameter types. An overload with a different signature
     * still passes this check, getMethod then throws, and the caller catches the exception.
     */
    public static boolean hasDeclaredMethod(Class<?> clazz, String methodName)
    {
        try
        {
            Method[] methods = clazz.getDeclaredMethods();
            for (Method method : methods)
            {
                if (methodName.equals(method.getName()))
                {
                    return true;
                }
            }
            return false;
        }
        catch (Exception exe)
        {
            LogUtils.e("ReflectUtils", exe.getMessage());
        }
        return false;
    }
}
