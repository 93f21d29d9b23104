/*
 * Shows a preview of the contact changes a backup or restore would make, and lets the user confirm
 * it. The intent's flag extra picks the direction. "local" uses the local prepare service and
 * backup labels. Any other value, null included, uses the cloud service and restore labels. After
 * login succeeds, startTask fetches a map from change-type key to contacts and records its total
 * count in the shared statistics. onTaskFinish then switches the screen, on the UI thread, between
 * the loading, list, blank and network error panels. Confirming returns the flag to the caller as
 * the activity result.
 */
package com.lenovo.leos.cloud.sync.row.contact.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.app.utils.Networks;
import com.lenovo.leos.cloud.sync.row.common.activity.SingleTaskActivity;
import com.lenovo.leos.cloud.sync.row.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.row.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.row.common.compnent.MainTopBar;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.row.common.util.WeakRunUtil;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.PrepareOperationContact;
import com.lenovo.leos.cloud.sync.row.contact.service.ContactPrepareCloudService;
import com.lenovo.leos.cloud.sync.row.contact.service.ContactPrepareLoaclService;
import com.lenovo.leos.cloud.sync.row.contact.service.PrepareOperationListener;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ContactPreviewActivity extends SingleTaskActivity {
	
	/**
	 * Intent extra key that carries the direction; its value is compared against the literal
	 * "local" throughout this class.
	 */
	public static final String FLAG = "flag";

	public static final String LOCAL = "local";

	private RelativeLayout progressLayout;

	private LinearLayout previewDesBar;
	private LinearLayout networkError;

	private RelativeLayout blankLayout;
	private TextView blankText;
	private ImageView blankImageBg;
	private ListView listView;

	private TextView previewDes;

	private ContactPreviewAdapter previewAdapter;

	private Button tipButton;
	private MainTopBar mainTopBar;
	
	private Context context;
	
	/**
	 * Copied from the intent in onCreate; null or any value other than "local" selects the
	 * cloud/restore path in every branch below.
	 */
	private String flag;
	
	/**
	 * Bottom operation area holding the confirm button; it is made visible only when a successful
	 * load finds at least one change.
	 */
	private View buttonDiv;

	/**
	 * Left empty because onCreate sets the layout itself.
	 */
	@Override
	protected void setCustomContentView() {
	}
	
	@Override
	protected void showAccountName(String orginalStr) {
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be in place before the init methods, which all look up views by id.
		setContentView(R.layout.contact_preview_layout);
		context = this;
		// Read before the init calls because each of them branches on it.
		flag = getIntent().getStringExtra(FLAG);
		initMaintopBar();
		// Must run before initTitleDesBar, which writes into the previewDes and tipButton looked
		// up here.
		initViews();
		initBlank();
		initTitleDesBar();
		// Created before prepareOperation, which uses it immediately.
		loginAuthenticator = new LoginAuthenticator(this);
		prepareOperation();
	}
	
	private void prepareOperation() {
		loginAuthenticator.hasLogin("", new LoginAuthenticator.Callback() {
			
			@Override
			public void onSuccess(String accountName, String imei) {
				// The comparison is handed to WeakRunUtil rather than run inside the callback;
				// onTaskFinish later posts its UI changes to the UI thread.
				WeakRunUtil.execute(new Runnable() {
					
					@Override
					public void run() {
						startTask();
					}
				});
			}
			
			@Override
			public void onServerUnReachable() {
			}
			
			@Override
			public void onFail(int errorCode , String errorMsg) {
				processAuthFail(errorCode,errorMsg);
			}
		});
	}

	private PrepareOperationListener prepareListener = new PrepareOperationListener() {
		
		@Override
		public void onFinish(int result, Map<String, List<PrepareOperationContact>> resultMap) {
			onTaskFinish(result, resultMap);
		}
	};

	/**
	 * 开始进行对比
	 */
	private void startTask() {
		// Stays null when the service throws. result then holds the error code: 3 for an
		// IOException, 2 for any other exception, and 0 on success.
		Map<String, List<PrepareOperationContact>> resultMap = null;
		int result = 0;
		if ("local".equals(flag)) {
			ContactPrepareLoaclService localService = new ContactPrepareLoaclService();
			try {
				long start = System.currentTimeMillis();
				resultMap = localService.getPrepareLocalMetadata(context);
				// Reached only when the fetch returned without throwing, so a failed fetch leaves
				// the statistics untouched.
				updateCount(resultMap,"PREPARE_OPERATE_BACKUP");
				Log.d("startTask", "startTask time:" + (System.currentTimeMillis() - start));
			}  catch (IOException e) {
				e.printStackTrace();
				result = 3;
				ReaperUtil.traceThrowableLog(e);
			} catch (Exception e) {
				e.printStackTrace();
				result = 2;
				ReaperUtil.traceThrowableLog(e);
			}
		} else {
			ContactPrepareCloudService cloudService = new ContactPrepareCloudService();
			try {
				long start = System.currentTimeMillis() ;
				resultMap = cloudService.getPrepareLocalMetadata(context);
				// Restore previews store their count under a different statistics key from backup
				// previews.
				updateCount(resultMap,"PREPARE_OPERATE_RESTORE");
				Log.d("startTask", "startTask time:" + (System.currentTimeMillis() - start));
			} catch (IOException e) {
				e.printStackTrace();
				result = 3;
			} catch (Exception e) {
				e.printStackTrace();
				result = 2;
			}
		}
		// Called on whichever thread ran startTask; onTaskFinish does its own hop to the UI
		// thread.
		onTaskFinish(result, resultMap);
	}

	/**
	 * Writes the preview's total change count into the shared statistics map under the given key,
	 * then notifies listeners that the data changed.
	 */
	private void updateCount(Map<String, List<PrepareOperationContact>> resultMap, String type) {
		String allCount = getAllCount(resultMap);
        StatisticsInfoDataSource statisticsInfoData = StatisticsInfoDataSource.getInstance(context);
        statisticsInfoData.getStatisticsData().put(type,allCount);
        statisticsInfoData.notifyDataChange();
	}
	
	/**
	 * Sums the sizes of the add, modify and delete lists, counting a missing list as zero. For
	 * example, 2 adds, 1 modify and no delete entry give "3". A null map gives an empty string
	 * rather than "0".
	 */
	private String getAllCount(Map<String, List<PrepareOperationContact>> resultMap) {
		if(resultMap == null){
			return "";
		}
        List<PrepareOperationContact> addList = resultMap.get("ptadd");
        List<PrepareOperationContact> updateList = resultMap.get("ptmodif");
        List<PrepareOperationContact> delList = resultMap.get("ptdelete");
        int allCount = 0;
        if(addList != null) {
        	allCount += addList.size();
        }
        if(updateList != null) {
        	allCount += updateList.size();
        }
        if(delList != null) {
        	allCount += delList.size();
        }
        return String.valueOf(allCount);
    }

	private void onTaskFinish(final int result, final Map<String, List<PrepareOperationContact>> resultMap) {
		ThreadUtil.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A success with at least one change shows the list; a success with zero changes
				// shows the blank panel instead.
				if (result == 0){
					int allDataListSize = getAllDataListSize(resultMap);
					if(allDataListSize > 0){
						//数据大于0
						progressLayout.setVisibility(View.GONE);
						previewDesBar.setVisibility(View.VISIBLE);
						listView.setVisibility(View.VISIBLE);
						buttonDiv.setVisibility(View.VISIBLE);
						bindListData(resultMap);
					} else {
						showBlank();
					}
				} else if(result == -3 || result == 3 || result == 2) {
					progressLayout.setVisibility(View.GONE);
					buttonDiv.setVisibility(View.GONE);
					showNewWorkErrorView();
				}
			}
			
			// Same sum as getAllCount but returned as an int. It dereferences the map directly, so
			// it relies on a non-null map whenever result is 0.
			private int getAllDataListSize(Map<String, List<PrepareOperationContact>> resultMap) {
				int allCount = 0;
				List<PrepareOperationContact> itemList = resultMap.get("ptadd");
				if(itemList != null) {
					allCount += itemList.size();
				}
				itemList = resultMap.get("ptmodif");
				if(itemList != null) {
					allCount += itemList.size();
				}
				itemList = resultMap.get("ptdelete");
				if(itemList != null) {
					allCount += itemList.size();
				}
				return allCount;
			}
		});

	}

	/**
	 * A fresh adapter is built on every successful load, so a reload replaces the previous list
	 * rather than adding to it.
	 */
	private void bindListData(Map<String, List<PrepareOperationContact>> previewDataSource) {
		previewAdapter = new ContactPreviewAdapter(ContactPreviewActivity.this, previewDataSource);
		listView.setAdapter(previewAdapter);
	}

	/**
	 * Hides every content panel, leaving only the direction-specific message that initBlank
	 * prepared.
	 */
	private void showBlank() {
		progressLayout.setVisibility(View.GONE);
		previewDesBar.setVisibility(View.GONE);
		buttonDiv.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		blankLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Listeners are attached each time the error view appears. Reload hides the error, shows the
	 * loading panel again, logs which direction was retried and reruns startTask off the click
	 * handler.
	 */
	private void showNewWorkErrorView() {
		networkError.setVisibility(View.VISIBLE);
		TextView reloadView = (TextView) findViewById(R.id.app_list_refresh);
		reloadView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				networkError.setVisibility(View.GONE);
				progressLayout.setVisibility(View.VISIBLE);
				if("local".equals(flag)) {
					ReaperUtil.trackUserAction("contactBackupBtn", "contactChangeMain");
				} else {
					ReaperUtil.trackUserAction("contactRestoreBtn", "contactChangeMain");
				}
				WeakRunUtil.execute(new Runnable() {
					
					@Override
					public void run() {
						startTask();
					}
				});
			}
		});
		TextView setView = (TextView) findViewById(R.id.app_list_set);
		setView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Networks.opentNetworkSettingActivity(view.getContext());
			}
		});
	}

	private void initViews() {
		listView = (ListView) findViewById(R.id.previewlist);

		previewDesBar = (LinearLayout) findViewById(R.id.preview_des_bar);
		previewDes = (TextView) findViewById(R.id.preview_des);
		networkError = (LinearLayout) findViewById(R.id.app_group_error_tab);
		progressLayout = (RelativeLayout) findViewById(R.id.app_loading_tab);
		buttonDiv = findViewById(R.id.operation_layout);
		tipButton = (Button) findViewById(R.id.tip_button);
		// The confirm button; TipButtonClickListener hands the direction back to the caller.
		tipButton.setOnClickListener(new TipButtonClickListener());
		//刚进来，只显示加载框
		buttonDiv.setVisibility(View.GONE);
		progressLayout.setVisibility(View.VISIBLE);
		previewDesBar.setVisibility(View.GONE);
		networkError.setVisibility(View.GONE);
	}
	
	private void initMaintopBar() {
		mainTopBar = (MainTopBar) findViewById(R.id.mainTopBar);
		mainTopBar.initInflater();
		String flagStr = null;
		if ("local".equals(flag)) {
			flagStr = getString(R.string.contact_flag_local);
		} else {
			flagStr = getString(R.string.contact_flag_cloud);
		}
		// The direction label is lower-cased with the device locale and appended to the preview
		// title in parentheses, as title + " (" + label + ")".
		flagStr = flagStr.toLowerCase(Locale.getDefault());
		mainTopBar.setTitle(getString(R.string.contact_preview_title) + String.format(" (%s)", flagStr));
		mainTopBar.setOnClickLeftListener(true, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		}, R.string.top_bar_left_button);
	}

	private void initBlank() {
		blankLayout = (RelativeLayout) findViewById(R.id.app_blank_tab);
		blankLayout.setVisibility(View.GONE);
		blankText = (TextView) findViewById(R.id.blank_info);
		blankImageBg = (ImageView) findViewById(R.id.blank_bg);
		blankImageBg.setImageResource(R.drawable.combine_none);
		// The blank message is chosen by direction, matching the other flag checks.
		if ("local".equals(flag)) {
			blankText.setText(R.string.contact_local_no_change);
		} else {
			blankText.setText(R.string.contact_cloud_no_change);
		}
	}

	private void initTitleDesBar() {
		if ("local".equals(flag)) {
			previewDes.setText(R.string.contact_preview_local_des);
			tipButton.setText(R.string.contact_preview_button_backup);
		} else {
			previewDes.setText(R.string.contact_preview_cloud_des);
			tipButton.setText(R.string.contact_preview_button_restore);
		}
	}

	/**
	 * Does not start the backup or restore itself. It returns RESULT_OK with the flag under the
	 * "result" extra and closes, leaving any follow-up to the activity that started this one for a
	 * result.
	 */
	private class TipButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			Intent backIntent = new Intent();
			backIntent.putExtra("result", flag);
			setResult(RESULT_OK, backIntent);
			finish();
		}
	}

	@Override
	protected void initStatisticsData() {
	}

    @Override
    protected void initSyncButton() {
        // 去除底部同步按钮
    }

	@Override
	protected void refreshCloudData() {
		
	}
	
}
