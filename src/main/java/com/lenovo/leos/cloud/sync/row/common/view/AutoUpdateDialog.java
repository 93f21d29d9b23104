/*
 * Shows an available app update and lets the user download it now or later. The constructor
 * inflates the layout and binds the "never prompt" checkbox to the stored boolean setting
 * "AUTO_UPDATE_APK". It also wires the download button to SUS.downloadApp and the later button to
 * SUS.finish. Callers fill the public fields before showing the dialog. resetNofityMessage builds
 * the description text from newVersion, size and desc, so call it after those are set.
 */
package com.lenovo.leos.cloud.sync.row.common.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.util.Devices;
import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;
import com.lenovo.lps.sus.SUS;

public class AutoUpdateDialog extends Dialogs.LenovoDialog {
	private CheckBox checkBox; // 是否提示弹出对话框
	private TextView textView; // 更新描述
	public String url;
	public String desc;
	public String fileName;
	public String chanelKey;
	public long size;
	public String newVersion;
	public String packageId =null;
	private Context context;

	public AutoUpdateDialog(final Context context) throws PackageManager.NameNotFoundException {
		super(context, R.style.Theme_Sync_Dialog);
		setContentView(R.layout.updateinfo_dialog);
		this.context = context;
		checkBox = (CheckBox) this.findViewById(R.id.usersettings_neverprompt_checkbox);
		textView = (TextView) this.findViewById(R.id.SUS_versiondescribe);
		textView.setMovementMethod(ScrollingMovementMethod.getInstance());
		// The stored value defaults to false when the key has never been saved, so the box starts
		// unchecked.
		boolean updatePrompt = SettingTools.readBoolean(context, "AUTO_UPDATE_APK", false);
		checkBox.setChecked(updatePrompt);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The saved value is read back from the checkbox, which at this point equals
				// isChecked, so every toggle is persisted at once.
				SettingTools.saveBoolean(context, "AUTO_UPDATE_APK", checkBox.isChecked());
			}
		});
		setTitle(context.getString(R.string.update_version));
		this.setCancelable(true);
		setPositiveButton(context.getString(R.string.update_download), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismiss();
				try {
					// The download fields are read when the button is tapped, not when the
					// listener is created, so they must be set before the user taps. The dialog is
					// already dismissed, and any failure is only printed.
					SUS.downloadApp(context, url, fileName, size, context.getPackageName(), chanelKey, packageId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		setNegativeButton(context.getString(R.string.update_download_later), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// If SUS.finish throws, dismiss is skipped and the dialog stays open.
					SUS.finish();
					dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	protected int getLayoutId() {
		return R.layout.updateinfo_dialog;
	}

	@Override
	protected void initBodyView(Context context) {

	}

	@Override
	public Button getButtonById(int which) {
		// Only BUTTON_POSITIVE maps to the update button; any other value, including
		// BUTTON_NEUTRAL, returns the cancel button.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			return (Button) mBody.findViewById(R.id.update_button);
		} else {
			return (Button) mBody.findViewById(R.id.update_cancel);
		}
	}

	private String getIdString(int id) {
		return context.getString(id);
	}

	public void resetNofityMessage() throws PackageManager.NameNotFoundException {
		String newline = "\n";
		TextView currTextView = (TextView) findViewById(R.id.SUS_versiondescribe);
		// size is divided by 1000 and then by 1024; for example 2048000 gives 2048 / 1024 = 2.0,
		// shown as "2.0M". A failed lookup of the installed package's versionName throws
		// NameNotFoundException to the caller.
		String textTemp = getIdString(R.string.current_version)
				+ context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName + newline
				+ getIdString(R.string.latest_version) + newVersion + newline + "(" + getIdString(R.string.file_size)
				+ String.format("%.1f", size / 1000.0d / 1024.0d) + "M"
				+ Devices.replaceWLAN(getContext(), R.string.update_suggestion) + ")";

		// The update content section is appended only when desc is non-null and non-empty.
		if (!TextUtils.isEmpty(desc)) {
			textTemp += newline + getIdString(R.string.update_content) + newline + desc;
		}

		currTextView.setText(textTemp);
	}
}
