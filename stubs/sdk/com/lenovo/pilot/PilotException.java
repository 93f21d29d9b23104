/*
 * Stand-in for the object storage SDK's error (com.lenovo.pilot.PilotException).
 */
package com.lenovo.pilot;

/**
 * errCode: -1 the storage could not be reached or written, 401 a bad or missing token, 0 the
 * transfer was stopped by its listener.
 */
public class PilotException extends Exception {

    private final int errCode;

    public PilotException(int errCode, String message) {
        super(message);
        this.errCode = errCode;
    }

    public int getErrCode() {
        return errCode;
    }
}
