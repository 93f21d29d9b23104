/*
 * Collects the names of successfully installed apps and a total count in static state shared by
 * all callers; clear resets both for the next batch.
 */
package com.lenovo.leos.cloud.sync.row.app.utils;

public abstract class InstalledSuccessAppNameUtil {
    private static String names = "";
    private static int count = 0;
    private static int successCout = 0;
    public static void addName(String name) {
        successCout++;
        // count runs 0 to 3 inclusive, so at most four names are kept: after A to E, names is
        // "A,B,C,D," while getCount returns 5.
        if(count <= 3) {
            count ++;
            names += name + ",";
        }
    }
    public static String getNames() {
        if(names.length() == 0) {
            return "";
        }
        // Drops the trailing comma and stores the trimmed text back in names.
        names = names.substring(0, names.length() - 1);
        return names;
    }
    public static int getCount() {
        return successCout;
    }
    public static void clear() {
        names = "";
        count = 0;
        successCout = 0;
    }
}
