/*
 * Multi-choice list dialog where the user picks which data kinds to back up or restore. The caller
 * supplies an OnCheckClickListener through setOnButtonClickListener. Pressing the confirm button
 * reads each adapter item's checked state into a boolean array and shows a toast when nothing is
 * checked. Otherwise it dismisses the dialog, passes the array on and records an analytics event
 * whose id depends on operationType.
 */
package com.lenovo.leos.cloud.sync.row.common.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;

public class OnekeySelectorDialog extends Dialogs.ListDialog {

	public static final int OPERATION_TYPE_BACKUP = 1;
	public static final int OPERATION_TYPE_REGAIN = 2;
	/**
	 * Stays at backup unless setOperationType is called; it only changes which event id is
	 * recorded.
	 */
	private int operationType = OPERATION_TYPE_BACKUP;
	protected ListView selectorItems;
	protected Button button;
	private String titleText;
	private Context mContext;

	public OnekeySelectorDialog(Context context, String titleText) {
		this(context,0,titleText);
	}

	public OnekeySelectorDialog(Context context, int theme,
			String titleText) {
		super(context, theme);
		this.selectorItems = this.getList();
		this.selectorItems.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mContext = context;
		this.titleText = titleText;
		init();
	}
	
	public void setOperationType(int operationType) {
		this.operationType = operationType;
	}

	public void setTitleText(String titleText) {
		this.titleText = titleText;
		setTitle(titleText);
	}

	protected int getOperationType() {
		return operationType;
	}

	private String getTitleText() {
		return titleText;
	}
	/**
	 * 重置列表
	 */
	@Override
    public void resetItemData() {
    	// Every entry in the inherited mListItems is checked again, so the next showing starts
    	// with all kinds selected.
    	for (ListItem item : mListItems) {
			item.setChecked(true);
		}
    }


	protected String[] getCheckBoxsText() {
		Resources resource = getContext().getResources();
		return new String[] { resource.getString(R.string.contact_text),
				resource.getString(R.string.sms_text),
				resource.getString(R.string.calllog_text) };
	}

	public ListItem[] getListItems() {
		String[] labels = getCheckBoxsText();
		ListItem[] items = new ListItem[labels.length];
		for (int i = 0; i < labels.length; i++) {
			// Each label serves as both text and key, and every item starts checked; the order
			// matches the contact, SMS, call log index order used by
			// OnekeyProgressDialog.enabledListItem.
			items[i] = new ListItem(labels[i], labels[i], true);;
		}
		return items;
	}
	
	private void init() {
		setTitle(getTitleText());
		// The title comes from the constructor argument, and the confirm button is found by its
		// layout id.
		button = (Button) findViewById(R.id.button1);
		button.setText(R.string.exit_dialog_confirm);

	}

	public void setOnButtonClickListener(final OnCheckClickListener onCheckClickListener) {
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ListAdapter adapter = selectorItems.getAdapter();
				int count = adapter.getCount();
				boolean hasSelect = false;
				// The array has one slot per adapter row, in adapter order, and is passed on as
				// is.
				boolean[] hasCheckeds = new boolean[count];
				for(int i=0; i<count; i++){
					// The cast requires every adapter item to be a ListItem.
					ListItem item = (ListItem) adapter.getItem(i);
					hasCheckeds[i] = item.isChecked();
					if(hasCheckeds[i]){
						hasSelect = true;
					}
				}
				if(!hasSelect){
					Toast.makeText(mContext, mContext.getString(R.string.muti_choose_tip), Toast.LENGTH_LONG).show();
				}else{
					// The dialog is dismissed before the callback runs.
					dismiss();
					onCheckClickListener.onCheckClick(hasCheckeds);
					// 统计一键备份/恢复事件
					String eventId="OKB";
					int operationType = getOperationType();
					if(OPERATION_TYPE_REGAIN == operationType){
						eventId="OKR";
					}
					// Parameter slots 1 and 2 are filled before trackEvent, which sends them with
					// the event.
					ReaperUtil.setParam(1, "userName", Utility.getUserName(mContext));
					ReaperUtil.setParam(2, "checkItems", ReaperUtil.resolveCheckItems(hasCheckeds));
					ReaperUtil.trackEvent("PCMOnekey", eventId, String.valueOf(-1), -1);
				}
			}

		});
	}
	
	public static interface OnCheckClickListener{
		public void onCheckClick(boolean[] hasCheckeds);
	}

}
