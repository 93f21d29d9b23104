/*
 * Wraps account library calls that get a service token for a realm. Blocking checks run on worker
 * threads, and results reach the Callback on the activity's UI thread. hasLogin reads a stored
 * token in the background and falls back to interactive login on the UI thread. validateLogin only
 * checks online status, and autoRegisterAndLogin starts a one-key login. A volatile cancel flag,
 * set by cancel(), turns later results into CODE_ERROR_CANCEL. Results routed through
 * onSuccessProxy or onFailProxy also start a thread that deletes SMS whose body begins "SMSREG ".
 * No callback is posted once the activity is null or finishing.
 */
package com.lenovo.leos.cloud.sync.row.common.authenticator;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.smsv2.dao.SmsDaoV2;
import com.lenovo.lsf.lenovoid.LOGIN_STATUS;
import com.lenovo.lsf.lenovoid.LenovoIDApi;
import com.lenovo.lsf.lenovoid.OnAuthenListener;

/**
 * 封装各种证书查询操作
 * <p>
 * 第三方和LenovoId的交互
 * </p>
 * 
 */
public class LoginAuthenticator {
	private static final String TAG = "butnet";

	private Activity activity;

	/**
	 * Written by the caller's thread and read by worker and listener threads, hence volatile.
	 */
	private volatile boolean cancel = false;

	public static final int CODE_SUCCESS = 0;
	public static final int CODE_ERROR_CONNECT = 1;
	public static final int CODE_ERROR_CANCEL = 2;
	public static final int CODE_ERROR_SERVER = 3;
	public static final int CODE_ERROR_NONE = 4;

