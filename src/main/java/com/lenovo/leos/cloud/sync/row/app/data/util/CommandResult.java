package com.lenovo.leos.cloud.sync.row.app.data.util;

/**
 * Outcome of a shell command: its exit value (null when it did not finish) and its output.
 */
public class CommandResult {
    public final Integer exitValue;
    public final String standardOutput;
    public final String standardError;

    public CommandResult(Integer exitValue, String standardOutput, String standardError) {
        this.exitValue = exitValue;
        this.standardOutput = standardOutput;
        this.standardError = standardError;
    }

    public boolean success() {
        return exitValue != null && exitValue == 0;
    }
}
