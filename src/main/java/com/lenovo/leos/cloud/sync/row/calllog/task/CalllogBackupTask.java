/*
 * Backs up the device call log to the server. start() first checks that the server is reachable
 * and that there are local entries. It then runs startCompareCalllog() and, if that leaves result
 * at 0, passes the checksum response to startBackupCalllog(). That method collects the local
 * entries for each month the checksum lists as client-added or differing, posts them gzipped and
 * reads the server's add count. The shared result field is written by several methods and decides
 * each later step. progressStatus, set before each stage, chooses how notifySubProgress() turns a
 * stage fraction into an overall percentage.
 */
package com.lenovo.leos.cloud.sync.row.calllog.task;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.calllog.dao.CalllogDao;
import com.lenovo.leos.cloud.sync.row.calllog.dao.po.Calllog;
import com.lenovo.leos.cloud.sync.row.calllog.protocol.v2.CalllogBackupRequest;
import com.lenovo.leos.cloud.sync.row.calllog.protocol.v2.CalllogBackupResponse;
import com.lenovo.leos.cloud.sync.row.calllog.util.CalllogUtil;
import com.lenovo.leos.cloud.sync.row.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.row.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.row.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.sms.protocol.v2.ChecksumResponse;
import com.lenovo.lsf.lenovoid.LenovoIDApi;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class CalllogBackupTask extends CalllogTaskAdapter {
	
	public static final int STATUS_ONGOING_ENCRPYT = 1000 + 3;
	public static final int STATUS_ONGOING_GZIP = 1000 + 4;
	public static final int STATUS_ONGOING_BACKUP_DB = 1000 + 5;
	public static final int STATUS_ONGOING_BACKUP_NET = 1000 + 6;
	
	private int countOfAdd = 0;
	private int countOfUpdate = 0;
	
	public CalllogBackupTask(Context context) {
		super(context);
	}
	
	@Override
	public int start() {
	    // Start time; the elapsed duration is reported in the finally block.
	    long start = System.currentTimeMillis();
	    try {
	    	// An unreachable server is thrown as IOException so it ends up in the IOException
	    	// catch: result 1 if cancelled, otherwise -3.
	    	if (!Utility.isServerReachable(context, this.netCancelLister)) {
	    		throw new IOException();
	    	}			    	
	    	Log.d("task_test", "CalllogBackupTask start");		    	
	    	setProgressStatus(1);
	    	String countOfCalllog = CalllogUtil.doQueryLocalCalllogNumber(context);    	
	    	// An empty or zero count sets result 110 and skips comparison and upload; a
	    	// non-numeric count throws NumberFormatException, which the generic catch turns into
	    	// 2.
	    	if (TextUtils.isEmpty(countOfCalllog) || Integer.parseInt(countOfCalllog) == 0) {
	    		result = 110;    		
	    	} else {
	    		ChecksumResponse checksumResponse = startCompareCalllog();    		
	    		// The upload only runs if the comparison left result at 0.
	    		if (result == 0) {
	    			startBackupCalllog(checksumResponse);
	    		}
	    	}
	    	// Both 0 and 110 store the backed-up flag and time and move status to 10000, which
	    	// notifySubProgress maps to 100%.
	    	if (result == 0 || result == 110) {
	    		SettingTools.saveBoolean(context, "CHECK_CALLLOG_BACKED", true);
		    	SettingTools.saveLong(context, "CHECK_CALLLOG_LAST_BACKED_TIME", new Date().getTime());
		    	setProgressStatus(10000);
	    	}
	    } catch (STAuthorizationException e1) {
	    	e1.printStackTrace();
	    	result = 4;			
		} catch (UserCancelException e1) {
			result = 1;
		} catch (UnknownHostException e1) {
			result = 6;
		} catch (IOException e) {
			if (isCancelled()) {
				result = 1;
			} else {
				result = -3;
			}				
		} catch (Exception e) {
			e.printStackTrace();
			ReaperUtil.traceThrowableLog(e);
			if (isCancelled()) {
				result = 1;
			} else {
				result = 2;
			}				
		} finally {
			// Runs on every exit path; countOfAdd is still 0 unless the server accepted an upload.
			reaperRecord("PCMCalllog", "CAB", Utility.getUserName(context), result, System.currentTimeMillis()-start,"1",countOfAdd);
			notifyFinish();
		}
	    Log.d("task_test", "CalllogBackupTask finish");
	    return result;
	}
	
	private void startBackupCalllog(ChecksumResponse checksumResponse) throws Exception{
		CalllogBackupResponse calllogResponse = doCalllogBackup(checksumResponse);    	
		// A null response means nothing needed uploading, and doCalllogBackup already set result
		// to 0.
		if (calllogResponse == null) { //不需要备份
			result = 0;
		} else {
			if (calllogResponse.getResult() != 0) {
				errorMsg = calllogResponse.getError();
				result = -2;
			} else {
				countOfAdd = calllogResponse.getAddNum();
			}  	
		}	
	}

	@Override
	protected void addOtherFinishParam(Bundle resultBundle) {
		resultBundle.putInt("countOfAdd", countOfAdd);
		resultBundle.putInt("countOfUpdate", countOfUpdate);
	}
	
	private CalllogBackupResponse doCalllogBackup(ChecksumResponse checksumResponse) throws Exception {    	
    	// This local variable shadows the result field, so the field is written below as
    	// this.result.
    	CalllogBackupResponse result = null;    	
    	// Uploads only when the checksum reports client-side additions or differences.
    	if (checksumResponse.hasCAdd() || checksumResponse.hasDiff()) {
    		// mockEncrpyt and mockGzip only set a progress status and pause 800 ms each; no data
    		// is changed.
    		mockEncrpyt();	
    		String url = "callhistory/api/v2/backup?gzip=true";
    		HttpURIMaker contactBackupURL = Utility.getCalllogURIMaker(context, url);
        	mockGzip();
        	// BACKUP_DB is set before the request is built, so the sub-progress reported while
        	// building maps to 23–24%.
        	setProgressStatus(STATUS_ONGOING_BACKUP_DB);
        	CalllogBackupRequest rst = buildSmsBackupRequest(context, checksumResponse);//构建回传请求
        	setProgressStatus(STATUS_ONGOING_BACKUP_NET);
        	InputStream inputStream = postRequest(contactBackupURL, rst);
        	// The response body is decompressed to text before it is parsed.
        	result = new CalllogBackupResponse(readTextFromGzipStream(inputStream));
    	} else {
			result = null;
			this.result = 0;
		}
    	return result;
	}		

	private void mockEncrpyt() {
		try {
			setProgressStatus(STATUS_ONGOING_ENCRPYT);
			Thread.sleep(800);
			if (cancelled)
				return;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}	
	}
	
	private void mockGzip() {
		try {
			setProgressStatus(STATUS_ONGOING_GZIP);
			Thread.sleep(800);
			if (cancelled)
				return;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Adds entries first, then differences. A cancel after either step throws UserCancelException,
	 * which start() turns into result 1.
	 */
	private CalllogBackupRequest buildSmsBackupRequest(Context context, ChecksumResponse checksumResponse) throws UserCancelException{    	
		String deviceId = LenovoIDApi.getDeviceId(context);
		String pid = Utility.getPID(context);
		CalllogBackupRequest request = new CalllogBackupRequest(deviceId, pid);
		buildAddCalllog(request, checksumResponse);
		if (isCancelled()) {
			throw new UserCancelException();
		}
		notifySubProgress(0.5f);
		buildDiffSms(request, checksumResponse);
		if (isCancelled()) {
			throw new UserCancelException();
		}
		notifySubProgress(1.0f);
		return request;
	}

	private void buildAddCalllog(final CalllogBackupRequest request,ChecksumResponse checksumResponse) {
		// For each month key and phone list in the client-add set, it re-reads that month's local
		// entries and adds those whose number is in the list.
		checksumResponse.traverseContactCAdd(new ChecksumResponse.Visitor() {
			
			// Each visitor has its own formatter for the month keys, which use the yyyyMM pattern.
			SimpleDateFormat df = new SimpleDateFormat("yyyyMM");
			
			@Override
			public void onVisit(float progress, final String date, final String... phone) {
				// Scaled by 0.5 so this pass covers the first half of the build progress.
				notifySubProgress(progress * 0.5f);
				// Sorting is required for the binarySearch below, and it reorders the caller's
				// varargs array in place.
				Arrays.sort(phone);
				try {
					calllogDao.traverseCalllog(context, new CalllogDao.Visitor() {
						@Override
						public boolean onVisit(Calllog pim, int cur, int total) {
							// A null number is compared as an empty string, so it only matches an
							// empty entry in the list.
							String number = pim.number == null ? (String)"" : pim.number;
							if(Arrays.binarySearch(phone, number)	>= 0) {
								request.addCalllog(pim);
							}
							// Returning false stops the traversal once the task is cancelled.
							return !isCancelled();
						}		    		
			    	}, "date" + ">=? and " + "date" + "<?", computeStartAndEnd(date));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Parses the month key to the start of that month in the default time zone, then adds
			// one month. The two millisecond values form the half-open range used by the date >= ?
			// and date < ? selection; December rolls over to January of the next year.
			private String[] computeStartAndEnd(final String date)
					throws ParseException {
				String[] dateString = new String[2];
				Calendar calendar = Calendar.getInstance();				
				calendar.setTime(df.parse(date));
				dateString[0] = String.valueOf(calendar.getTimeInMillis());
				calendar.add(Calendar.MONTH, 1);
				dateString[1] =  String.valueOf(calendar.getTimeInMillis());
				return dateString;
			}
		});
	}
	
	private void buildDiffSms(final CalllogBackupRequest request,
			ChecksumResponse checksumResponse) {
		// Same month-by-month matching as buildAddCalllog, but over the difference set.
		checksumResponse.traverseContactDiff(new ChecksumResponse.Visitor() {
			
			SimpleDateFormat df = new SimpleDateFormat("yyyyMM");
			
			@Override
			public void onVisit(float progress, final String date, final String... phone) {
				// Offset by 0.5 so this pass fills the second half, from 0.5 to 1.0.
				notifySubProgress(0.5f + progress * 0.5f);
				Arrays.sort(phone);
				try {
					calllogDao.traverseCalllog(context, new CalllogDao.Visitor() {
						@Override
						public boolean onVisit(Calllog pim, int cur, int total) {
							String number = pim.number == null ? (String)"" : pim.number;
							if(Arrays.binarySearch(phone, number)	>= 0) {
								request.addCalllog(pim);
							}
							return !isCancelled();
						}		    		
			    	}, "date" + ">=? and " + "date" + "<?", computeStartAndEnd(date));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			private String[] computeStartAndEnd(final String date)
					throws ParseException {
				String[] dateString = new String[2];
				Calendar calendar = Calendar.getInstance();				
				calendar.setTime(df.parse(date));
				dateString[0] = String.valueOf(calendar.getTimeInMillis());
				calendar.add(Calendar.MONTH, 1);
				dateString[1] =  String.valueOf(calendar.getTimeInMillis());
				return dateString;
			}
		});
	}



	@Override
	protected void notifySubProgress(float value) {
		switch(progressStatus) {
		case 1:
			notifyProgress(0);
			break;
		case 1001:
			notifyProgress((int)(15 * value));
			break;
		case 1002:
			notifyProgress(15 + (int)(5 * value));
			break;
		case CalllogBackupTask.STATUS_ONGOING_ENCRPYT:
			notifyProgress(20 + 1);
			break;
		case CalllogBackupTask.STATUS_ONGOING_GZIP:
			notifyProgress(20 + 2);
			break;
		case CalllogBackupTask.STATUS_ONGOING_BACKUP_DB:
			notifyProgress(20 + 3 + (int)(1 * value));
			break;
		case CalllogBackupTask.STATUS_ONGOING_BACKUP_NET:
			notifyProgress(20 + 4 + (int)(75 * value));
			break;
		case 10000:
			notifyProgress(100);
			break;
		}
	}

	@Override
	public String getStatusDiscription(int progressStatus) {
		Resources resources = context.getResources();
		String discription = "";
		switch (progressStatus) {
			case 1001:
			case 1002:
				discription = resources.getString(R.string.progress_calllog_backup_check);
				break;
			case CalllogBackupTask.STATUS_ONGOING_ENCRPYT:
				discription = resources.getString(R.string.progress_calllog_backup_encrpty);
				break;
			case CalllogBackupTask.STATUS_ONGOING_GZIP:
				discription = resources.getString(R.string.progress_calllog_backup_gzip);
				break;
			case CalllogBackupTask.STATUS_ONGOING_BACKUP_DB:
			case CalllogBackupTask.STATUS_ONGOING_BACKUP_NET:
				discription = resources.getString(R.string.progress_calllog_backup_doing);
				break;
		}
		return discription;
	}

}
