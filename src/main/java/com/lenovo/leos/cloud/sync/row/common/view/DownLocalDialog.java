/*
 * Shows a one-row list dialog titled with the default download location setting, whose only row is
 * the wrapped storage string from BackupLocationHelper, with a positive button labeled as confirm.
 * reSetAdapter rebuilds that row so it shows the helper's current value.
 */
package com.lenovo.leos.cloud.sync.row.common.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.activity.taskrel.BackupLocationHelper;

import java.util.ArrayList;
import java.util.List;

public class DownLocalDialog extends Dialogs.LenovoDialog{
	
    /**
     * No initializer: it is assigned from initBodyView inside the super constructor, and an
     * initializer here would run afterwards and reset it.
     */
    ListView mList;
    /**
     * Assigned only after super returns, so initBodyView must use its parameter instead.
     */
    Context context;
    public DownLocalDialog(Context context) {
		super(context, 0);
		this.context = context;
	}
    
    public Button getButton(){
    	return getButtonById(BUTTON_POSITIVE);
    }
    /**
     * 重新设置 mList 的适配器。
     */
    public void reSetAdapter() {
    	// Reads the storage string again through createAdapter.
    	mList.setAdapter(createAdapter(context));
    }
	
	@Override
	protected void initBodyView(Context context) {

        setContentView(R.layout.lenovo_dialog_list);
        mList = (ListView) this.mBody
                .findViewById(R.id.lenovo_dialog_list_id);
        mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mList.setCacheColorHint(Color.TRANSPARENT);
        mList.setAdapter(createAdapter(context));
        setTitle(R.string.setting_default_download_location);
        // Set after setContentView, because the button is looked up inside the new body.
        getButton().setText(R.string.exit_dialog_confirm);
	}
	
	private ListAdapter createAdapter(Context context) {
		List<String> items = new ArrayList<String>();
		items.add(BackupLocationHelper.getWrappedStorage(context));
	      
        return new ListSelectAdapter(context, items);
	}
	
    /**
     * Each row gets its position as id and its own string as tag.
     */
    class ListSelectAdapter extends ArrayAdapter<String> {

        public ListSelectAdapter(Context context,List<String> items) {
            super(context, R.layout.list_item_single_not_checkbox, R.id.lenovo_dialog_list_item_text, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            view.setId(position);
            String item = getItem(position);
            if (item != null) {
                view.setTag(item);
            }
            return view;
        }
    }

}
