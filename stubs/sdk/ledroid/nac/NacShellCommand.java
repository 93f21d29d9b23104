/*
 * Stand-in for the device's root shell service (ledroid.nac.NacShellCommand): it refuses, no
 * command is ever run on this machine.
 */
package ledroid.nac;

import android.content.Context;

/** Commands queued by addCommand run on the device's root shell service, which the stand-in lacks. */
public class NacShellCommand {

    private NacShellCommand() {
    }

    /** The root shell service of this device, or null when there is none: always null here. */
    public static NacShellCommand getNacShellCommandInstance(Context context) {
        return null;
    }

    public NacShellCommand addCommand(String command) {
        return this;
    }

    public NacShellCommand asyncExec() {
        return this;
    }

    /** Whether the commands ended within timeoutMs: none ever runs here. */
    public boolean waitResponse(int timeoutMs) {
        return false;
    }
}
