/*
 * Turns sync task outcomes (TaskInfo counts, result codes and merge counts) into localized summary
 * text, dialog titles and UserLog entries. newMessageBuilder picks a language-specific subclass
 * from the locale's language code; those subclasses override build or buildMessage and reuse the
 * rest. build assembles the count clauses, and buildWithHead, build(TaskInfo, Bundle),
 * buildMessage and buildSingleTaskMessage all feed into it. merge and buildMergeMessage add merge
 * notes, and the assembled strings pass through format to tidy spaces and commas.
 */
package com.lenovo.leos.cloud.sync.common.message;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.row.common.userlog.UserLog;
import com.lenovo.leos.cloud.sync.row.common.util.Devices;

import java.util.Locale;

public class Messagebuilder extends Builder {
	public final static String TAG = "Messagebuilder";
	
	protected Context context;

	protected Messagebuilder(Context context) {
		super(context.getResources());
		this.context = context;
	}

	/**
	 * English is checked first, then a fixed list of codes; any other language, Chinese included,
	 * gets this base class.
	 */
	public static Messagebuilder newMessageBuilder(Context context) {
		if (isEnglish(context)) {
			return new EnglishMessagebuilder(context);
		}
		if (isLanguage(context, "uk")) {// 乌克兰语
			return new UkrainianMessageBuilder(context);
		}else if (isLanguage(context, "fr")) {// 法语
			return new FrenchMessagebuilder(context);
		}else if (isLanguage(context, "ur")) {// 乌尔都语
			return new UrdunMessageBuilder(context);
		}else if (isLanguage(context, "hu")) {// 匈牙利语
			return new HuMessageBuilder(context);
		}else if(isLanguage(context, "in")){
			return new InMessageBuilder(context);
		}else if(isLanguage(context, "sl")){
			return new SlMessageBuilder(context);
		}else if(isLanguage(context, "ro")){
			return new RoMessageBuilder(context);
		}
		
		return new Messagebuilder(context);
	}

	/**
	 * Passes 0 for both type ids, so subclass branches keyed on them stay on their generic path.
	 */
	public String buildWithHead(String head, int add, int update, int del) {
		return build(head, 0, 0, add, update, del);
	}

	public String buildWithHead(String head, int add, int update, int del, int fail) {
		return build(head, 0, 0, add, update, del, fail);
	}
	public String build(TaskInfo info, Bundle b) {
		int countOfAdd = info.countOfAdd;
		int countOfUpdate = info.countOfUpdate;
		int countOfDel = info.countOfDel;
		return build("", info.taskType, info.operationType,countOfAdd,
				countOfUpdate, countOfDel);
	}

	public String replace(String message) {
		return message;
	}

	/**
	 * Requires at least three counts (add, update, delete) whenever their sum is nonzero; an
	 * optional fourth is the fail count. mode1ID and mOpType are not read here. A zero total gives
	 * the no-change text. Clauses are joined with ", " and each one after the first is lowercased,
	 * so counts (2, 1, 0) give the insert clause, then ", " and the lowercased update clause.
	 */
	public String build(String head, int mode1ID, int mOpType, int... counts) {
		int count = 0;
		for (int i : counts) {
			count += i;
		}
		String message;
		if (count == 0) {
			message = getString(R.string.result_nochange);
		} else {
			int add = counts[0];
			int edit = counts[1];
			int del = counts[2];
			StringBuffer buff = new StringBuffer();
			if (add > 0) {
				buff.append(getString(R.string.tip_insert_first_msg_3,
						Devices.getLocaleNum(add)));
			}
			if (edit > 0) {
				if (buff.length() == 0) {
					buff.append(getString(R.string.tip_update_first_msg_3,
							Devices.getLocaleNum(edit)));
				} else {
					buff.append(", ");
					buff.append(getString(R.string.tip_update_first_msg_3,
							Devices.getLocaleNum(edit)).toLowerCase(
							Locale.ENGLISH));
				}

			}
			if (del > 0) {

				if (buff.length() == 0) {
					buff.append(getString(R.string.tip_delete_first_msg_3,
							Devices.getLocaleNum(del)));
				} else {
					buff.append(", ");
					buff.append(getString(R.string.tip_delete_first_msg_3,
							Devices.getLocaleNum(del)).toLowerCase(
							Locale.ENGLISH));
				}

			}
			int countOfFail = 0;
			if (counts.length > 3) {
				countOfFail = counts[3];
			}

			if (countOfFail > 0) {
				if (buff.length() > 0) {
					buff.append(", ");
				}
				// The fail clause reuses the localised failed status string.
				buff.append(getString(R.string.result_failed)
						+ (isBlankLanguage(context) ? " " : "") + countOfFail);
			}
			// Chinese puts the head in front of the counts; every other language puts it after a
			// space.
			if (!TextUtils.isEmpty(head)) {
				if (isLanguage(context, "zh")) {
					buff.insert(0, head);
				} else {
					buff.append(" ");
					//英文head末尾些‘s’
					if (count > 1 && isLanguage(context, "en")) {
						String head_en=head.toLowerCase(Locale.ENGLISH).trim();
						buff.append(head_en);
						//处理下字尾已s或('s')结尾的
						if(!head_en.endsWith("s")&&!head_en.endsWith("(s)")){
							buff.append('s');
						}
					} else if (isLanguage(context, "ru")){
						// Russian messages carry no head
					}else {
						buff.append(head);
					}
				}
			}
			message = format(buff);
		}

		return message;

	}

