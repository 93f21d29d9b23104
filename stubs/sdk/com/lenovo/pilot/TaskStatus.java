/*
 * Stand-in for the object storage SDK's transfer state (com.lenovo.pilot.TaskStatus).
 */
package com.lenovo.pilot;

/** State of a transfer when its progress is reported. */
public enum TaskStatus {
    RUNNING,
    FINISHED
}
