/*
 * Turns sync task outcomes into user-facing strings from Android Resources. Callers pass a data
 * type code and an operation code. Every per-type lookup here handles type codes 0, 1, 2 and 6,
 * each with its own contact, sms, calllog or mms string resources. Operation code 1 selects the
 * backup wording, and any other value selects the recovery wording. getErrorTipMessage routes a
 * result code to the per-type helpers, buildFlowMessage assembles a traffic notice, and subclasses
 * in this package reuse these protected helpers. Per-type lookups return null for any other type
 * code.
 */
package com.lenovo.leos.cloud.sync.common.message;

import android.content.res.Resources;

import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.util.Devices;

import java.util.Locale;

public class Builder {
	protected final Resources resources;

	public Builder(Resources resources) {
		this.resources = resources;
	}

	/**
	 * Resource id 0 yields an empty string without a lookup.
	 */
	protected final String getString(int resourceId) {
		return resourceId == 0 ? "" : resources.getString(resourceId);
	}

	/**
	 * Unlike the single-argument overload, id 0 is not special-cased here. The arguments fill the
	 * format specifiers of the resource string.
	 */
	protected final String getString(int resourceId, Object... arguments) {
		return resources.getString(resourceId, arguments);
	}

	/**
	 * Public form of the same mapping as getDataNoChangeMessage. Type codes other than 0, 1, 2 and
	 * 6 give null.
	 */
	public String buildDataNoChangeMessage(int modelId, int mOpType) {
		if (modelId == 0) {
			if (mOpType == 1)
				return getString(R.string.contact_no_backup_increment);
			else
				return getString(R.string.contact_no_recovery_increment);
		} else if (modelId == 1) {
			if (mOpType == 1)
				return getString(R.string.sms_no_backup_increment);
			else
				return getString(R.string.sms_no_recovery_increment);
		} else if (modelId == 2) {
			if (mOpType == 1)
				return getString(R.string.calllog_no_backup_increment);
			else
				return getString(R.string.calllog_no_recovery_increment);
		} else if (modelId == 6) {
			if (mOpType == 1)
				return getString(R.string.mms_no_backup_increment);
			else
				return getString(R.string.mms_no_recovery_increment);
		}
		return null;
	}

	/**
	 * Codes 2 and -2 share the per-type system-error text, and 100 and 110 go to their per-type
	 * helpers. Any code not listed leaves the empty string, and a per-type helper's null for an
	 * unknown type is returned as is. If a lookup throws, the net_not_connect text is returned
	 * instead. Example: result 110, taskType 1, mOpType 1 gives tip_sms_backup_no_number.
	 */
	protected String getErrorTipMessage(int result, int taskType, int mOpType) {
		String errorTip = "";
		try {
			switch (result) {
			case -3:
				errorTip = getString(R.string.network_slow_message);
				break;
			case 2: // 系统异常
			case -2:
				errorTip = getSystemErrorMessage(taskType, mOpType);
				break;
			case 1: // 用户取消
				errorTip = getString(R.string.cancel);
				break;
			case 100:
				errorTip = getDataNoChangeMessage(taskType, mOpType);
				break;
			case 110:
				errorTip = getNoDataMessage(taskType, mOpType);
				break;
			case 3: // 网络异常
				errorTip = getString(R.string.net_not_connect);
				break;
			case 4:
				errorTip = getString(R.string.dialog_authorization_error_message);
				break;
			case 6:
				errorTip = getString(R.string.tip_common_system_error);
				break;
			}
		} catch (Exception e) {
			return getString(R.string.net_not_connect);
		}

		return errorTip;
	}

	protected String getDataNoChangeMessage(int taskType, int mOpType) {
		if (taskType == 0) { // 联系人
			if (mOpType == 1)
				return getString(R.string.contact_no_backup_increment);
			else
				return getString(R.string.contact_no_recovery_increment);
		} else if (taskType == 1) { // 短信
			if (mOpType == 1)
				return getString(R.string.sms_no_backup_increment);
			else
				return getString(R.string.sms_no_recovery_increment);
		} else if (taskType == 2) { // 通话记录
			if (mOpType == 1)
				return getString(R.string.calllog_no_backup_increment);
			else
				return getString(R.string.calllog_no_recovery_increment);
		} else if (taskType == 6) {// 彩信
			if (mOpType == 1)
				return getString(R.string.mms_no_backup_increment);
			else
				return getString(R.string.mms_no_recovery_increment);
		}

		return null;
	}

