/*
 * Restores call log entries from a local package file. start first indexes the existing device
 * call log by uid. PackageFileReader then passes each entry's text to doRestoreCalllog(String),
 * which parses it and inserts only records whose uid is not yet present. A missing file or an
 * entry reporting zero records gives result 100, parse, I/O or insert failures give 2, and a
 * cancellation gives 1. Statistics go to reaperRecord and the finish bundle.
 */
package com.lenovo.leos.cloud.sync.row.calllog.task;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.calllog.dao.CalllogDao;
import com.lenovo.leos.cloud.sync.row.calllog.dao.po.Calllog;
import com.lenovo.leos.cloud.sync.row.calllog.protocol.v2.CalllogRestoreResponse;
import com.lenovo.leos.cloud.sync.row.common.sdcard.io.PackageFileReader;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.json.JSONException;

public class CallogSDcardRetoreTask extends CalllogTaskAdapter {

  /**
   * Phase codes. In notifySubProgress, 1005 reports 10 percent and 1006 reports 3 percent.
   */
  public static final int        STATUS_ONGOING_RESTORE_DOING = 1005;
  public static final int        STATUS_ONGOING_GZIP          = 1006;

  /**
   * Counts only inserted records, not ones skipped because their uid already exists.
   */
  private int                    calllogRestoreCount          = 0;
  private long                   startTime;
  private int                    local_number_total           = 0;

  private PackageFileReader      reader;

  public CallogSDcardRetoreTask(Context context) {
    super(context);
  }

  public CallogSDcardRetoreTask(Context context, String fileNameTime) {
    super(context);
    reader = new PackageFileReader(fileNameTime);
  }

  /**
   * 启动通话记录从本地文件恢复的任务
   */
  @Override
  public int start() {

    // Status 1 reports 0 percent and the next phase reports 10 percent, the base that save's
    // progress builds on.
    setProgressStatus(1);
    startTime = System.currentTimeMillis();

    try {
      Log.d("butnet", "CallogSDcardRetoreTask start " + startTime);

      setProgressStatus(STATUS_ONGOING_RESTORE_DOING);
      traverseExistCalllog();

      doRestoreCalllog();
      result = isCancelled() ? 1 : result;
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      result = 100;
    } catch (JSONException e) {
      result = 2;
      e.printStackTrace();
    } catch (IOException e) {
      result = 2;
      e.printStackTrace();
    } catch (Exception e) {
      result = 2;
      e.printStackTrace();
    } finally {
      Log.d("butnet", "CallogSDcardRetoreTask finish " + result);
      reaperRecord("PCMSDcardCalllog", "SCAR", Utility.getUserName(context), result, System.currentTimeMillis() - startTime, "2",
          calllogRestoreCount);
      notifyFinish();
    }

    return result;
  }

  /**
   * Static map from uid to row id. It is rebuilt on every run and grows as records are inserted,
   * so a uid repeated inside the file is inserted only once.
   */
  protected static Map<String, String>   calllogUid2id;

  private void traverseExistCalllog() {
    calllogUid2id = new HashMap<String, String>();
    calllogDao.traverseAllCalllog(context, new CalllogDao.Visitor() {

      @Override
      public boolean onVisit(Calllog calllog, int cur, int total) {
        calllogUid2id.put(calllog.uid(), calllog._id + "");
        // Cancellation stops indexing, and save's loop then stops before its first record.
        return isCancelled() ? false : true;
      }
    }, "date");
  }

  /**
   * A zero local count is treated like a missing file, which also keeps save from dividing by
   * zero.
   */
  private void doRestoreCalllog(String responseall) throws JSONException, FileNotFoundException {

    CalllogRestoreResponse calllogResponse = new CalllogRestoreResponse(responseall);
    local_number_total = calllogResponse.getLocalNumber();
    if (local_number_total == 0) {
      throw new FileNotFoundException();
    }

    save(calllogResponse);
  }

  private void save(CalllogRestoreResponse calllogResponse) {
    int curCount = 0;
    List<Calllog> calllogAllLocal = calllogResponse.getAllCalllog();
    for (Calllog calllog : calllogAllLocal) {
      if (isCancelled()) {
        break;
      }
      // a failed entry is reported and the rest are still restored
      try {
        // unknown call types are restored as type 1
        if (calllog.type > 3 || calllog.type < 1) {
          calllog.type = 1;
        }

        // A record is inserted only if its uid is unknown, and the new row id is stored right
        // away.
        if (calllogUid2id.get(calllog.uid()) == null) {
          String _id = calllogDao.createCalllog(context, calllog);
          calllogUid2id.put(calllog.uid(), _id);
          calllogRestoreCount++;
        }
        curCount += 1;
        // Maps restore progress onto 10 to 100 percent, for example 45 of 90 gives 45 * 90 / 90 +
        // 10 = 55. Skipped records count toward progress too.
        notifyProgress(curCount * 90 / local_number_total + 10);
      } catch (Exception e) {
        e.printStackTrace();
        Utility.errorFeedBack(context, e, "calllog");
        // Result 2 stays set even if later records succeed, unless a cancellation overrides it in
        // start.
        result = 2;
      }
    }

  }

  private void doRestoreCalllog() throws Exception {
    // Each entry read from the package is parsed on its own, so local_number_total is reassigned
    // per entry.
    reader.read(new PackageFileReader.ReaderCallback() {

      @Override
      public void onReadEntry(String entryContent) throws Exception {
        doRestoreCalllog(entryContent);
      }
    });
  }

  @Override
  public String getStatusDiscription(int status) {
    String result = "";
    Resources res = context.getResources();
    switch (status) {
    case 1:
    // Statuses 1 and 1006 share the gzip text and 1005 has its own restore text.
    case STATUS_ONGOING_GZIP:
      result = res.getString(R.string.progress_sms_backup_gzip2);
      break;
    case STATUS_ONGOING_RESTORE_DOING:
      result = res.getString(R.string.progress_sms_restore_doing);
      break;
    default:
      ;
    }
    return result;
  }

  @Override
  protected void notifySubProgress(float progress) {
    int notifyFlg = 0;
    switch (progressStatus) {
    case 1:
      notifyFlg = 0;
      break;
    case STATUS_ONGOING_GZIP:
      notifyFlg = 3;
      break;
    case STATUS_ONGOING_RESTORE_DOING:
      notifyFlg = 10;
      break;
    case 10000:
      notifyFlg = 100;
      break;
    default:
      return;
    }

    notifyProgress((int) (notifyFlg));
  }

  /**
   * Copies the current zip entry in 1 KB chunks until read returns 0 or less, then decodes the
   * bytes as UTF-8.
   */
  private String readZipEntry(ZipInputStream zis) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    byte[] bf = new byte[1024];
    int len = zis.read(bf);
    while (len > 0) {
      baos.write(bf, 0, len);
      len = zis.read(bf);
    }
    baos.flush();
    return new String(baos.toByteArray(), "UTF-8");
  }

  @Override
  protected void addOtherFinishParam(Bundle bundle) {
    // Reports inserted records only, plus the elapsed time since start.
    bundle.putInt("countOfAdd", calllogRestoreCount);
    bundle.putLong("costTime", System.currentTimeMillis() - startTime);
  }

}
