/*
 * Stand-in for the update service SDK's event types (com.lenovo.lps.sus.EventType).
 */
package com.lenovo.lps.sus;

public enum EventType {
    SUS_QUERY_RESP,
    SUS_DOWNLOADSTART,
    SUS_DOWNLOADCOMPLETE,
    SUS_FAIL_INSUFFICIENTSTORAGESPACE,
    SUS_FAIL_NETWORKUNAVAILABLE,
    SUS_FAIL_DOWNLOAD_EXCEPTION,
    SUS_WARNING_PENDING
}
