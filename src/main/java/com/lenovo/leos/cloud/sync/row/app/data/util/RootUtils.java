/*
 * Static entry point that picks a privileged shell and runs commands through it. It uses the
 * su-based RootShell when that works and otherwise falls back to LenovoShell. Both shells are
 * created on the first isRooted call, so setLedroidContext must be called before that for
 * LenovoShell to get a context. The run methods return false or null when neither shell is usable.
 */
package com.lenovo.leos.cloud.sync.row.app.data.util;

import android.content.Context;

import java.io.IOException;
import java.util.List;

public abstract class RootUtils {

    public static void setLedroidContext(Context context) {
        RootUtils.context = context;
    }

    public static LenovoShell lenovoShell;
    public static RootShell rootShell;
    private static Context context;

    private static final String TAG = "RootUtils";

    public static Shell getShell() {
        if (isRooted()) {
            if (rootShell.shellUsable()) {
                return rootShell;
            } else if (lenovoShell.shellUsable()) {
                return lenovoShell;
            }

        }
        return null;
    }

    public static synchronized boolean isRooted() {
        if (rootShell == null) {
            rootShell = new RootShell();
        }
        if (lenovoShell == null) {
            lenovoShell = new LenovoShell();
            lenovoShell.setLedroidContext(context);
        }
        // The || short-circuits, so LenovoShell is checked only when su is not usable.
        return rootShell.shellUsable() || lenovoShell.shellUsable();
    }

    public static String runRootCommandForResult(String command) throws IOException {
        String standardOutput = null;
        if (isRooted()) {
            CommandResult result = getShell().runWaitFor(command);
            // Returns stdout only and ignores the exit status. It gives null when no shell is
            // usable or when the command printed nothing.
            standardOutput = result.standardOutput;
        }
        return standardOutput;
    }

    public static boolean runRootCommand(String command) throws IOException {
        if (isRooted()) {
            CommandResult r = getShell().runWaitFor(command);
            return r.success();
        }
        return false;
    }

    public static boolean runRootCommands(List<String> cmds) throws IOException {
        if (isRooted()) {
            CommandResult r = getShell().runWaitFor(cmds);
            return r.success();
        }
        return false;
    }
}