	private int getCountLocalMergeMessage(int type) {
		int hintMsg = 0;
		if (type == 0) {
			hintMsg = R.string.tip_merg_contact_phone;
		} else if (type == 1) {
			hintMsg = R.string.tip_merg_sms_phone;
		} else if (type == 2) {
			hintMsg = R.string.tip_merg_calllog_phone;
		} else if (type == 6) {
			hintMsg = R.string.tip_merg_mms_phone;
		}
		return hintMsg;
	}

	private int getCountCloudMergeMessage(int type) {
		int hintMsg = 0;
		if (type == 0) {
			hintMsg = R.string.tip_merg_contact_cloud;
		} else if (type == 1) {
			hintMsg = R.string.tip_merg_sms_cloud;
		} else if (type == 2) {
			hintMsg = R.string.tip_merg_calllog_cloud;
		} else if (type == 6) {
			hintMsg = R.string.tip_merg_mms_cloud;
		}
		return hintMsg;
	}

	protected boolean needShowFlow(TaskInfo info) {
		// Flow is shown only for a successful task with a positive realFlow or flow and at least
		// one add, delete or update.
		return info.result == 0
				&& (info.realFlow > 0 || info.flow > 0)
				&& (info.countOfAdd > 0 || info.countOfDel > 0 || info.countOfUpdate > 0);
	}

	/**
	 * Starts from a failed, zero-flux, no-change log and overwrites fields according to the result
	 * code. The status description is built from resource ids for the task type, the direction
	 * (operationType 1 is backup, anything else recovery) and the status.
	 */
	public UserLog buildUserLog(TaskInfo info, Bundle b) {
		UserLog log = new UserLog();
		log.setSuccess(false);
		log.setFlux(getLargeUnit(0));
		log.setOperate(getString(R.string.result_nochange));

		int type = 0;
		if (info.taskType == 0) {
			type = R.string.head_contact;
		} else if (info.taskType == 1) {
			type = R.string.head_sms;
		} else if (info.taskType == 2) {
			type = R.string.head_calllog;
		} else if (info.taskType == 3) {
			type = R.string.head_app;
		} else if (info.taskType == 6) {
			type = R.string.head_mms;
		} else if (info.taskType == 7) {
			type = R.string.head_doc;
		} else if (info.taskType == 8) {
			type = R.string.head_calendar;
		}
		
		int mode2 = 0;
		if (info.operationType == 1) {
			mode2 = R.string.action_backup;
		} else {
			mode2 = R.string.action_recovery;
		}

		int status = R.string.result_failed;
		// Code 0 marks success and fills flux and the operation text from build; 1 marks
		// cancellation. Codes 100 and 110 mark success but keep the failed status text, and the
		// listed error codes or any other value keep the failed defaults.
		switch (info.result) {
		case 0:
			status = R.string.result_success;
			log.setSuccess(true);
			if (needShowFlow(info)) {
				// A positive realFlow is preferred over flow.
				log.setFlux(getLargeUnit(info.realFlow > 0 ? info.realFlow: info.flow));
			}
			log.setOperate(build(info, b));
			break;
		case 1:
			status = R.string.result_cancel;
			log.setCanceled(true);
			break;
		case -3:
		case -2:
		case 2:
		case 3:
		case 4:
			break;

		case 100:
		case 110:
			log.setSuccess(true);
			break;
		default:
			break;
		}
		// Czech contact logs order type, status and direction without the left/right strings; all
		// others read direction, left, type, right, status.
		if (isLanguage(context, "cs")&&info.taskType==0) {
			log.setStatusDescription(merge(type,status, mode2 ));
		}else {
			log.setStatusDescription(merge(mode2, R.string.left, type,R.string.right,status));
		}
		return log;
	}

