/*
 * Shows a dialog whose list holds one progress row per data kind the caller picked, fed by
 * changeProgress calls keyed by row tag. enabledListItem filters the fixed contact, SMS and call
 * log items by the checked flags, installs a fresh adapter and clears the pending-progress map, so
 * any progress sent before it is lost. updateProgress writes straight into the row found by tag
 * when that row exists, and otherwise parks the value in initProgress for the adapter's getView to
 * apply when the row is built. The positive button is relabelled as cancel, and the caller
 * supplies its click handler.
 */
package com.lenovo.leos.cloud.sync.row.common.view;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.row.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OnekeyProgressDialog extends Dialogs.MultiProgressDialog {
	
	public static final String TAG = "OnekeyProgressDialog";
	private String mLastPos;
	/**
	 * Both ids are looked up inside each row view, never on the dialog itself.
	 */
	private static final int RES_PROGRESS_ID = R.id.lenovo_dialog_list_item_progress;
	private static final int RES_PROGRESS_TEXT_ID = R.id.lenovo_dialog_list_item_progress_text;
	/**
	 * Built once and reused; its order (contact, SMS, call log) is the index order enabledListItem
	 * expects in hasCheckeds.
	 */
	private Dialogs.ListDialog.ListItem[] items;
	public static final String DEFAULT_PROGRESS_NUMBER = "0%";
	private Button button;
	//进度条最大值
	private static final int PROGRESS_MAX = 100;
	private ListView mList;
	
	/**
	 * Holds progress for tags whose row view is not currently in the list. getView applies it when
	 * that row is built. It is cleared when a new adapter is set, and an entry is dropped once its
	 * row shows progress on screen.
	 */
	Map<String,Integer> initProgress = new HashMap<String, Integer>();
	
	//弹出进度框设置标题
	public void setTitleText(String titleStr) {
		this.setTitle(titleStr);
	}
	public void cancel() {
		super.cancel();
	}

	public void dismiss() {
		super.dismiss();
	}
	
	private Context mContext;
	public OnekeyProgressDialog(Context context) {
        this(context, 0);
    }
	
	public OnekeyProgressDialog(Context context,
			int theme) {
		super(context,theme);
		mContext = context;
		// initItems runs before init, and init relies on the superclass having already built its
		// button and list.
		initItems(context);
		init();
	}
	private void initItems(Context context){
		// The guard keeps one array for the dialog's lifetime, so getListItems hands back the same
		// instances each time.
		if(items==null){
			items = new Dialogs.ListDialog.ListItem[]{
					new Dialogs.ListDialog.ListItem(context.getString(R.string.contact_text),"contact", true),
					new Dialogs.ListDialog.ListItem(context.getString(R.string.sms_text),"sms", true),
					new Dialogs.ListDialog.ListItem(context.getString(R.string.calllog_text),"calllog", true)
			};
		}
	}
	private void init(){
		// The positive button is reused as the cancel button; both listener setters below attach
		// to it.
		button = getButtonById(DialogInterface.BUTTON_POSITIVE);
		button.setText(R.string.cancel);
		mList = getList();
		mList.setDividerHeight(0);
		mList.setChoiceMode(ListView.CHOICE_MODE_NONE);
		setCanceledOnTouchOutside(false);
	}
	public Dialogs.ListDialog.ListItem[] getListItems() {
		initItems(this.getContext());
		return items;
	}
	public void loadListData(Context context,ListView listView) {
	
	}
	/**
	 * 根据选择设置进度条
	 */
	public void enabledListItem(boolean[] hasCheckeds){
		// Index i of hasCheckeds selects items[i], and flags past the third are ignored; for
		// example {true,false,true} yields the contact and call log rows, while an all-false array
		// yields an empty list.
		Log.d(TAG, "enabledListItem: "+Arrays.toString(hasCheckeds));
		if(items==null){
			initItems(this.getContext());
		}
		List<Dialogs.ListDialog.ListItem> enabledItems = new ArrayList<Dialogs.ListDialog.ListItem>();
		for(int i=0; i<hasCheckeds.length; i++){
			if(hasCheckeds[i] && i < items.length){
				enabledItems.add(items[i]);
			}
		}
		 Context context = this.getContext();
		 Dialogs.ListDialog.ListSelectAdapter adapter = new ProgressListSelectAdapter(context,R.layout.list_item_multi, R.id.lenovo_dialog_list_item_text,enabledItems.toArray(new Dialogs.ListDialog.ListItem[enabledItems.size()])); 
		 // The map is cleared before the new adapter is set so that values left over from an
		 // earlier run are not applied to the new rows.
		 initProgress.clear();
		 mList.setAdapter(adapter);
	}
	protected String getTitleText() {
		return "";
	} 
	
	/**
	 * 重置列表
	 */
	@Override
	public void resetItemData() {
		Log.d(TAG, "resumeProgress");
		// Only rows currently laid out as children are reset; pending values in initProgress are
		// left as they are.
		int count = mList.getChildCount();
		for(int i=0; i< count; i++){
			View item = mList.getChildAt(i);
			ProgressBar progressBar = (ProgressBar) item.findViewById(RES_PROGRESS_ID);
			if(progressBar!=null){
				progressBar.setMax(PROGRESS_MAX);
				progressBar.setProgress(0);
				progressBar.setSecondaryProgress(0);
			}
			TextView text = (TextView) item.findViewById(RES_PROGRESS_TEXT_ID);
			if(text!=null){
				text.setText(mContext.getString(R.string.zero_percentage));
			}
		}
	}
	private class ProgressListSelectAdapter extends Dialogs.ListDialog.ListSelectAdapter{

		public ProgressListSelectAdapter(Context context, int resource,
				int textViewResourceId, Dialogs.ListDialog.ListItem[] objects) {
			super(context, resource, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			if(view!=null){
				ProgressBar progressBar = (ProgressBar) view.findViewById(RES_PROGRESS_ID);
				TextView text = (TextView) view.findViewById(RES_PROGRESS_TEXT_ID);
				if(progressBar!=null && text!=null){
					// String.valueOf turns a missing tag into the text "null", which then finds no
					// pending entry.
					String tag = String.valueOf(view.getTag());
					Integer progress = initProgress.get(tag);
					// The pending entry stays in the map here, so each rebuild of the row
					// reapplies it until updateProgress removes it.
					if(progress!=null){
						progressBar.setProgress(progress);
						progressBar.setSecondaryProgress(progress);
						// For example, a progress of 42 is shown as "42%".
						text.setText(String.format("%d%%", progress));
					}
				}
			}
			return view;
		}
		
	}
	
	private void updateProgressText(String tag, int progress) {
		View item = mList.findViewWithTag(tag);
		if(item!=null){
			TextView text = (TextView) item.findViewById(RES_PROGRESS_TEXT_ID);
			if(text!=null){
				text.setText(String.format("%d%%", progress));
			}
		}
	}
	private void updateProgress(String tag, int progress, boolean force) {
		View item = mList.findViewWithTag(tag);
		if(item!=null){
			ProgressBar progressBar = (ProgressBar) item.findViewById(RES_PROGRESS_ID);
			// Progress only moves forward unless force is set: with the bar at 60, a call with 40
			// is dropped, while the same call with force set moves it back to 40.
			if(progressBar!=null && (progressBar.getProgress() <= progress || force)){
				progressBar.setProgress(progress);
				progressBar.setSecondaryProgress(progress);
				updateProgressText(tag, progress);
				// Once the value is on screen, the pending copy is no longer needed.
				initProgress.remove(tag);
			}
		}else{
			// With no visible row for the tag, the value waits here, and a later value for the
			// same tag replaces an earlier one.
			initProgress.put(tag, progress);
		}
	}
	
	/** 
     *刷新进度  
     *@param current 当前进度 
     */   
    public void changeProgress(int current, boolean force, String... pos) {  
        // Only the first tag is used, and calling with no tag throws
        // ArrayIndexOutOfBoundsException.
        String itemId = pos[0];  
        updateProgress(itemId, current, force);  
    }  
    /** 
     *刷新进度
     *@param current 当前进度 
     */   
    public void changeProgress(int current, String... pos) {  
        String itemId = pos[0];  
        updateProgress(itemId, current, false);  
    }  
  
    public void setOnCancelYesClickListener(View.OnClickListener listener) {
		// Both setters replace the same button's listener, so the last call wins.
		button.setOnClickListener(listener);
	}
	/** 
     * 设置取消按钮监听 
     */  
    public void setOnCancelClickListener(View.OnClickListener listener) {  
    	button.setOnClickListener(listener);
    }
	public void setMessage(String message) {
		
	}

}
