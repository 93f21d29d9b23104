/*
 * Turns an operation result Bundle into a user-facing string. buildResultMessage reads the int
 * under "result", picks a message by code, then trims stray separators. Subclasses change the
 * wording by overriding the protected hooks such as buildOKMessage or
 * buildSTAuthorizationExceptionMessage, while the private code switch and the trimming stay
 * shared. taskType 1 selects the backup resource of each pair, and any other value selects the
 * restore one.
 */
package com.lenovo.leos.cloud.sync.row.onekey.manager.builder.impl;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.common.message.Messagebuilder;
import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.onekey.manager.builder.IMessageBuilder;

public class BaseMessageBuilder implements IMessageBuilder {

	protected int taskType;
	protected Context context;
	/**
	 * Shared formatter that renders add, update and delete counts after a head string; it is
	 * created once per instance from the same Context.
	 */
	protected Messagebuilder builder;

	public BaseMessageBuilder(Context context, int taskType) {
		this.taskType = taskType;
		this.context = context;
		this.builder = Messagebuilder.newMessageBuilder(context);
	}

	/** {@inheritDoc} */
	public String buildResultMessage(Bundle bundle) {
		String ret = this.innerBuildResultMessage(bundle);
		// A null message passes through untouched; otherwise separators a subclass leaves at
		// either end are removed, e.g. "X, " becomes "X".
		if(ret != null){
			// strip leading and trailing whitespace and commas
			ret = ret.replaceAll("(^[ \t\n,]+)|([ \t\n,]+$)", "");
		}
		return ret;
	}

	private String innerBuildResultMessage(Bundle bundle) {
		String message = null;

		// Bundle.getInt yields 0 when the key is absent, so a bundle without "result" is treated
		// as success and goes to buildOKMessage.
		int code = bundle.getInt("result");
		// Several codes share one message: 5, -2 and 500 give the service error, -3, 3 and 6 the
		// no-network text, and 501 and 503 the no-space text. Any code not listed gets the
		// undefined system error.
		switch (code) {
		case 0:
			message = this.buildOKMessage(bundle);
			break;
		case 5:
		case -2:
		case 500:
			message = this.getServiceErrorMessage();
			break;
		case 4:
			message = buildSTAuthorizationExceptionMessage();
			break;
		case -3:
		case 3:
		case 6:
			message = context.getString(R.string.net_not_connect);
			break;
		case 1:
			message = context.getString(R.string.cancel);
			break;
		case 100:
			message = this.buildNoOperateMessage();
			break;
		case 110:
			message = this.buildNoDataMessage();
			break;
		case 501:
		case 503:
			message = this.buildNospaceMessage(bundle);
			break;
		case 502:
			message = this.buildExceedMessage(bundle);
			break;
		case 504:
			message = this.buildFormatMessage(bundle);
			break;
		case 505:
			message = this.context.getString(R.string.onekey_resource_not_found);
			break;
		default:
			message = this.getSystemErrorMessage();
			break;
		}
		return message;
	}

	protected String buildSTAuthorizationExceptionMessage() {
		return context.getString(R.string.dialog_authorization_error_message);
	}

	/**
	 * The partial counts, if any, are joined to the resource text with no separator; the format
	 * and limit messages below work the same way.
	 */
	private String buildNospaceMessage(Bundle bundle) {
		return buildPartialOKMessage(bundle)
				+ context.getString(R.string.no_sdcard);
	}

	private String buildFormatMessage(Bundle bundle) {
		return buildPartialOKMessage(bundle)
				+ context.getString(R.string.photo_finish_dialog_format_fail);
	}

	private String buildExceedMessage(Bundle bundle) {
		return buildPartialOKMessage(bundle)
				+ context.getString(R.string.photo_finish_dialog_out_limit);
	}

	protected String buildPartialOKMessage(Bundle paramObject) {
		int countOfAdd = paramObject.getInt("countOfAdd");
		int countOfUpdate = paramObject.getInt("countOfUpdate");
		int countOfDel = paramObject.getInt("countOfDel");

		StringBuilder info = new StringBuilder();
		// A zero sum skips the formatter, and a result of one character or less is dropped, so the
		// prefix is then empty.
		if (countOfAdd + countOfDel + countOfUpdate > 0) {
			info.append(this.builder.buildWithHead("", countOfAdd, countOfUpdate, countOfDel));
		}
		if (info.length() > 1) {
			return info.toString();
		} else {
			return "";
		}
	}

	protected String getSystemErrorMessage() {
		return taskType == 1 ? context
				.getString(R.string.onekey_error_undefined_backup) : context
				.getString(R.string.onekey_error_undefined_restore);
	}

	private String getServiceErrorMessage() {
		return taskType == 1 ? context
				.getString(R.string.onekey_error_undefined_backup_service)
				: context
						.getString(R.string.onekey_error_undefined_restore_service);
	}


	protected String buildNoOperateMessage() {
		return taskType == 1 ? context
				.getString(R.string.onekey_no_operate_backup) : context
				.getString(R.string.onekey_no_operate_restore);
	}

	/**
	 * Uses the same resources as buildNoOperateMessage, so codes 100 and 110 read the same unless
	 * a subclass overrides one of them.
	 */
	protected String buildNoDataMessage() {
		return taskType == 1 ? context
				.getString(R.string.onekey_no_operate_backup) : context
				.getString(R.string.onekey_no_operate_restore);
	}

	protected String buildOKMessage(Bundle paramObject) {
		int countOfAdd = paramObject.getInt("countOfAdd");
		int countOfUpdate = paramObject.getInt("countOfUpdate");
		int countOfDel = paramObject.getInt("countOfDel");

		StringBuilder info = new StringBuilder();
		// When all three counts are zero, no-operation text is reported instead of an empty count
		// line.
		if (countOfAdd + countOfDel + countOfUpdate == 0) {
			info.append(this.taskType == 1 ? context
					.getString(R.string.onekey_no_operate_backup) : context
					.getString(R.string.onekey_no_operate_restore));
		} else {
			info.append(this.builder.buildWithHead("", countOfAdd, countOfUpdate,
					countOfDel));
		}
		return info.toString();
	}

	protected String getModuleName() {
		return "";
	}
}