	@Deprecated
	public String merge(int... resources) {
		// Each argument under 100000 is printed as a number and larger ones are read as string
		// resources, so counts and resource ids can be mixed, as in merge(id, 5, id2). Text is
		// lowercased in the default locale except an exact "SMS". Languages in isBlankLanguage get
		// a space after every piece.
		boolean space = isBlankLanguage(context);
		StringBuffer buff = new StringBuffer();
		for (int i : resources) {
			String value = null;
			if (i < 100000) {
				value = Integer.toString(i);
			} else {
				value = getString(i);
			}
			if (!"SMS".equals(value)) {
				value = value.toLowerCase(Locale.getDefault());
			}
			if (space) {
				buff.append(value).append(" ");
			} else {
				buff.append(value);
			}

		}
		return format(buff);
	}

	/**
	 * Languages that separate words with spaces; for the rest, such as Chinese, pieces are
	 * concatenated directly.
	 */
	public static boolean isBlankLanguage(Context context) {
		return isLanguage(context, "sl", "en", "cs", "fr", "de", "ar", "es",
				"in", "it", "ms", "pt", "ro", "uk", "vi","ru","bg","sr","el","hu");
	}

	public static boolean isLanguage(Context context, String... langs) {
		// Compares only the language part of the current configuration locale, so regional
		// variants match their base code; returns true on the first match.
		String lang = context.getResources().getConfiguration().locale
				.getLanguage();
		boolean isError = false;
		for (String value : langs) {
			if (TextUtils.equals(lang, value)) {
				isError = true;
				break;
			}
		}
		return isError;
	}

	public static boolean isEnglish(Context context) {
		return isLanguage(context, "en");
	}

	public String format(Object obj) {
		// Collapses runs of spaces and of commas to one each, then drops a single trailing comma
		// or semicolon: "3 added  ,, 2 deleted," becomes "3 added , 2 deleted".
		return obj.toString().replaceAll("[ ]+", " ").replaceAll("[,]+", ",")
				.replaceAll("[,;]$", "");
	}

	/**
	 * Skips unchecked tasks. Each checked task adds a line that starts with a newline, and gets a
	 * type label only when more than one task is passed. Merge notes are joined with commas, the
	 * trailing comma is removed, and the notes are placed after a blank line.
	 */
	public String buildResultMessage(TaskInfo... infos) {
		StringBuilder message = new StringBuilder();
		StringBuilder mergeMessage = new StringBuilder();
		int totalFlow = 0;
		int totalRealFlow = 0;
		int operationType = 0;
		String[] values = null;
		boolean buildLeading = infos.length > 1;

		for (TaskInfo info : infos) {
			if (!info.checked) {
				continue;
			}
			operationType = info.operationType;

			if (needShowFlow(info)) {
			}
			values = buildSingleTaskMessage(info, buildLeading);
			message.append('\n').append(values[0]);
			if (!TextUtils.isEmpty(values[1])) {
				mergeMessage.append(values[1]).append(',');
			}
			totalFlow += info.flow;
			totalRealFlow += info.realFlow;
		}
		if (mergeMessage.length() > 1) {
			mergeMessage.deleteCharAt(mergeMessage.length() - 1);
			message.append('\n').append('\n').append(mergeMessage);
		}

		return message.append('\n') .toString();
	}

	/**
	 * Returns the task line and its merge note; a failed task gets the error tip and an empty
	 * merge note. Passes a null Bundle to build, which that overload does not read.
	 */
	private String[] buildSingleTaskMessage(TaskInfo info, boolean buildLeading) {
		int result = info.result;
		int countOfLocalMerge = info.countOfLocalMerge;
		int countOfCloudMerge = info.countOfCloudMerge;
		int taskType = info.taskType;
		StringBuilder message = new StringBuilder();
		StringBuilder mergeMessage = new StringBuilder();
		if (buildLeading) {
			switch (taskType) {
			case 0:
				message.append(context.getString(R.string.contact_text));
				break;
			case 2:
				message.append(context.getString(R.string.calllog_text));
				break;
			case 1:
				message.append(context.getString(R.string.sms_text));
				break;
			case 6:
				message.append(context.getString(R.string.mms_text));
				break;
			default:
				break;
			}
			message.append(": ");
		}
		if (result == 0) {
			message.append(build(info, null));
			mergeMessage.append(buildMergeMessage(taskType, countOfLocalMerge,countOfCloudMerge));
		} else {
			message.append(getErrorTipMessage(result, taskType, info.operationType));
		}
		return new String[] { message.toString(), mergeMessage.toString() };
	}

	/**
	 * The local merge note comes first, then a newline, then the cloud note; the newline is added
	 * only when the local note is non-empty.
	 */
	protected String buildMergeMessage(int taskType, int countOfLocalMerge,
			int countOfCloudMerge) {
		StringBuffer mergeMessage = new StringBuffer();
		if (countOfLocalMerge > 0) {
			int messageId = getCountLocalMergeMessage(taskType);
			mergeMessage.append(merge(messageId, countOfLocalMerge,R.string.tip_merg_last_msg));
		}
		if (mergeMessage.length() > 0) {
			mergeMessage.append( "\n");
		}
		if (countOfCloudMerge > 0) {
			int messageId = getCountCloudMergeMessage(taskType);
			mergeMessage.append(merge(messageId, countOfCloudMerge,R.string.tip_merg_last_msg));
		}
		return mergeMessage.toString();
	}


