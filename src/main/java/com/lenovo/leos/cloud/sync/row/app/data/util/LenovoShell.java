/*
 * Runs commands through a NacShellCommand from the ledroid library instead of su, and gets the
 * output back through files. Each command's stdout is redirected to a result file named after the
 * current thread, and "echo $?" writes the exit status to a companion .exit file. The Java side
 * polls until that file stops growing, reads both files, deletes them and builds a CommandResult.
 * setLedroidContext must be called before the first command, because the context is used when the
 * shell command object is first fetched.
 */
package com.lenovo.leos.cloud.sync.row.app.data.util;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.common.util.ExternalStorage;
import com.lenovo.leos.cloud.sync.row.common.util.StreamUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import ledroid.nac.NacShellCommand;

public class LenovoShell extends Shell {
  public static final String TAG = "LenovoShell";

  private NacShellCommand nacShellCommand;
  private Context context;

  @Override
  public CommandResult runWaitFor(String command) throws IOException {
    if (getShellCommand() == null) {
      return null;
    }
    // The thread id keeps concurrent callers apart, e.g. thread 12 uses result12.txt and
    // result12.txt.exit.
    String outputFilePath = ExternalStorage.getStorageRootPath() + "/result" + Thread.currentThread().getId() + ".txt";
    File resultFile = new File(outputFilePath);

    File resultCodeFile = new File(outputFilePath + ".exit");
    resultCodeFile.getParentFile().mkdirs();
    String newCommand = command + " >" + " " + outputFilePath;
    String exitFile = outputFilePath + ".exit";
    // createNewFile returns false when the .exit file already exists. In that case the method
    // reports exit 0 with empty output and reads nothing.
    boolean isMkdir = resultCodeFile.createNewFile();
    String finishCommand = "echo $? >" + " " + exitFile;
    getShellCommand().addCommand(newCommand).addCommand(finishCommand).asyncExec().waitResponse(1000);
    if (!isMkdir) {
      return new CommandResult(0, "", null);
    }
    // A wait of 1000 ms gives polls 100 ms apart. Completion is judged only by the size of the
    // file, not by the state of the process.
    waitUtilCommandComplete(resultCodeFile, 1000);
    String result = null;
    String exitCode = resultCodeFile.exists() ? StreamUtil.read(new FileInputStream(resultCodeFile)).trim() : "";
    if (!exitCode.isEmpty()) {
      result = StreamUtil.read(new FileInputStream(resultFile));
    }
    resultCodeFile.delete();
    resultFile.delete();
    // Exit text that is not all digits, including empty text, gives a null exit code. Output is
    // read only when some exit text arrived.
    return new CommandResult(exitCode.matches("\\d+") ? Integer.valueOf(exitCode) : null, result, null);
  }
  @Override
  public CommandResult runWaitFor(List<String> commands) throws IOException {
    String outputFilePath = ExternalStorage.getStorageRootPath() + "/result" + Thread.currentThread().getId() + ".txt";
    File resultFile = new File(outputFilePath);

    File resultCodeFile = new File(outputFilePath + ".exit");
    resultCodeFile.getParentFile().mkdirs();
    String exitFile = outputFilePath + ".exit";
    boolean isMkdir = resultCodeFile.createNewFile();
    for(String command : commands){
    	// Each command gets its own ">" redirect, so the file is truncated each time and keeps
    	// only the last command's output. The following $? likewise reflects only the last
    	// command.
    	String newCommand = command + " >" + " " + outputFilePath;
    	getShellCommand().addCommand(newCommand) ;
    }
    String finishCommand = "echo $? >" + " " + exitFile;
    getShellCommand().addCommand(finishCommand).asyncExec().waitResponse(1000);
    if (!isMkdir) {
      return new CommandResult(0, "", null);
    }
    waitUtilCommandComplete(resultCodeFile, 1000);
    String result = null;
    String exitCode = resultCodeFile.exists() ? StreamUtil.read(new FileInputStream(resultCodeFile)).trim() : "";
    if (!exitCode.isEmpty()) {
      result = StreamUtil.read(new FileInputStream(resultFile));
    }
    resultCodeFile.delete();
    resultFile.delete();
    return new CommandResult(exitCode.matches("\\d+") ? Integer.valueOf(exitCode) : null, result, null);
  }

  @Override
  public boolean shellUsable() {
	  return getShellCommand() != null;
  }

  public NacShellCommand getShellCommand() {
    // Fetches the instance lazily; while the library returns null, every call tries again.
    if (nacShellCommand == null) {
      tryRoot();
    }
    return nacShellCommand;
  }

  private void tryRoot() {
    NacShellCommand nac = NacShellCommand.getNacShellCommandInstance(context);
    if (nac != null) {
      this.nacShellCommand = nac;
    }
  }

  public void setLedroidContext(Context context) {
    this.context = context;
  }

  // Waits until the file size has stayed unchanged for maxCount consecutive checks.
  private void waitUtilCommandComplete(File outputFile, long millisecond) {

    long oldSize = 0;

    long waitTime = millisecond / 10;

    int maxCount = 10;

    int currentCount = 0;

    // oldSize starts at 0, so a missing or still-empty file counts as unchanged. The loop can
    // therefore end after about ten sleeps of millisecond/10 even if nothing was written. An
    // interrupt is printed and polling goes on.
    for (; ; ) {
      long newSize = 0;
      if (outputFile.exists()) {
        newSize = outputFile.length();
      }
      if (oldSize == newSize) {
        currentCount++;
      } else {
        currentCount = 0;
      }
      if (currentCount == maxCount) {
        break;
      }
      try {
        Thread.sleep(waitTime);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      oldSize = newSize;
    }
  }
}
