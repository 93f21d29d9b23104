/*
 * Backs up every device call log entry into a local package file. start counts rows through the
 * content resolver and stops with result 110 if there are none. Otherwise buildSDCardBackupCalllog
 * collects all records into one CalllogBackupRequest, and WriteToFile writes a metadata header and
 * then the body. The finally block closes the writer, turns a cancellation into result 1, reports
 * finish and statistics, and deletes the file whenever the result is non-zero. Other result codes
 * are 2 for general errors and 7 for write failures.
 */
package com.lenovo.leos.cloud.sync.row.calllog.task;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.calllog.dao.CalllogDao;
import com.lenovo.leos.cloud.sync.row.calllog.dao.po.Calllog;
import com.lenovo.leos.cloud.sync.row.calllog.protocol.v2.CalllogBackupRequest;
import com.lenovo.leos.cloud.sync.row.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.row.common.sdcard.io.PackageFileWriter;
import com.lenovo.leos.cloud.sync.row.common.sdcard.vo.SdcardBackupMetaInfo;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;

public class CallogSDcardBackupTask extends CalllogTaskAdapter {

  /**
   * Progress phase code for collecting records, also mapped to a status text.
   */
  public static final int        STATUS_ONGOING_BACKUP_DOING = 1005;
  /**
   * Number of records copied into the request. It is reported in the finish bundle and in
   * reaperRecord.
   */
  private int                    CalllogCount          = 0;
  private long                   startTime;
  /**
   * Set from the traversal total on the first visit and written into both the metadata header and
   * the request.
   */
  private int                    localTotalNumber      = 0;

  /**
   * The file is named from the mode prefix and ".zip", and fileNameTime selects it for writing and
   * deleting.
   */
  private PackageFileWriter      writer                = new PackageFileWriter(MODE_NAME, DFT_EXPORT_FORMAT);
  private long                   fileNameTime;

  /**
   * Projection used only to count rows in doQuaryLocalCalllogNumber.
   */
  private static final String[]  CALLLOG_FIELDS        = new String[] { CallLog.Calls._ID, CallLog.Calls.TYPE,
                                                           CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.NUMBER,
                                                           CallLog.Calls.CACHED_NAME,

                                                           CallLog.Calls.CACHED_NUMBER_LABEL,

                                                           CallLog.Calls.CACHED_NUMBER_TYPE,

                                                           CallLog.Calls.NEW, };

  public CallogSDcardBackupTask(Context context) {
    super(context);
  }

  public CallogSDcardBackupTask(Context context, long fileNameTime) {
    super(context);
    this.fileNameTime = fileNameTime;
  }

  /**
   * 启动通话记录备份到本地的任务
   */
  @Override
  public int start() {

    try {
      startTime = System.currentTimeMillis();
      Log.d("butnet", "CallogSDcardBackupTask start " + startTime);
      setProgressStatus(1);
      int totalCount = doQuaryLocalCalllogNumber(context);

      // The count comes from a separate query, so the traversal total used later can differ from
      // it.
      if (totalCount <= 0)
        result = 110;
      else {
        CalllogBackupRequest requestBody = buildSDCardBackupCalllog();
        if (requestBody.hasBackupData())
          WriteToFile(requestBody);
      }

    } catch (Exception e) {
      Log.d("butnet", "CallogSDcardBackupTask start exception", e);
      result = 2;
    } finally {
      // 完成时关闭文件，否则文件不完整
      try {
        // Closing happens on every path so the file is complete. A close failure still counts as
        // error 2.
        writer.close();
      } catch (IOException e) {
        e.printStackTrace();
        result = 2;
      }
      // Cancellation overrides every other result, so a cancelled run always reports 1.
      result = isCancelled() ? 1 : result;
      Log.d("butnet", "CallogSDcardBackupTask finish " + result);
      notifyFinish();
      reaperRecord("PCMSDcardCalllog", "SCAB", Utility.getUserName(context), result, System.currentTimeMillis() - startTime, "1",
          CalllogCount);
      // 如果任务失败那么删除未完成的文件
      if (result != 0) {
        try {
          writer.deleteFile(fileNameTime);
        } catch (FileNotFoundException e) {
          e.printStackTrace();
        }
      }

    }

    return result;
  }

