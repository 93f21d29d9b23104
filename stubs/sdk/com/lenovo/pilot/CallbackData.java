/*
 * Stand-in for the object storage SDK's callback data (com.lenovo.pilot.CallbackData).
 */
package com.lenovo.pilot;

import java.util.HashMap;
import java.util.Map;

/** Values stored with an object (the real service hands them on to the app's server). */
public class CallbackData {

    private Map<String, String> data = new HashMap<String, String>();

    public void setData(Map<String, String> data) {
        this.data = data;
    }

    Map<String, String> getData() {
        return data;
    }
}