	// any checked task that did not succeed turns the overall result into -1
	private int getResult(TaskInfo... infos) {
		int result=infos[0].result;
		if (infos.length>0) {
			for (TaskInfo info : infos) {
				if (info.checked&&info.result!=0) {
					result=-1;
				}
			}
		}
		return result;
	}
	
	/**
	 * Result -1 from getResult (some checked task failed) and codes 100 and 110 give a "finished"
	 * title, and 0 gives the success title. Codes outside the switch return null. The direction
	 * follows the first task's operationType.
	 */
	public String buildResultTitle(TaskInfo... infos) {
		String title = null;
		int operationType = infos[0].operationType;
		int result= getResult(infos);
		boolean isBackup = operationType == 1;
		int resId = 0;
		switch (result) {
		case 4:
			resId = R.string.dialog_authorization_error_title;
			break;
		case -3:
			resId = R.string.network_slow_message;
			break;
		case 0:
			if (isBackup) {
				resId = R.string.backup_dialog_succsee_title;
			} else {
				resId = R.string.regain_dialog_succsee_title;
			}
			break;
		case -1:
		case 100:
		case 110:
			if (isBackup) {
				resId = R.string.dialog_backup_finish_title;
			} else {
				resId = R.string.dialog_regain_finish_title;
			}
			break;

		default:
			return title;
		}
		title = getString(resId);
		return title;
	}
	
	
	/**
	 * Relies on buildMessage, which subclasses may override. Its second element, the group
	 * summary, is placed after a blank line, and the whole text goes through format.
	 */
	public String buildContactResultMessage(TaskInfo info,Bundle b){
		StringBuffer message = new StringBuffer();
		StringBuffer mergeMessage = new StringBuffer();
		String[] values = null;
		values = buildMessage(info, b);
		message.append('\n').append(values[0]);
		if (!TextUtils.isEmpty(values[1])) {
			mergeMessage.append(values[1]).append(',');
		}
		if (mergeMessage.length() > 1) {
			mergeMessage.deleteCharAt(mergeMessage.length() - 1);
			message.append('\n').append('\n').append(mergeMessage);
		}
		message.append('\n');
		return format(message);
	}

	/**
	 * Needs a non-null Bundle for the group counts, which default to 0. Unlike build(TaskInfo,
	 * Bundle), this includes the failed count and always requests a header, then goes through
	 * buildWithHead.
	 */
	protected String[] buildMessage(TaskInfo info, Bundle b) {
		int result = info.result;
		int countOfAdd = info.countOfAdd;
		int countOfUpdate = info.countOfUpdate;
		int countOfDel = info.countOfDel;
		int countOfFail = info.countOfFailed;
		int countOfLocalMerge = info.countOfLocalMerge;
		int countOfCloudMerge = info.countOfCloudMerge;

		int taskType = info.taskType;

		int countOfGroupAdd = b.getInt("countOfGroupAdd", 0);
		int countOfGroupUpdate = b.getInt("countOfGroupUpdate", 0);
		int countOfGroupDel = b.getInt("countOfGroupDelete", 0);

		StringBuffer buff = new StringBuffer();
		StringBuffer merginBuff = new StringBuffer();
		StringBuffer groupBuff = new StringBuffer();
		if (result == 0) {
			if (countOfAdd + countOfDel + countOfUpdate+countOfFail > 0) {
				String head = "";
					head = getSuccessMessageHeader(taskType, info.operationType);
				buff.append(buildWithHead(head,countOfAdd, countOfUpdate, countOfDel,countOfFail));
			} else {
				buff.append(getDataNoChangeMessage(taskType, info.operationType));
			}

			merginBuff.append(buildMergeMessage(taskType, countOfLocalMerge,
					countOfCloudMerge));

			if (merginBuff.length() > 0) {
				if (buff.length() > 0) {
					buff.append("\n");
				}
				buff.append(merginBuff);
			}

			// Group counts produce a separate summary returned as the second element, never mixed
			// into the main text.
			if (countOfGroupAdd + countOfGroupUpdate + countOfGroupDel > 0) {
				String head = getGroupSuccessMessageHeader(info.operationType);
				groupBuff.append(buildWithHead(head,countOfGroupAdd, countOfGroupUpdate, countOfGroupDel));
			}
		} else {
			buff.append(getErrorTipMessage(result, taskType, info.operationType));
		}
		return new String[] { buff.toString(), groupBuff.toString() };
	}
}