  /**
   * 写入本地文本文件的流程
   */
  private void WriteToFile(CalllogBackupRequest requestBody) {
    // The cancel check comes before anything is written. I/O errors give result 7 and a
    // cancellation gives 1, and neither is rethrown.
    try {
      if (isCancelled())
        throw new UserCancelException();
      // 写入总数信息
      writeMetaInfo();
      // 写入主数据
      writer.writeToFile(requestBody, 1, fileNameTime, localTotalNumber, true);

    } catch (IOException e) {
      e.printStackTrace();
      result = 7;
      return;
    } catch (UserCancelException e) {
      e.printStackTrace();
      result = 1;
    }

  }

  // 写入头部信息：备份时间、总量、模块名
  private void writeMetaInfo() throws IOException {

    SdcardBackupMetaInfo metaInfo = new SdcardBackupMetaInfo();
    metaInfo.backupTime = fileNameTime;
    metaInfo.dataNumber = localTotalNumber;
    metaInfo.moduleName = "Calllog";

    writer.writeMetaData(metaInfo);
  }

  /**
   * 收集本地全部通话记录，生成写入本地文件的数据
   *
   * @return <code>CalllogBackupRequest</code>
   */

  private CalllogBackupRequest buildSDCardBackupCalllog() {
    final CalllogBackupRequest requestBody = new CalllogBackupRequest("-1", "-1");
    try {
      // A JSON failure here sets result 2 but collection continues, and start later deletes the
      // file because the result is non-zero.
      requestBody.putTimeToJSONroot(fileNameTime);
      requestBody.putCatogaryToJSONroot("Calllog");
    } catch (JSONException e1) {
      e1.printStackTrace();
      result = 2;
    }

    setProgressStatus(STATUS_ONGOING_BACKUP_DOING);
    // 遍历系统通话记录，进度占比0%-91%
    calllogDao.traverseAllCalllog(context, new CalllogDao.Visitor() {

      @Override
      public boolean onVisit(Calllog calllog, int cur, int total) {

        // Maps the traversal onto 0 to 91 percent with integer division, for example cur 50 of 100
        // gives 45.
        notifyProgress(cur * 91 / total);
        requestBody.addCalllog(calllog);
        // 表示待备份的成功复制过来的数量
        CalllogCount = cur + 1;

        // localTotalNumber is still 0 only on the first visit, so the total is recorded once.
        if (localTotalNumber == 0) {
          localTotalNumber = total;
          try {
            requestBody.putLocalTotalNumber(localTotalNumber);
          } catch (JSONException e) {

            e.printStackTrace();
            result = 2;
          }
        }
        // Returning false stops the DAO traversal.
        return isCancelled() ? false : true;
      }
    }, "date");
    return requestBody;

  }

  public int doQuaryLocalCalllogNumber(Context context) {
    ContentResolver resolver = context.getContentResolver();
    Uri contentUri = Uri.parse("content://call_log/calls");
    final Cursor phonesCursor = resolver.query(contentUri, // URI
        CALLLOG_FIELDS, null, null, "date");
    try {
      // The cursor is closed in finally even though only its count is read.
      return phonesCursor.getCount();
    } finally {
      phonesCursor.close();
    }
  }

  @Override
  public String getStatusDiscription(int status) {
    String result = "";
    Resources res = context.getResources();
    switch (status) {
    case 1:
    // Statuses 1 and 1005 share one text and every other status gives an empty string.
    case STATUS_ONGOING_BACKUP_DOING:
      result = res.getString(R.string.progress_sms_backup_doing);
      break;
    default:
      ;
    }
    return result;
  }

  /**
   * Only statuses 1 (0 percent) and 10000 (100 percent) report here. For 1005 this returns early
   * and progress comes from the visitor's notifyProgress.
   */
  @Override
  protected void notifySubProgress(float progress) {
    int notifyFlg = 0;
    switch (progressStatus) {
    case 1:
      notifyFlg = 0;
      break;

    case 10000:
      notifyFlg = 100;
      break;

    default:
      return;
    }

    notifyProgress((int) (notifyFlg));
  }

  @Override
  protected void addOtherFinishParam(Bundle bundle) {
    bundle.putInt("countOfAdd", CalllogCount);
    bundle.putLong("costTime", System.currentTimeMillis() - startTime);
  }

  /**
   * Deletes the file on a new thread while the task may still be running. A FileNotFoundException
   * from the delete is printed and ignored.
   */
  @Override
  public void cancel() {
    super.cancel();
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          writer.deleteFile(fileNameTime);
        } catch (FileNotFoundException e) {
          e.printStackTrace();
        }
      }
    }).start();
  }

}
