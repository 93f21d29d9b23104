/*
 * Shows contacts held in a recycle bin as a checkable list, filters them by name and restores the
 * selected ones. onAttach creates the task, onCreateView builds the list, buttons and search box,
 * and onActivityCreated calls initPageData, which queries the task. dataLoadingCallback stores the
 * result, builds the adapter and, on the UI thread, attaches it and reports state and count
 * through stateChangeListener. The restore button passes the selection to the task;
 * recycleProgressListener drives the progress dialog and, on finish, clears the search and reloads
 * the page. contactList holds the full result, displayContactList what the search shows, and both
 * feed the same adapter.
 */
package com.lenovo.leos.cloud.sync.row.contact.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.row.common.task.builder.TaskInfoBuilder;
import com.lenovo.leos.cloud.sync.row.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.row.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.row.common.view.LoadingDialog;
import com.lenovo.leos.cloud.sync.row.contact.adapter.ContactRecycleBinListAdapter;
import com.lenovo.leos.cloud.sync.row.contact.task.ContactRecycleBinTask;
import com.lenovo.leos.cloud.sync.row.contact.task.ContactRecycleBinTask.RecycleCallback;
import com.lenovo.leos.cloud.sync.row.contact.task.ContactRecycleBinTask.RecyclableContact;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RecycleBinFragment extends BaseFragment {

    private EditText searchText;

    private ContactRecycleBinListAdapter adapter;

	/**
	 * Full list from the latest query, replaced on every reload; search results are drawn from it.
	 */
	private List<RecyclableContact> contactList;

	private ContactRecycleBinTask recycleBinTask; 

	/**
	 * The totalCount reported by the query; passed to stateChangeListener.onUpdateCount when the
	 * list is shown.
	 */
	private int contactsCount;
	private Button restoreButton;
	
	private Button cancelButton;
	
	/**
	 * Either the same object as contactList (no keyword) or a separate filtered list; doSearch
	 * relies on telling these apart.
	 */
	private List<RecyclableContact> displayContactList;

	private ListView mListView;

	public static RecycleBinFragment newInstance() {
		return new RecycleBinFragment();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The task is created here, before onActivityCreated calls initPageData, which needs it.
		recycleBinTask = new ContactRecycleBinTask(mContext);
		Log.d("####", "fragment onAttach");
	}
	

	@Override
	protected void initPageData() {
		stateChangeListener.onStateChanged(1);
		// Results arrive in dataLoadingCallback, which moves all view work onto the UI thread
		// itself.
		recycleBinTask.queryRecyclableContacts(0, null, dataLoadingCallback);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
	
		View mBodyView = inflater.inflate(R.layout.contact_recycle_bin_list_fragment, container, 
				false);
		mListView = (ListView) mBodyView.findViewById(R.id.contact_list);
		// When the view is rebuilt after data has already loaded, the old adapter is reattached at
		// once; state 1 is still reported after it and the data is queried again.
		if (adapter != null) {
			mListView.setAdapter(adapter);
			stateChangeListener.onStateChanged(0);
		}
		stateChangeListener.onStateChanged(1);
		// 实例化一个正在加载对话框
		loadingDialog = new LoadingDialog(mContext, R.string.cancel_dialog_text);
		// 初始化操作栏
		initOperationLayout(mBodyView);
		//初始化搜索栏
		initSearchLayout(mBodyView);
		return mBodyView;
	}
	
	
    @Override  
    public void onActivityCreated(Bundle savedInstanceState) {  
        super.onActivityCreated(savedInstanceState);  
        // Loading starts only after the view exists, so the callback usually finds mListView set;
        // if not, it skips attaching.
        initPageData();
        Log.d("####", "fragment onActivityCreated");
    } 
    
    private void initOperationLayout(View mBodyView) {
    	LinearLayout operationLayout = (LinearLayout) mBodyView.findViewById(R.id.operation_layout);
    	initOperationButton(operationLayout);
    }
    
    
    private void initOperationButton(LinearLayout operationLayout) {   	
    	// The layout's backupButton id serves as the restore button here.
    	restoreButton = (Button) operationLayout.findViewById(R.id.backupButton);
    	cancelButton = (Button) operationLayout.findViewById(R.id.cancelButton);
    	restoreButton.setText(R.string.recycle_bin_restore);
    	cancelButton.setText(R.string.app_cancelall_button_text);
    	restoreButton.setOnClickListener(onButtonClickListener);
    	cancelButton.setOnClickListener(onButtonClickListener);
    	
    }
    
    private void setNewDisplayList(){
    	ThreadUtil.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// setContactList also re-counts the selection of the new list and reports it, so
				// the button labels follow the visible rows.
				adapter.setContactList(displayContactList);
			}
		});
    	
    }
    
    
    /**
     * Matching is a case-sensitive substring test on displayName: keyword "An" keeps "Anna" and
     * "Dan" but not "anna"; contacts with a null name never match. With no adapter (nothing
     * loaded, or an empty result) the search does nothing.
     */
    private void doSearch(String keyword) {
		if (adapter != null) {
			adapter.setKeyword(keyword);
			if ((keyword != null) && !keyword.equals("") ) {
				if(displayContactList == null || displayContactList.equals(contactList)){
					displayContactList = new ArrayList<RecyclableContact>();
				}
				displayContactList.clear();
				displayContactList = new ArrayList<RecyclableContact>();
				for (RecyclableContact recyclableContact : contactList) {
					if (recyclableContact.displayName != null && recyclableContact.displayName.contains(keyword)) {
						displayContactList.add(recyclableContact);
				    }
			    }
				 setNewDisplayList();
			} else {
				// Only a separate filtered list is cleared; when it is contactList itself,
				// clearing would empty the full result.
				if(displayContactList != null && displayContactList != contactList){
					displayContactList.clear();
				}
				displayContactList = contactList;
				setNewDisplayList();
				
			}
		}
	}
    
    private void initSearchLayout(View mBodyView) {
		searchText = (EditText) mBodyView.findViewById(R.id.recycle_bin_search_edit_text);
		searchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit re-filters the whole contactList from scratch.
				doSearch(s.toString());
			}

		});	
	}


	@Override
    protected void initListeners() {
    	super.initListeners();
    	// Canceling swaps the progress dialog for the loading dialog, which stays up until
    	// onFinish dismisses it.
    	progressCancelListener = new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			progressDialog.dismiss();
    			loadingDialog.show();
    			recycleBinTask.cancel();
    		}
    	};
    	
    	resultDialogClick = new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();
    		}
    	};
    	
    	successDialogClickListener = new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();
    			// Only the negative button opens the system contacts list; any other button just
    			// closes the dialog.
    			if (which == DialogInterface.BUTTON_NEGATIVE) {
    				Intent intent = new Intent(Intent.ACTION_VIEW,ContactsContract.Contacts.CONTENT_URI);
    				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    				String actionTitle = getString(R.string.dialog_button_show_contact);
    				try {
    					// With no app to handle the contacts view, a toast is shown instead of
    					// failing.
    					mContext.startActivity(intent);
    				} catch (ActivityNotFoundException e) {
    					String toastText = actionTitle + getString(R.string.dialog_fail_title);
    					Toast.makeText(mContext, toastText, Toast.LENGTH_SHORT).show();
    				}
    			}
    		}
    	};
    	
    	networkErrDialogClick = new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    		}
    	};
    	
    	resultDialogCancelListener = new DialogInterface.OnCancelListener() {
    		@Override
    		public void onCancel(DialogInterface dialog) {
    			dialog.dismiss();
    		}
    	};
    }
    
    /*数据加载条件对象回调*/
	private RecycleCallback dataLoadingCallback = new RecycleCallback() {
		private int result;
		@Override
		public void onCallback(Map<String, Object> resultMap) {
			// Result 0 means the list and count are usable; -3 leads to state 4, and any other
			// result, or an empty list, leads to state 5.
			result = (Integer) resultMap.get("result");
			Log.d("###########", "result:"+result);
			if (result == 0) {
				contactsCount = (Integer) resultMap.get("totalCount");
				/* 记录返回的list */
				contactList = (ArrayList<RecyclableContact>) resultMap.get("dataList");
				Log.d("###########", "contactList:"+contactList.size());
				if (contactList.size() != 0) {
					adapter = new ContactRecycleBinListAdapter(mContext, contactList,selectionChangeListener);
					// The adapter constructor marks every contact selected and reports the full
					// count; this call clears them again, so the page starts with nothing selected
					// and a count of 0.
					adapter.selectByStatus(false);
				}
			}
			Log.d("###########", "adapter:"+adapter);
			
			ThreadUtil.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(result == -3) {
								stateChangeListener.onStateChanged(4);
							} else if ((adapter != null)
									&& (contactList.size() != 0)) {
								// With no list view yet, the adapter is left for onCreateView to
								// attach.
								if(mListView != null){
									mListView.setAdapter(adapter);
									stateChangeListener.onUpdateCount(contactsCount);
									stateChangeListener.onStateChanged(0);
								}
										
							} else {
								stateChangeListener.onStateChanged(5);
							}
						}
					});
		}
	};
	
	private View.OnClickListener onButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ContactRecycleBinListAdapter recycleAdapter = adapter;
			// When nothing is selected the restore button reads "cancel", so pressing it closes
			// the screen instead of starting a restore.
			if(v.getId() == restoreButton.getId()) {
				List<RecyclableContact> selectedContacts = recycleAdapter.getSelectedContacts();
				if (selectedContacts.size() > 0) {
					showProgressDialog();
					recycleBinTask.recycleContacts(selectedContacts, recycleProgressListener);
				} else {
					mContext.finish();
				}
			} else if (v.getId() == cancelButton.getId()){
				List<RecyclableContact> selectedContacts = recycleAdapter.getSelectedContacts();
				if (selectedContacts.size() > 0) {
					recycleAdapter.selectByStatus(false);
				} else {
					recycleAdapter.selectByStatus(true);
				}
			}
		}
	};
	
	private OnSelectionChangedListener selectionChangeListener = new OnSelectionChangedListener() {
		@Override
		public void onSelectionChanged(int count) {	
			final int selectedCount = count;
			ThreadUtil.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// With 0 selected the labels become cancel and select-all; with 3 selected the
					// restore label gets "(3)" appended and the other button reads cancel-all.
					if (selectedCount == 0) {
						restoreButton.setText(R.string.cancel);
						cancelButton.setText(R.string.app_selectall_button_text);
					} else {
						restoreButton.setText(
								mContext.getString(R.string.recycle_bin_restore) + "(" + selectedCount + ")");
						cancelButton.setText(R.string.app_cancelall_button_text);
					}
				}
			});
		}
	};
	
	ProgressListener recycleProgressListener = new ProgressListener() {
		@Override
		public void onTransferProgress(int status, int[] progressFactor, Bundle dataBundle) {}

		@Override
		public void onProgress(int status, int[] progressFactor, Bundle dataBundle) {
			final int[] processValue = progressFactor;
			ThreadUtil.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Only the first element of progressFactor drives the dialog.
					progressDialog.changeProgress(processValue[0]);
				}
			});
		}

		@Override
		public void onFinish(Bundle resultBundle) {
			final TaskInfo taskinfo = TaskInfoBuilder.build(resultBundle, 0, 3);
			final Bundle dataBundle = resultBundle;
			ThreadUtil.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (loadingDialog != null) {
						loadingDialog.dismiss();
					}
					// Clearing the text fires afterTextChanged, so doSearch("") resets the display
					// list before the reload.
					searchText.setText("");
					hideProgressDialog();
					// A result dialog is shown only when the task result is not 1.
					if (taskinfo.result != 1) {
						showResultDialog(taskinfo, dataBundle);
					}
					// Reloading replaces contactList and builds a fresh adapter, so restored
					// contacts drop out of the list.
					initPageData();
				}
			});
		}
	};
	
	/**
	 * Implemented here and called by the adapter with the current number of selected rows whenever
	 * the selection changes.
	 */
	public interface OnSelectionChangedListener {
		void onSelectionChanged(int count);
	}
	
}
