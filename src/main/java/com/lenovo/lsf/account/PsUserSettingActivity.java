/*
 * A pass-through activity that works out which account is signed in, opens either an account-info
 * screen or the login screen, and then finishes itself. onCreate collects the account and caller
 * details from the intent and local stores into fields. onResume reads those fields to build the
 * forwarding intent, so it depends on onCreate having run first. The caller's package and
 * signature come from the intent, or are derived from the source extra when both are missing.
 */
package com.lenovo.lsf.account;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.lsf.lenovoid.data.AccountDataHelper;
import com.lenovo.lsf.lenovoid.ui.AccountInfoActivity;
import com.lenovo.lsf.lenovoid.ui.ApkAccountInfoActivity;
import com.lenovo.lsf.lenovoid.ui.PsLoginActivity;
import com.lenovo.lsf.lenovoid.userauth.LocalUserStore;
import com.lenovo.lsf.lenovoid.userauth.UserNameStore;
import com.lenovo.lsf.lenovoid.utility.SignatureUtils;
import com.lenovo.lsf.lenovoid.utility.SourceTracker;
import com.lenovo.lsf.lenovoid.utility.AppLogger;

/**
 * 此activity用来处理需要在其他应用中跳转到open平台应用中的action 这些action可以都是这个类来处理。
 * 
 */
public class PsUserSettingActivity extends Activity {

	private String rid = null;
	private String currentAccount = null;
	private Account account = null;
	private String callAppName = null;

	private String packageName;
	private String appSign;

	private String source = null;

	protected boolean isUserCenter = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		try {
			// The account extra may be a String or an Account parcel. Reading it as a String first
			// and then as a parcel covers both forms.
			currentAccount = intent.getStringExtra("account");
		} catch (Exception e) {
			AppLogger.log("PsUserSettingActivity",
					e.toString());
		}
		if (currentAccount == null) {
			try {
				account = intent.getParcelableExtra("account");
				if (account != null) {
					currentAccount = AccountDataHelper.getInstance()
							.getUserData(this, "LenovoUser", "UserName",
									account);
				}
			} catch (Exception e) {
				AppLogger.log("PsUserSettingActivity",
						e.toString());
			}
			if (currentAccount == null) {
				// When the intent names no account, the locally stored user name is used instead,
				// from a store chosen by isApkMode.
				if (SignatureUtils.isApkMode(this)) {
					currentAccount = UserNameStore.getUserName(this);
				} else {
					currentAccount = LocalUserStore.getUserName(this);
				}
			}
		}
		
		callAppName = intent.getStringExtra("appName");
		packageName = intent.getStringExtra("appPackageName");
		appSign = intent.getStringExtra("appSign");
		source = intent.getStringExtra("source");
		if(!TextUtils.isEmpty(source)){
			SourceTracker.setSource(source);
			// Example: source "abcdefghcom.example.app-x" has first part
			// "abcdefghcom.example.app". Its text after the first eight characters,
			// "com.example.app", becomes the package name, and that package's signature is then
			// read.
			if(packageName == null && appSign == null){
				String[] sources = source.split("-");
				if(sources != null && sources.length >= 2 && sources[0].length() >= 8){
					packageName = sources[0].substring(8);
					appSign = getAppSignature();
				}
			}
		}
		rid = intent.getStringExtra("rid");
		AppLogger.log("PsUserSettingActivity",
				"mCallAppname = " + callAppName);
		AppLogger.log("PsUserSettingActivity",
				"mPackageName = " + packageName);
		AppLogger.log("PsUserSettingActivity",
				"mAppSign = " + appSign);
		AppLogger.log("PsUserSettingActivity",
				"source = " + source);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// A known account goes to an info screen. Otherwise the login screen also receives the
		// caller's package, signature and name.
		if (currentAccount != null) {
			Intent intent;
			// isUserCenter is never set in this class, so it stays false unless a subclass changes
			// it.
			if(isUserCenter){
				intent = new Intent(this, ApkAccountInfoActivity.class);
			} else {
				intent = new Intent(this, AccountInfoActivity.class);
			}
			
			intent.putExtra("rid", rid);
			intent.putExtra("isuercenter", isUserCenter);
			intent.putExtra("current_account", currentAccount);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			// Finishing right after the start keeps this activity off the back stack.
			finish();
		} else {
			Intent intent = new Intent(this, PsLoginActivity.class);
			intent.putExtra("rid", rid);
			intent.putExtra("isuercenter", isUserCenter);
			intent.putExtra("appPackageName", packageName);
			intent.putExtra("appSign", appSign);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("CallPackageName",callAppName);
			startActivity(intent);
			finish();
		}
	}
	
	/**
	 * Only the first signing certificate is encoded. Any failure, such as an unknown package,
	 * returns null.
	 */
	private String getAppSignature() {
        String callSign = null;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
            callSign = SignatureUtils.encodeSignature(packageInfo.signatures[0]
                    .toByteArray());
        } catch (Exception e) {
        }
        return callSign;
    }

}
