/*
 * Base class for call-log tasks. It builds a per-month digest of the device call log, posts it to
 * the server's checksum endpoint and parses the gzip reply. startCompareCalllog first puts a fresh
 * uid-to-row-id map in the static Cache. doCallogCompare then calls buildGroupCheckSumRequest,
 * which fills that map and the request body in one DAO traversal before the network call.
 * Subclasses supply notifySubProgress, which setProgressStatus calls at each phase change to reset
 * the sub-progress display.
 */
package com.lenovo.leos.cloud.sync.row.calllog.task;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.calllog.dao.CalllogDao;
import com.lenovo.leos.cloud.sync.row.calllog.dao.CalllogDaoImpl;
import com.lenovo.leos.cloud.sync.row.calllog.dao.po.Calllog;
import com.lenovo.leos.cloud.sync.row.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.row.common.task.TaskAdapter;
import com.lenovo.leos.cloud.sync.row.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.sms.protocol.v2.ChecksumRequest;
import com.lenovo.leos.cloud.sync.row.sms.protocol.v2.ChecksumResponse;
import com.lenovo.leos.cloud.sync.row.sms.util.SmsUtil;
import com.lenovo.lsf.lenovoid.LenovoIDApi;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class CalllogTaskAdapter extends TaskAdapter {

  public static final String   TAG                 = "CalllogTaskAdapter";

  public static final String   MODE_NAME           = "CALLLOG-";
  public static final String   DFT_EXPORT_FORMAT   = ".zip";

  /**
   * Phase codes passed to setProgressStatus: DIFF_DB covers building the local digest and DIFF_NET
   * covers the server round trip.
   */
  public static final int      STATUS_ONGOING_DIFF_DB    = 1001;
  public static final int      STATUS_ONGOING_DIFF_NET   = 1002;
  public static final int      STATUS_ONGOING_BACKUP_DB  = 1003;
  public static final int      STATUS_ONGOING_BACKUP_NET = 1004;

  /**
   * Calls from numbers in this list are left out of the checksum digest and out of the uid map.
   */
  protected List<String>       blackList;

  protected CalllogDao         calllogDao          = new CalllogDaoImpl();

  public CalllogTaskAdapter(Context context) {
    super(context);
  }

  /**
   * The fresh map must be in Cache before the build step runs, because the visitor writes into
   * whatever Cache holds. On a non-zero server result the error text is copied and result becomes
   * -2, but the response is still returned so callers can inspect it.
   */
  protected ChecksumResponse startCompareCalllog() throws Exception {
    Map<String, String> callLogsUid2id = new HashMap<String, String>();
    Cache.setCalllogUid2id(callLogsUid2id);
    ChecksumResponse checksumResponse = doCallogCompare();
    Log.d(TAG, "checksumResponse result:" + (checksumResponse == null ? "null" : checksumResponse.getResult()));
    if (checksumResponse.getResult() != 0) {
      this.errorMsg = checksumResponse.getError();
      this.result = -2;
    }
    return checksumResponse;

  }

  protected ChecksumResponse doCallogCompare() throws Exception {
    setProgressStatus(STATUS_ONGOING_DIFF_DB);
    final ChecksumRequest requestBody = buildGroupCheckSumRequest(this.context);
    String contactBckupUrl = "callhistory/api/v2/checksum?gzip=true";
    HttpURIMaker uriMaker = Utility.getCalllogURIMaker(context, contactBckupUrl);
    setProgressStatus(STATUS_ONGOING_DIFF_NET);
    InputStream is = super.postRequest(uriMaker, requestBody);
    // Cancellation is only checked once the post returns. The stream is closed before throwing so
    // the response is not left open.
    if (isCancelled()) {
      if (is != null) {
        is.close();
      }
      throw new UserCancelException();
    }
    return new ChecksumResponse(readTextFromGzipStream(is));
  }

  /**
   * Precondition: Cache must already hold a map, or the visitor's put fails. Records are visited
   * in "date" order, so one month's calls arrive together and are buffered until the month
   * changes.
   */
  protected ChecksumRequest buildGroupCheckSumRequest(final Context context) throws UserCancelException {
    final String lsfDeviceId = LenovoIDApi.getDeviceId(context);
    final String pid = Utility.getPID(context);
    final ChecksumRequest requestBody = new ChecksumRequest(lsfDeviceId, pid);
    final Map<String, String> calllogUid2id = Cache.getCalllogUid2id();
    calllogDao.traverseAllCalllog(context, new CalllogDao.Visitor() {

      // These fields persist across onVisit calls: the buffered calls of the current month and the
      // month and uid of the last kept record.
      List<Calllog>    calllogList = new ArrayList<Calllog>();
      String           lastMonth = null;
      String           curMonth = null;
      String           lastCalllogUid = null;
      String           curCalllogUid = null;

      SimpleDateFormat df = new SimpleDateFormat("yyyyMM");

      @Override
      public boolean onVisit(Calllog calllog, int cur, int total) {
        boolean goNext = true;

        // Sub-progress is the fraction visited, for example cur 4 of total 10 gives 0.5.
        notifySubProgress((1.0f * (cur + 1) / total));
        // A blacklisted call is skipped but still runs the end-of-traversal check, so the last
        // month is flushed even when the final record is blacklisted.
        if (SmsUtil.isBlackListContainsPhone(blackList, calllog.number)) {
          checkbuildRequest(cur, total);
          if (isCancelled()) {
            goNext = false;
          }

          return goNext;
        } else {
          curCalllogUid = calllog.uid();
          // Only the previous kept record is compared, so a duplicate is caught only when it sits
          // next to its twin in date order. Duplicates are deleted from the device, not just
          // skipped.
          if (lastCalllogUid != null && lastCalllogUid.equals(curCalllogUid)) {
            // Remove duplicate call history
            calllogDao.delCalllog(context, calllog._id);
          } else {
            calllogUid2id.put(calllog.uid(), "" + calllog._id);
            curMonth = df.format(new Date(calllog.date));
            // When month B follows month A, buildRequest flushes the A bucket while lastMonth
            // still says A. The list then restarts with the first B call.
            if (lastMonth != null && !lastMonth.equals(curMonth)) {
              buildRequest();
              calllogList.clear();
              calllogList.add(calllog);
            } else {
              calllogList.add(calllog);

            }
            lastMonth = curMonth;
            lastCalllogUid = calllog.uid();
          }

          checkbuildRequest(cur, total);
          if (isCancelled()) {
            goNext = false;
          }

          return goNext;

        }
      }

      // The final bucket is flushed only at index total - 1, so a traversal stopped early by
      // cancellation never flushes it.
      private void checkbuildRequest(int cur, int total) {
        // last month
        if (cur == total - 1) {
          if (calllogList.size() > 0) {
            buildRequest();
          }
        }
      }

      // After sorting with CalllogComparator, runs of consecutive entries with the same number are
      // counted and their date values summed. Each run becomes one addMonthData entry for
      // lastMonth. For example, A@10, A@20, B@30 gives (A, 2, 30) and (B, 1, 30).
      private void buildRequest() {
        Collections.sort(calllogList, new Calllog.CalllogComparator());
        String lastAddr = null;
        String curAddr = null;
        int count = 0;
        long timesum = 0;

        for (int i = 0, len = calllogList.size(); i < len; i++) {
          Calllog calllog = calllogList.get(i);
          curAddr = calllog.number;
          if (lastAddr != null && !lastAddr.equals(curAddr)) {
            requestBody.addMonthData(lastMonth, lastAddr, count, timesum, null);
            count = 1;
            timesum = calllog.date;
          } else {
            count++;
            timesum += calllog.date;
          }
          lastAddr = curAddr;
        }
        // count is 0 only when the bucket is empty.
        if (count > 0) { // save last person
          requestBody.addMonthData(lastMonth, lastAddr, count, timesum, null);
        }

      }
    }, "date");

    // Returning false from the visitor only stops the walk. Throwing here keeps a partial digest
    // from being posted.
    if (isCancelled()) {
      throw new UserCancelException();
    }
    return requestBody;
  }

  /**
   * Process-wide static holder. The map filled during the compare stays reachable from code that
   * has no reference to the task, and each new compare replaces it.
   */
  public static class Cache {
    protected static Map<String, String> calllogUid2id;

    public static void setCalllogUid2id(Map<String, String> calllogUid2id) {
      Cache.calllogUid2id = calllogUid2id;
    }

    public static Map<String, String> getCalllogUid2id() {
      return calllogUid2id;
    }
  }

  /**
   * The first call reports 1.0 under the old phase, because notifySubProgress reads
   * progressStatus. The 0.0 call then reports the start of the new phase. Status 10000 also
   * reports 1.0 straight away.
   */
  protected void setProgressStatus(int progressStatus) {
    Log.d("SmsTaskAdapter.java", "change progress status : " + progressStatus);
    notifySubProgress(1.0f);
    this.progressStatus = progressStatus;
    notifySubProgress(0.0f);
    if (progressStatus == 10000)
      notifySubProgress(1.0f);
  }

  protected abstract void notifySubProgress(float progress);

  protected void reaperRecord(String category, String action, String currentUser, int result, long cost, String operateType,
      int changeNum) {
    ReaperUtil.setParam(1, "userName", currentUser);
    ReaperUtil.setParam(2, "calllogNum", "" + changeNum);
    // The cost in milliseconds is narrowed to int by intValue.
    ReaperUtil.trackEvent(category, action, String.valueOf(result), Long.valueOf(cost).intValue());
  }

}
