/*
 * Builds one settings row per map in the list, reading the keys "text" (a string resource id),
 * "type", "tag" and "value". The type picks the layout: "0" is a row with a toggle button and "1"
 * is a row with a status text from getStatus. The numeric tag then decides what the button or
 * value shows and what a click does. Toggles flip a boolean in SettingTools, swap the button icon,
 * start or stop AutoSyncService for photo upload and report the change through ReaperUtil. Period
 * rows instead open a dialog on the hosting SyncSettingActivity, passing the row position.
 */
package com.lenovo.leos.cloud.sync.row.common.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.app.utils.ST;
import com.lenovo.leos.cloud.sync.row.common.auto.AutoSyncService;
import com.lenovo.leos.cloud.sync.row.common.util.ExternalStorage;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;

import java.util.List;
import java.util.Map;

public class SyncSettingListAdapter extends BaseAdapter {
	/**
	 * Row data, stored by reference as given. Each map needs "text", "type" and "tag", plus
	 * "value" for tags 1 and 5.
	 */
	private List<Map<String, Object>> list;
	/**
	 * Must be a SyncSettingActivity when rows with tag 1, 5 or 6 are clicked, because the dialog
	 * helpers cast it.
	 */
	private Context context;

	private boolean flag = false;

	public SyncSettingListAdapter(Context context, List<Map<String, Object>> list) {
		super();
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so each call inflates a fresh row.
		LayoutInflater mInflater = LayoutInflater.from(context);
		View view = null;
		String title = context.getString((Integer) list.get(position).get("text"));
		// Rows past index 3 show an empty title.
		if(position > 3){
			title="";
		}
		// Type must be "0" or "1". For any other value no layout is inflated, and view stays null
		// for the code below.
		if ("0".equals(list.get(position).get("type").toString())) {
			view = mInflater.inflate(R.layout.sync_setting_nofeature_item, null);
			TextView titelView = (TextView) view.findViewById(R.id.no_feature_name);
			titelView.setText(title);
			view.setTag((String) list.get(position).get("tag"));
			
		}
		if ("1".equals(list.get(position).get("type").toString())) {
			view = mInflater.inflate(R.layout.sync_setting_value_item, null);
			TextView titleView = (TextView) view.findViewById(R.id.sync_setting_text);
			titleView.setText(title);
			TextView statusView = (TextView) view.findViewById(R.id.sync_setting_status);
			statusView.setText(getStatus(position));
		}
		// The tag is stored as a String in the map and parsed here. It drives both the binding
		// below and the row click handler.
		final int tag = Integer.valueOf((String) list.get(position).get("tag"));
		switch (tag) {
		// Tags 0, 2 and 4 bind their button to AUTO_CONTACT_PHOTO, which defaults to true. The
		// listener reads the stored value at click time instead of capturing it, so repeated
		// clicks keep flipping it.
		case 0:
		case 2:
	    case 4:
	        final Button button = (Button) view.findViewById(R.id.no_feature_icon);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    boolean currFlag = SettingTools.readBoolean(context, "AUTO_CONTACT_PHOTO", true);
                    buttonOnclickListenerChange(button, currFlag, context);
                }
            });
            boolean currFlag = SettingTools.readBoolean(context, "AUTO_CONTACT_PHOTO", true);
            changeButtonUi(button, currFlag);
			break;
		// Value rows show the map's "value" as text, so their layout must contain
		// sync_setting_value.
		case 1:
		case 5:
			TextView valueText = (TextView) view.findViewById(R.id.sync_setting_value);
			valueText.setText(list.get(position).get("value").toString());
			break;
		// Tag 3 binds its button to AUTO_PHOTO_UPLOAD, which defaults to false.
		case 3:
	        final Button button_photoquality = (Button) view.findViewById(R.id.no_feature_icon);
	        button_photoquality.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                    boolean currFlag = SettingTools.readBoolean(context, "AUTO_PHOTO_UPLOAD", false);
	                    buttonPhotoQualtyOnclickListenerChange(button_photoquality, currFlag, context);
	                }
	        });
            boolean flag = SettingTools.readBoolean(context, "AUTO_PHOTO_UPLOAD", false);
            changeButtonUi(button_photoquality, flag);
            break;
        default:
            break;
        }
		// The tag is set on the row so the click handler can read it back from the clicked view.
		view.setTag((String) list.get(position).get("tag"));
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clicking the row itself: tags 3 and 4 toggle just like their buttons, and tags
				// 1, 5 and 6 open dialogs 1, 3 and 4. No other tag has a row action.
				int tag = Integer.valueOf(v.getTag().toString());
				switch (tag) {
				case 1:
					View value = v.findViewById(R.id.sync_setting_value);
					processMsgBackupPeriodButtonClick(context,
							"AUTO_MSG_BACKUP_PERIOD", position, (TextView) value);
					break;
				case 3:
                    Button button_photo = (Button) v.findViewById(R.id.no_feature_icon);
                    boolean flag = SettingTools.readBoolean(context, "AUTO_PHOTO_UPLOAD", false);
                    buttonPhotoQualtyOnclickListenerChange(button_photo, flag, context);
		    break;
				case 4:
                    Button button = (Button) v.findViewById(R.id.no_feature_icon);
                    boolean currFlag = SettingTools.readBoolean(context, "AUTO_CONTACT_PHOTO", true);
                    buttonOnclickListenerChange(button, currFlag, context);
				    break;
				case 5:
					View value2 = v.findViewById(R.id.sync_setting_value2);
					processContactBackupButtonClick(context,
							"CONTACT_AUTO_BACKUP_CYCLE_NEW", position, (TextView) value2);
					break;
				case 6:
                    View value3 = v.findViewById(R.id.sync_setting_value2);
                    processPhotoBackupButtonClick(context,
                                    "AUTO_PHOTO_QUALITY", position, (TextView) value3);
                    break;	    
				}
			}
		});
		return view;
	}

    /**
     * flag is the currently stored value, so false means the user is switching upload on. A toast
     * warns when the user is not logged in or when external storage is missing, but the icon still
     * changes, AutoSyncService is started and the new value is saved. Switching off stops the
     * service.
     */
    protected void buttonPhotoQualtyOnclickListenerChange(Button button_photoquality, boolean flag, Context ctx) {
        if (!flag) {
            if (!ST.isLogin(context, null)) {
                Toast.makeText(ctx, ctx.getString(R.string.no_login_photo_not_upload), Toast.LENGTH_SHORT).show();
            } else if (ExternalStorage.isStorageExist() == false) {
                Toast.makeText(context, context.getString(R.string.no_sdcard_error_auto_upload), Toast.LENGTH_LONG)
                        .show();
            }

            button_photoquality.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.icon02));

            Intent serviceIntent = new Intent(context, AutoSyncService.class);
            context.startService(serviceIntent);
        } else {
            button_photoquality.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.icon01));
            context.stopService(new Intent(context, AutoSyncService.class));
        }
        processToggleButtonClick(context, "AUTO_PHOTO_UPLOAD", !flag);
    }
	
    /**
     * icon02 marks on and icon01 marks off, the same mapping the click handlers apply after
     * flipping the value.
     */
    private void changeButtonUi(Button button, Boolean flag){
        if (flag) {
            button.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.icon02));
        } else {
            button.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.icon01));
        }
    }
	
	/**
	 * Flips the contact photo setting. On every toggle, in either direction, it also resets the
	 * contact backup and restore flags to false.
	 */
	private void buttonOnclickListenerChange(Button button, boolean flag, Context context) {
	    if (!flag) {
            button.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.icon02));
        } else {
            button.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.icon01));
        }
        SettingTools.saveBoolean(context, "contact_backup_flag", false);
        SettingTools.saveBoolean(context, "contact_restore_flag", false);
        processToggleButtonClick(context, "AUTO_CONTACT_PHOTO", !flag);
    }

	/**
	 * Saves the new value, then reports it: result 1 for on and 0 for off, with switcher type "5"
	 * for AUTO_CONTACT_PHOTO and "4" for any other key. E.g. turning photo upload on records
	 * result 1 with type "4".
	 */
	private void processToggleButtonClick(Context context, String key, boolean flag) {
		SettingTools.saveBoolean(context, key, flag);
		if(flag){
            if(key.equals("AUTO_CONTACT_PHOTO")){
                reaperRecord(context, 1, "5", "");
            }else{
                reaperRecord(context, 1, "4", "");
            }
        }else{
            if(key.equals("AUTO_CONTACT_PHOTO")){
                reaperRecord(context, 0, "5", "");
            }else{
                reaperRecord(context, 0, "4", "");
            }
        }
	}

	/**
	 * The three dialog helpers differ only in the dialog id: 1 here for the message period, 3 for
	 * the contact backup cycle and 4 for photo quality. Each passes the row position under
	 * "settingItem".
	 */
	private void processMsgBackupPeriodButtonClick(Context context, String key, int position, TextView valueText) {
		Bundle bundle = new Bundle();
		bundle.putInt("settingItem", position);
		((SyncSettingActivity) context).showDialog(1, bundle);
	}

    private void processContactBackupButtonClick(Context context,String key, int position, TextView valueText) {
        Bundle bundle = new Bundle();
        bundle.putInt("settingItem", position);
        ((SyncSettingActivity) context).showDialog(3, bundle);
   }
	
	private void processPhotoBackupButtonClick(Context context, String settingAutoPhotoBackup, int position,
            TextView value3) {
        Bundle bundle = new Bundle();
        bundle.putInt("settingItem", position);
        ((SyncSettingActivity) context).showDialog(4, bundle);
    }

	/**
	 * Status is chosen by position, not by tag: row 0 shows the contact backup cycle, row 1 the
	 * message backup period, and any other row the photo quality. Periods are in hours, and 3, 24
	 * and 168 map to their interval strings. Anything else, including the default -1, shows the
	 * closed text.
	 */
	private String getStatus(int position) {
		int autoContactBackup = SettingTools.readInt(context, "CONTACT_AUTO_BACKUP_CYCLE_NEW", -1);
		int autoMsgBackupPeriod = SettingTools.readInt(context, "AUTO_MSG_BACKUP_PERIOD", -1);
		String s;
        if (position == 0) {
            // Integer.valueOf("3") is unboxed for the comparison with the int, so this is a
            // numeric test.
            if (Integer.valueOf("3") == autoContactBackup) {
                s = context.getString(R.string.three_hours_interval);
            } else if (Integer.valueOf("24") == autoContactBackup) {
                s = context.getString(R.string.one_day_interval);
            } else if (Integer.valueOf("168") == autoContactBackup) {
                s = context.getString(R.string.one_week_interval);
            } else {
                s = context.getString(R.string.close_hours_interval);
            }
        }else if (position == 1) {
            if (autoMsgBackupPeriod == 3) {
                s = context.getString(R.string.three_hours_interval);
            } else if (autoMsgBackupPeriod == 24) {
                s = context.getString(R.string.one_day_interval);
            } else if (autoMsgBackupPeriod == 168) {
                s = context.getString(R.string.one_week_interval);
            } else {
                s = context.getString(R.string.close_hours_interval);
            }
		} else {
			// Quality 6, which is also the default when unset, selects sync_setting_text1. Any
			// other stored value selects sync_setting_text2.
			int photoBackup = SettingTools.readInt(context, "AUTO_PHOTO_QUALITY", 6);
			if (photoBackup == 6) {
				s = context.getString(R.string.sync_setting_text1);
			} else {
				s = context.getString(R.string.sync_setting_text2);
			}
		}
		return s;
	}

    /**
     * Fills custom params 1 to 3 with the user name, switcher type and switcher value, then tracks
     * a PCMGen SET event labelled with the result as text.
     */
    public void reaperRecord(Context context, int result, String operateType, String operateValue) {
        ReaperUtil.setParam(1, "userName", Utility.getUserName(context));
        ReaperUtil.setParam(2, "switcherType", operateType);
        ReaperUtil.setParam(3, "switcherValue", operateValue);
        ReaperUtil.trackEvent("PCMGen", "SET", String.valueOf(result), -1);
    }
	
	public int getDimenValue(int dimenResourceId, int defaultValue) {
		// getDimension returns pixels as a float, and its string form has a trailing ".0" and the
		// listed suffixes stripped. E.g. 48.0f becomes "48" and returns 48. 48.5f stays "48.5",
		// fails the digit check and returns defaultValue, and so does any negative value.
		String dimenValue = (context.getResources().getDimension(dimenResourceId) + "")
				.replace(".0px", "").replace("0.dip", "").replace("0.dp", "").replaceAll("\\.0$", "");
		if (!TextUtils.isDigitsOnly(dimenValue)) {
			return defaultValue;
		} else {
			return Integer.parseInt(dimenValue);
		}
	}

}
