/*
 * Stand-in for the update service SDK's listener (com.lenovo.lps.sus.SUSListener).
 */
package com.lenovo.lps.sus;

/** Hears the answer to a version query (param: JSON with RES) and the download events. */
public interface SUSListener {
    void onUpdateNotification(EventType eventType, String param, Object extra);
}