	protected String getSystemErrorMessage(int taskType, int mOpType) {
		if (taskType == 0) { // 联系人
			return mOpType == 1 ? getString(R.string.tip_contact_backup_error) : getString(R.string.tip_contact_regain_error);

		} else if (taskType == 1) {
			return mOpType == 1 ? getString(R.string.tip_sms_backup_error) : getString(R.string.tip_sms_regain_error);

		} else if (taskType == 2) {
			return mOpType == 1 ? getString(R.string.tip_calllog_backup_error) : getString(R.string.tip_calllog_regain_error);

		} else if (taskType == 6) {
			return mOpType == 1 ? getString(R.string.tip_mms_backup_error) : getString(R.string.tip_mms_regain_error);

		}
		return null;
	}

	protected String getNoDataMessage(int taskType, int mOpType) {
		if (taskType == 0) { // 联系人
			return mOpType == 1 ? getString(R.string.tip_contact_backup_no_number) : getString(R.string.tip_contact_regain_no_number);

		} else if (taskType == 1) {
			return mOpType == 1 ? getString(R.string.tip_sms_backup_no_number) : getString(R.string.tip_sms_regain_no_number);
		} else if (taskType == 2) {
			return mOpType == 1 ? getString(R.string.tip_calllog_backup_no_number) : getString(R.string.tip_calllog_regain_no_number);
		} else if (taskType == 6) {
			return mOpType == 1 ? getString(R.string.tip_mms_backup_no_number) : getString(R.string.tip_mms_regain_no_number);
		}
		return null;
	}

	/**
	 * Integer division means realFlow below 1024 returns the empty string, for example 1023 / 1024
	 * = 0. Otherwise tip_zip_message is filled with the action word, realFlow in a larger unit, a
	 * fixed phrase and the random figure from calculateSpareFlux.
	 */
	public String buildFlowMessage(long flow, long realFlow, int mOpType) {

		String flowStr = "";

		// 传输流量小于1则不显示节省流量
		if (realFlow / 1024 < 1) {
			return flowStr;
		}

		// When the app language is "ro", the action word is lowercased with the default locale
		// before it goes into the template.
		String res = getMimeTypeMessage(mOpType);

		// 节省流量描述 包括上传和下载
		if (Messagebuilder.isLanguage(ApplicationUtil.getAppContext(), "ro")) {
			// 整体转为小写
			res = res.toLowerCase(Locale.getDefault());
		}
		flowStr = getString(R.string.tip_zip_message, res, getLargeUnit(realFlow), getString(R.string.common_save_flow_same_app), calculateSpareFlux());

		return flowStr;
	}

	protected String getMimeTypeMessage(int mOpType) {
		return (mOpType == 1 ? getString(R.string.action_backup) : getString(R.string.action_recovery));
	}

	protected String getLargeUnit(long realFlow) {
		return Devices.toLargeUnit(realFlow, 0);
	}

	/**
	 * 模拟计算一个80到90之间的数字
	 */
	protected static String calculateSpareFlux() {
		// Math.round maps random()*10 to 0..10, so the result spans 80 to 90 inclusive and changes
		// on every call. For example, 0.46 becomes 4.6, rounds to 5 and gives "85".
		return String.valueOf(Math.round(Math.random() * 10) + 80);
	}

	/**
	 * Gives the success header for a type and direction. Type 6 uses resources without the _3
	 * suffix, and unknown types give null.
	 */
	public String getSuccessMessageHeader(int taskType, int mOpType) {
		if (taskType == 0) { // 联系人
			return (mOpType == 1 ? getString(R.string.tip_contact_cloud_3) : getString(R.string.tip_contact_phone_3));
		} else if (taskType == 1) {
			return (mOpType == 1 ? getString(R.string.tip_sms_cloud_3) : getString(R.string.tip_sms_phone_3));
		} else if (taskType == 2) {
			return (mOpType == 1 ? getString(R.string.tip_calllog_cloud_3) : getString(R.string.tip_calllog_phone_3));
		} else if (taskType == 6) {
			return (mOpType == 1 ? getString(R.string.tip_mms_cloud) : getString(R.string.tip_mms_phone));
		}
		return null;
	}

	public String getGroupSuccessMessageHeader(int mOpType) {
		return (mOpType == 1 ? getString(R.string.tip_group_cloud_3) : getString(R.string.tip_group_phone_3));
	}

	/**
	 * Uppercases only a leading lowercase character, and null or empty input gives "". For
	 * example, "backup done" becomes "Backup done", while "Backup" is returned unchanged.
	 */
	public static String toUpperCaseFirst(CharSequence charSequence) {
		if (charSequence == null || charSequence.length() == 0) return "";

		StringBuilder buff = new StringBuilder(charSequence);
		char c = buff.charAt(0);
		if (Character.isLowerCase(c)) {
			String b = String.valueOf(Character.toUpperCase(c));
			buff.replace(0, 1, b);
		}
		return buff.toString();
	}

}
