/*
 * The common contract for command runners: report whether the shell can be used, and run one
 * command or an ordered list of commands in one session, returning a CommandResult.
 */
package com.lenovo.leos.cloud.sync.row.app.data.util;

import java.io.IOException;
import java.util.List;

public abstract class Shell {
  public abstract boolean shellUsable();
  
  public abstract CommandResult runWaitFor(String  command) throws IOException;
  
  public abstract CommandResult runWaitFor(List<String> commands) throws IOException;
}
