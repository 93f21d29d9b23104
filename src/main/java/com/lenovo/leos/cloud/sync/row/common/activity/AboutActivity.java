/*
 * Shows an about screen: the app's version name and version code, a row that opens a market page
 * through V5ConfKt.openGPMarket, and a row that starts an email compose screen. The top bar's left
 * button closes the activity. Lookup and launch failures are caught and printed or logged, so none
 * of them ends the activity.
 */
package com.lenovo.leos.cloud.sync.row.common.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.common.message.Builder;
import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.compnent.MainTopBar;
import com.lenovo.leos.cloud.sync.row.v5.V5ConfKt;

public class AboutActivity extends SyncReaperActivity{
    public final static String TAG = "AboutActivity";
    
    protected  MainTopBar _mainTopBar;
    
    private ProgressDialog loadingDialog;

    /**
     * Returns the package's versionName, or "0.1.0" when that is null or empty; if the package
     * lookup throws, the initial value is returned unchanged.
     */
    private String getAppVersionName() {
    	String version = "";
		try {
			PackageManager packageManager = getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
			version = packInfo.versionName;
			if (version == null || version.length() <= 0) {
				version = "0.1.0";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setActivityName("setAbout");
        setContentView(R.layout.about_info2);
        
        initMainTopBar();
        
        // Built without a title and not cancelable, so the back key can't dismiss it.
        loadingDialog = new ProgressDialog(this);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.setMessage("Loading...");
        loadingDialog.setCancelable(false);

        TextView about_version = (TextView) findViewById(R.id.about_version);
		about_version.setText(getAppVersionName());
        
		findViewById(R.id.update_version_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Caught so that a failing market launch is only printed.
				try {
				    V5ConfKt.openGPMarket(AboutActivity.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		findViewById(R.id.contact_us_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// ACTION_SENDTO with a mailto URI asks for an email app; if none is installed,
					// startActivity throws ActivityNotFoundException, which the catch absorbs.
					Intent intenttest = new Intent(Intent.ACTION_SENDTO);
					intenttest.setData(Uri.parse("mailto:support@mail.example"));
					startActivity(intenttest);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

        try {
            PackageManager packageManager = this.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
            int versionCode = packageInfo.versionCode;
            TextView about_versionCode = (TextView) this.findViewById(R.id.about_versionCode);
            // The string concatenation selects the CharSequence overload of setText; passing the
            // int alone would be read as a string resource id.
            about_versionCode.setText("" + versionCode);
            
        } catch (Exception e) {
            // Only logged; the view then keeps its layout text.
            Log.d(TAG, "set version code exception:" + e.getMessage());
        }
    }
   
    protected void initMainTopBar() {
        this._mainTopBar = (MainTopBar) this.findViewById(R.id.mainTopBar);
        this._mainTopBar.initInflater();
        // The setting title is passed through Builder.toUpperCaseFirst before it is shown.
        this._mainTopBar.setTitle(Builder.toUpperCaseFirst(getString(R.string.setting_about)));
        //左按钮触发事件设定
        _mainTopBar.setOnClickLeftListener(true, new View.OnClickListener() {

            @Override
            public void onClick(View clickTarget) {
                finish();
            }
        },R.string.lesync_common_top_bar_left_button);
    }
}