	public LoginAuthenticator(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Runs on the UI thread, posted by onLoginProxy. Without a network it reports
	 * CODE_ERROR_CONNECT directly, skipping the proxy and so skipping SMS cleanup.
	 */
	private void loginRequired(final String realmId, final Callback callback) {
		Log.d(TAG, "loginRequired");
		final boolean isNetworkOk = Utility.isNetworkConnected(activity);
		if (!isNetworkOk) {
			callback.onFail(CODE_ERROR_CONNECT, "");
		} else {
			LenovoIDApi.getStData(activity, realmId,
					new OnAuthenListener() {

						@Override
						public void onFinished(boolean success_flag, String lpsust) {
							Log.d(TAG, "PsAuthenServiceL.getStData method onFinished, getStData ok = " + success_flag
									+ ",lpsust present =" + (lpsust != null));
							onLsfLoginFinish(realmId, callback, success_flag, lpsust);
						}

					}, false);
		}
	}

	private void onLsfLoginFinish(final String realmId, final Callback callback, boolean success_flag, String lpsust) {
		// A cancel flag set while the login UI was open wins over any result, as does a token
		// equal to the literal "cancel".
		if (cancel || "cancel".equals(lpsust)) {
			onFailProxy(CODE_ERROR_CANCEL, "", callback);
		} else {
			if (success_flag) {
				onSuccessProxy(lpsust, realmId, callback);
			} else {
				// A null error string is replaced by "" so that onFail never receives null from
				// this path.
				String errMsg = LenovoIDApi.getLastErrorString(activity);
				if(null == errMsg){
					errMsg = "";
				}
				onFailProxy(CODE_ERROR_SERVER, errMsg, callback);
			}
		}
	}

	/**
	 * 验证是否有登录成功的证书数据
	 * 
	 * @param callback
	 *            获取成功与否的回调
	 * @param reamlId
	 */
	public void hasLogin(String reamlId, final Callback callback) {
		// Clears any earlier cancel so that it does not affect this new request. An empty realm
		// falls back to a built-in default.
		cancel = false;
		if (TextUtils.isEmpty(reamlId))
			reamlId = "contact.cloud.lps.lenovo.com";
		final String rid = reamlId;
		new Thread() {
			public void run() {
				validateOrLogin(callback, rid);
			};
		}.start();
	}

	private boolean checkServerReachable() {
		boolean isReachable = true;
		try {
			// A thrown exception counts as unreachable, the same as a false result.
			if (!Utility.isServerReachable(activity)) {
				isReachable = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			isReachable = false;
		}

		if (!isReachable) {
			if (activity != null && !activity.isFinishing()) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The activity can finish between posting and running, so the check is
						// repeated before showing the dialog.
						if(activity == null || activity.isFinishing()){
							return;
						}
						Utility.getNetDialog(activity).show();
					}

				});
			}
		}
		return isReachable;
	}

	public boolean isAccountReady() {
		LOGIN_STATUS status = LenovoIDApi.getStatus(activity);
		// Only ONLINE counts as ready; every other status returns false.
		if (LOGIN_STATUS.ONLINE == status) {
			return true;
		}
		return false;
	}

	private void validateOrLogin(Callback callback, String rid) {
		// This blocking call runs on the worker thread started by hasLogin. cancel is checked
		// afterwards because the user may cancel while it waits.
		String lpsust = LenovoIDApi.getStData(activity, rid, false);
		if (cancel) {
			onFailProxy(CODE_ERROR_CANCEL, "", callback);
			return;
		}
		// A missing token, or one shorter than 10 characters, counts as not logged in. For
		// example, "abc" leads to interactive login.
		if (lpsust == null || lpsust.length() < 10) {
			onLoginProxy(callback, rid);
		} else {
			onSuccessProxy(lpsust, rid, callback);
		}
	}

	/**
	 * 判断第三方与LSF交互通道是否正常开启,不负责登录请求.
	 */
	public void validateLogin(String reamlId, final Callback callback) {
		cancel = false;
		if (TextUtils.isEmpty(reamlId))
			reamlId = "contact.cloud.lps.lenovo.com";
		final String rid = reamlId;
		new Thread() {
			public void run() {
				validate(callback, rid);
			};
		}.start();
	}

	protected void validate(Callback callback, String rid) {
		LOGIN_STATUS status = LenovoIDApi.getStatus(activity);
		if (cancel) { // 接到完成通知时，可能用户已经点了取消按钮
			onFailProxy(CODE_ERROR_CANCEL, "", callback);
			return;
		}
		// Any status other than OFFLINE is reported as success, with a null assertion, because no
		// token is fetched here.
		if (LOGIN_STATUS.OFFLINE == status) {
			onFailProxy(CODE_ERROR_NONE, "", callback);// 没有账号登录数据
		} else {
			onSuccessProxy(null, rid, callback);
		}
		return;
	}

	/**
	 * 直接注册并登录
	 * @param reamlId
	 * @param callback
	 */
	public void autoRegisterAndLogin(String reamlId, final Callback callback) {
		if (TextUtils.isEmpty(reamlId))
			reamlId = "contact.cloud.lps.lenovo.com";
		final String rid = reamlId;
		Thread thread = new Thread() {
			public void run() {
				if(activity == null || activity.isFinishing()){
					return;
				}
				// The worker thread only hops back to the UI thread, where the account library's
				// login UI is started.
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						registerAndLogin(rid, callback);
					}
				});;
			};
		};
		thread.start();
	}
	
	private void registerAndLogin(final String realmId, final Callback callback){
		Bundle param = new Bundle();
		// This flag asks the account library for one-key login. Its result goes through
		// onLsfLoginFinish, the same as interactive login.
		param.putBoolean("auto_onekey_login", true);
		LenovoIDApi.getStData(activity, realmId,
				new OnAuthenListener() {

					@Override
					public void onFinished(boolean success, String lpsust) {
						onLsfLoginFinish(realmId, callback, success, lpsust);
					}

				}, false, param);
	}
	
	protected void deleteLSFRegSms() {
		Thread deleteSms = new Thread() {
			@Override
			public void run() {
				// Stays -1 in the log if the delete throws.
				int delete = -1;
				try {
					delete = activity.getContentResolver().delete(
							SmsDaoV2.SMS_URI, "body like ?",
							new String[] { "SMSREG %" });
				} catch (Exception e) {
					Log.d(TAG, "DeleteLSFRegSms-Thread", e);
				} finally {
					Log.d(TAG, "delete SMS like 'SMSREG %' count: " + delete);
				}
			}
		};
		deleteSms.setName("DeleteLSFRegSms-Thread");
		deleteSms.start();
	}

	private void onSuccessProxy(final String assertion, final String realmId, final Callback callback) {
		// Cleanup starts even when the activity is finishing; only the callback is skipped in that
		// case.
		deleteLSFRegSms();
		if (activity != null && !activity.isFinishing()) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					callback.onSuccess(assertion, realmId);
				}

			});
		}
	}

	private void onFailProxy(final int error, final String errorMsg, final Callback callback) {
		// Same order as onSuccessProxy: SMS cleanup first, then the UI-thread callback if the
		// activity is still alive.
		deleteLSFRegSms();
		if (activity != null && !activity.isFinishing()) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					callback.onFail(error, errorMsg);
				}

			});
		}
	}

	public void onLoginProxy(final Callback callback, final String rid) {

		Log.d(TAG, "onLoginProxy");
		if (activity != null && !activity.isFinishing()) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					loginRequired(rid, callback);
				}

			});
		}
	}

	private void onServerUnReachable(final Callback callback) {
		if (activity != null && !activity.isFinishing()) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					callback.onServerUnReachable();
				}

			});
		}
	}

	public void cancel() {
		// Affects only results checked after this call; a token request already running is not
		// interrupted.
		cancel = true;
	}

	/**
	 * All three methods are invoked on the activity's UI thread.
	 */
	public static interface Callback {

		public void onSuccess(String assertion, String realmId);

		public void onFail(int error, String errorMsg);

		public void onServerUnReachable();
	}

}
