/*
 * Runs commands in an su process. Each command is written to the shell's stdin, followed by "exit
 * 0". runWaitFor then waits for the process while two threads read stdout and stderr, and returns
 * the exit code and text in a CommandResult. Every field of that result is null when su could not
 * be started. Whether root works is checked once per process by running "id", and the answer is
 * cached in a static field shared by all instances.
 */
package com.lenovo.leos.cloud.sync.row.app.data.util;

import com.lenovo.leos.cloud.sync.row.app.utils.IOUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class RootShell extends Shell {

  private String SHELL = "su";
  private static Boolean isRooted;
  /**
   * 运行Linux命令
   *
   * @param cmd
   * @return Process 为 null 表示没有ROOT ; 否则 为能够执行Root命令的Process
   */
  public Process run(String cmd) {
    DataOutputStream toProcess = null;
    Process process = null;
    try {
      // Any failure to start su or to write to it destroys the process and returns null.
      // runWaitFor turns that into a result whose exit code is null.
      process = Runtime.getRuntime().exec(SHELL);
      toProcess = new DataOutputStream(process.getOutputStream());
      toProcess.writeBytes(cmd + "\n");
      // Makes the shell end after the commands, so that waitFor can return.
      toProcess.writeBytes("exit 0\n");
      toProcess.flush();
    } catch (Exception e) {
      if (process != null) {
        process.destroy();
      }
      return null;
    } finally {
      IOUtils.cleanup(toProcess);
    }
    return process;
  }

  /**
   * 批量运行Linux命令
   */
  public Process run(List<String> cmds) {
    DataOutputStream toProcess = null;
    Process process = null;
    try {
      process = Runtime.getRuntime().exec(SHELL);
      toProcess = new DataOutputStream(process.getOutputStream());
      for (String tmp : cmds) {
        toProcess.writeBytes(tmp + "\n");
      }
      toProcess.writeBytes("exit 0\n");
      toProcess.flush();
    } catch (Exception e) {
      if (process != null) {
        process.destroy();
      }
      return null;
    } finally {
      IOUtils.cleanup(toProcess);
    }
    return process;
  }

  /**
   * Reads the stream line by line on a separate thread and adds a newline after each line. A read
   * error ends the thread quietly and keeps what was already read. The sink is a StringBuffer
   * because one thread fills it and the caller reads it after join.
   */
  private static Thread drain(final InputStream is, final StringBuffer sink) {
    Thread t = new Thread() {
      @Override
      public void run() {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        try {
          String line;
          while ((line = reader.readLine()) != null) {
            sink.append(line).append("\n");
          }
          reader.close();
        } catch (Exception ex) {
        }
      }
    };
    t.start();
    return t;
  }

  private static String linesOf(StringBuffer sink) {
    // Drops the trailing newline that drain added, and an empty sink gives null rather than "".
    // E.g. lines "a" and "b" are stored as "a\nb\n" and returned as "a\nb".
    return sink.length() == 0 ? null : sink.substring(0, sink.length() - 1);
  }

  @Override
  public CommandResult runWaitFor(List<String> cmds) {
    Process process = run(cmds);
    Integer exit_value = null;
    String standardOutput = null;
    String standardError = null;
    if (process != null) {
      StringBuffer outBuf = new StringBuffer();
      StringBuffer errBuf = new StringBuffer();
      Thread outReader = drain(process.getInputStream(), outBuf);
      Thread errReader = drain(process.getErrorStream(), errBuf);
      try {
        exit_value = process.waitFor();
        // The process output is read only after both readers have been joined, so all of it has
        // been collected. If the thread is interrupted, the text stays null and the process is not
        // destroyed.
        outReader.join();
        errReader.join();
        standardOutput = linesOf(outBuf);
        standardError = linesOf(errBuf);
        process.destroy();
      } catch (InterruptedException e) {
      }
    }
    return new CommandResult(exit_value, standardOutput, standardError);
  }


  private static boolean shellUsable(RootShell shell) {

    if (isRooted == null) {
      // The first answer is cached, including false, so a denied su is not tried again while the
      // process lives.
      CommandResult r = shell.runWaitFor("id");
      isRooted = r.success();
    }
    return isRooted.booleanValue();
  }

  @Override
  public boolean shellUsable() {
    return shellUsable(this);
  }
  /**
   * 执行命令并且输出结果
   */
  @Override
  public CommandResult runWaitFor(String s) {
    Process process = run(s);
    Integer exit_value = null;
    String stdout = null;
    String stderr = null;
    if (process != null) {
      StringBuffer outBuf = new StringBuffer();
      StringBuffer errBuf = new StringBuffer();
      Thread outReader = drain(process.getInputStream(), outBuf);
      Thread errReader = drain(process.getErrorStream(), errBuf);
      try {
        exit_value = process.waitFor();
        outReader.join();
        errReader.join();
        stdout = linesOf(outBuf);
        stderr = linesOf(errBuf);
        process.destroy();
      } catch (InterruptedException e) {
      }
    }
    return new CommandResult(exit_value, stdout, stderr);
  }
}
