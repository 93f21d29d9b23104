/*
 * Stand-in for the object storage SDK's progress listener (com.lenovo.pilot.PilotOssListener).
 */
package com.lenovo.pilot;

/** Hears a transfer's progress; returning false stops the transfer. */
public interface PilotOssListener {
    boolean onProgress(TaskStatus status, long progress, long total, Object userData, int code);
}
