/*
 * Holds a sliding window of at most 2000 messages out of a larger keyword-filtered or
 * time-filtered result set, so a list view can address any absolute position while only nearby
 * rows stay in memory. Pages are queried on background threads guarded by one lock, then merged on
 * the UI thread, which updates smsList and offset. A page whose window or keyword changed while it
 * was loading is discarded and requested again. updateData extends the window downward and
 * recoverData extends it upward, and each trims the far end to keep the cap.
 */
package com.lenovo.leos.cloud.sync.row.smsv2.helper;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.row.sms.dao.po.Sms;
import com.lenovo.leos.cloud.sync.row.smsv2.service.SmsServiceV2;
import com.lenovo.leos.cloud.sync.row.smsv2.view.DataUpdatedCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SmsListProxy {
    private List<Sms> smsList;
    private String keyword = "";
    /**
     * Stays null until getAllCount runs once, and hasQueryData reports false until then.
     */
    private Integer allCount = null;
    /**
     * Set when updateData appends its first page; refreshData never resets it.
     */
    private boolean isQueryData = false;
    /**
     * Absolute position of smsList's first element in the full result set; it grows when
     * updateData trims the head and shrinks when recoverData prepends.
     */
    private int offset;
    private SmsServiceV2 smsService;
    private DataUpdatedCallback callback;
    /**
     * -1 selects the keyword queries; any other value is passed to the time-based queries and
     * count.
     */
    private long smsChooseType;
    private Context mContext;
    /**
     * Taken with tryLock around the database query only, so a fetch requested while another is
     * querying is dropped rather than queued; it is released before the UI-thread merge.
     */
    private Lock updateDataLock;
    public final static String TAG = "SmsListProxy";

    public SmsListProxy(Context context, long chooseType, DataUpdatedCallback callback, SmsServiceV2 smsService) {
        this.smsList = new ArrayList<Sms>();
        this.smsService = smsService;
        this.mContext = context;
        this.smsChooseType = chooseType;
        this.callback = callback;
        this.updateDataLock = new ReentrantLock();
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    /**
     * Returns the new total synchronously, while the reload posted by refreshData finishes later,
     * so callers get the count before the rows arrive.
     */
    public int doSearch(String keyword) {
        this.setKeyword(keyword);
        this.refreshData();
        return getAllCount();
    }

    public Sms getSms(int index) {
        // Example: offset 300 and index 450 read smsList[150]; index 250, or any index past the
        // window, yields null.
        int realIndex = index - this.offset;
        Log.e(TAG, "realPosition " + realIndex + " offset " + offset);
        return realIndex >= 0 && realIndex < smsList.size() ? smsList.get(realIndex) : null;
    }

    /**
     * Queries the store on every call instead of returning the cached allCount.
     */
    public int getAllCount() {
        if (smsChooseType == -1) {
            allCount = smsService.querySmsSizeByKeyword(keyword);
        } else {
            allCount = smsService.querySmsCountByTime(smsChooseType);
        }
        return allCount;
    }

    public boolean hasQueryData() {
        return allCount == null ? false : isQueryData;
    }

    public int getCurrentCount() {
        return offset + smsList.size();
    }

    public void refreshData() {
        ThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clearing first makes any page already in flight fail its staleness check in the
                // merge, so that page is refetched from position 0.
                smsList.clear();
                offset = 0;
                updateData();
            }
        });
    }

    public void recoverData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (updateDataLock.tryLock()) {
                    List<Sms> tmpSmsList = new ArrayList<Sms>();
                    int result = 0;
                    final int startOffset = offset;
                    final String pageKeyword = keyword;
                    // Example: offset 150 gives resetOffset 0 and fetchCount 150; offset 900 gives
                    // resetOffset 700 and fetchCount 200; offset 0 fetches nothing.
                    int resetOffset = startOffset - 200;
                    if (resetOffset < 0) {
                        resetOffset = 0;
                    }
                    // Only the rows between the start and the window are fetched.
                    int fetchCount = startOffset - resetOffset;
                    if (fetchCount > 0 && smsChooseType == -1) {
                        tmpSmsList = smsService.querySmsByKeyword(pageKeyword, fetchCount, resetOffset);
                    } else if (fetchCount > 0) {
                        try {
                            tmpSmsList = smsService.querySmsByTime(smsChooseType, fetchCount, resetOffset);
                        } catch (Exception ex) {
                            // On a failed time query the window stays where it was and the
                            // callback receives 2 instead of 0.
                            result = 2;
                            resetOffset = startOffset;
                        }
                    }
                    final List<Sms> fetchedList = tmpSmsList;
                    final int newOffset = resetOffset;
                    final int finalResult = result;
                    updateDataLock.unlock();
                    ThreadUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only offset and keyword are compared; if either changed, the whole
                            // backward fetch is redone from the current offset.
                            if (startOffset != offset || !pageKeyword.equals(keyword)) {
                                recoverData();
                                return;
                            }
                            List<Sms> mergedList = new ArrayList<Sms>(fetchedList);
                            mergedList.addAll(smsList);
                            // Trimming keeps the prepended rows and drops rows from the tail.
                            // Example: offset 400 with 2000 rows fetches 200 rows from position
                            // 200, merges to 2200, and keeps absolute positions 200 to 2199.
                            if (mergedList.size() > 2000) {
                                mergedList = new ArrayList<Sms>(mergedList.subList(0, 2000));
                            }
                            offset = newOffset;
                            smsList = mergedList;
                            callback.dataUpdated(finalResult);
                        }
                    });
                }
            }
        }).start();
    }

    public void updateData() {
        Thread updateDataThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (updateDataLock.tryLock()) {
                    // The next page of 200 starts at the absolute end of the current window.
                    final int resetOffset = smsList.size() + offset;
                    final String pageKeyword = keyword;
                    List<Sms> tmpSmsList;
                    if (smsChooseType == -1) {
                        tmpSmsList = smsService.querySmsByKeyword(pageKeyword, 200, resetOffset);
                    } else {
                        tmpSmsList = smsService.querySmsByTime(smsChooseType, 200, resetOffset);
                    }
                    final List<Sms> final_tmp_Sms_list = tmpSmsList;
                    updateDataLock.unlock();
                    ThreadUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A page fetched for a list that changed meanwhile (cleared for a search,
                            // or grown by another page) is fetched again for the list as it is now.
                            if (resetOffset != offset + smsList.size() || !pageKeyword.equals(keyword)) {
                                updateData();
                                return;
                            }
                            smsList.addAll(final_tmp_Sms_list);
                            // Example: 1900 rows plus a page of 200 makes 2100, so the first 100
                            // are dropped and offset advances by 100, which leaves each row's
                            // absolute position unchanged for getSms.
                            if (smsList.size() > 2000) {
                                int removeNumber = smsList.size() - 2000;
                                smsList = new ArrayList<Sms>(smsList.subList(removeNumber, smsList.size()));
                                offset = offset + removeNumber;
                            }
                            isQueryData = true;
                            // The result code comes from the service's last query, whereas
                            // recoverData sends 0 or 2.
                            callback.dataUpdated(smsService.getResult());
                        }
                    });
                }
            }
        });
        updateDataThread.start();
    }

}
