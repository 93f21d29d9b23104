package com.lenovo.leos.cloud.sync.row.app.data.util;

/**
 * Outcome of a shell command: its exit value (null when it did not finish) and its output; the
 * error output is not kept.
 */
public class CommandResult {
    private final Integer exitValue;
    public final String standardOutput;

    public CommandResult(Integer exitValue, String standardOutput, String standardError) {
        this.exitValue = exitValue;
        this.standardOutput = standardOutput;
    }

    public boolean success() {
        return exitValue != null && exitValue == 0;
    }
}
