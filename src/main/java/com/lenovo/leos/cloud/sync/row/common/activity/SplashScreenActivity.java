/*
 * Shows a loading screen that holds entry to the main activity until the EULA is agreed, then
 * launches the main activity after a one-second delay. onCreate continues at once when agreement
 * is already stored; otherwise it shows the EULA panel, and its button stores agreement before
 * continuing. lazyEnterMain either forwards straight to the main activity when the shared
 * AppInitWork flags say the UI is running and main has started, or it marks the UI running and
 * calls checkPermissionsFinish when no dangerous permissions are pending. The delayed task records
 * first-run settings once per version code, starts the main activity, and probes SMS write
 * permission on a background thread.
 */
package com.lenovo.leos.cloud.sync.row.common.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.common.message.Messagebuilder;
import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.Config;
import com.lenovo.leos.cloud.sync.row.common.auto.Activation;
import com.lenovo.leos.cloud.sync.row.common.auto.AppInitWork;
import com.lenovo.leos.cloud.sync.row.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.row.common.util.Devices;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.row.sms.util.SmsUtil;
import com.lenovo.leos.cloud.sync.row.v5.IAsyncResult;
import com.lenovo.leos.cloud.sync.row.v5.V5Conf;
import com.lenovo.leos.cloud.sync.row.v5.V5ConfKt;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SplashScreenActivity extends SyncReaperActivity {

    public static final String PREFERENCE_NAME = "sync_helper_preference";
    private Context context;
    /**
     * Formats the install time in reaperInstall; Locale.ENGLISH keeps the output digits and text
     * the same whatever the device locale is.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    public static final String AUTO_CREATED_SHORTCUT = "auto_created_shorcut";
    public static final String SHOW_INTRODUCE = "show_introduce";
    public static final String DATE_STYLE = "yyyyMMdd";
    public static final String TAG = "SplashScreenActivity";

    private TextView policy_txt;
    private TextView enter_btn;
    private View eula_pan;

    @Override
    public void onBackPressed() {
        // Back only closes the splash while the EULA is unagreed; without a super call, back does
        // nothing once agreement exists, so the pending launch is not cut short.
        if (!V5Conf.INSTANCE.isEulaAgreed(this)) {
            finish();
        }
    }

    /**
     * Copies every extra from the intent that opened this screen, so the main activity receives
     * the same data; with no intent or no extras it gets a bare intent.
     */
    protected Intent createMainActivityIntent() {
        Intent startMainIntent = new Intent(this, Config.mainActivity);
        Intent transmitIntent = getIntent();
        if (transmitIntent != null) {
            Bundle bundle = transmitIntent.getExtras();
            if (bundle != null) {
                startMainIntent.putExtras(bundle);
            }
        }
        return startMainIntent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        nopermissionCheckOnCreate(savedInstanceState);
        context = this.getApplicationContext();
        final AppInitWork appInitWork = AppInitWork.getInstance(context);
        Messagebuilder.isLanguage(context, "zh", "en");
        setContentView(R.layout.main_loading);

        findViews();

        if (V5Conf.INSTANCE.isEulaAgreed(this)) {
            lazyEnterMain(appInitWork);
        } else {
            eula_pan.setVisibility(View.VISIBLE);
            enter_btn.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View view) {
                     // Disabling the button first stops a double tap from running lazyEnterMain
                     // twice, which would post two delayed launches.
                     view.setEnabled(false);
                     V5Conf.INSTANCE.setEulaAgreed(SplashScreenActivity.this, true);
                     lazyEnterMain(appInitWork);
                 }
            });

            // The callback gets the identifier of the tapped link in the HTML; only
            // "terms-and-privacy-policy" opens the policy, and null or any other value is ignored.
            V5ConfKt.onClickLinkInHtml(policy_txt, getString(R.string.eula_terms_of_service, getString(R.string.eula_agree)), new IAsyncResult<String>() {
                @Override
                public void onResult(String str) {
                    if (str != null && str.equals("terms-and-privacy-policy")) {
                        V5ConfKt.openPrivacyPolicy(SplashScreenActivity.this);
                    }
                }
            });
        }
    }

    private void lazyEnterMain(AppInitWork appInitWork) {
        checkDangerousPermissions();
        ReaperUtil.checkOrInit(context);

        // Both flags live in the AppInitWork singleton, so they outlast this activity; when a
        // previous splash has already launched main, this one forwards at once with no delay.
        if (appInitWork.isUiRuning() && appInitWork.isStartMainActivity()) {
            Log.d("butnet", "isUiRuning and isStartMainActivity");
            Intent intent = createMainActivityIntent();
            startActivity(intent);
            finish();
        } else {
            appInitWork.setUiRuning(true);
            // When permissions are still pending, nothing is launched here, and the launch waits
            // for a later call of checkPermissionsFinish.
            if (dangerousPermissions == null || dangerousPermissions.size() == 0) {
                checkPermissionsFinish();
            }
        }
    }

    void findViews() {
        policy_txt = (TextView) findViewById(R.id.policy_txt);
        enter_btn = (TextView) findViewById(R.id.enter_btn);
        eula_pan = findViewById(R.id.eula_pan);
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d("SyncReaperActivity", "SplashScreenActivity onRestart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("SyncReaperActivity", "SplashScreenActivity onResume");
    }


    @Override
    protected void onStart() {
        super.onStart();
        Log.d("SyncReaperActivity", "SplashScreenActivity onStart");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("SyncReaperActivity", "SplashScreenActivity onPause");

    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("SyncReaperActivity", "SplashScreenActivity onStop");
    }

    @Override
    protected void checkPermissionsFinish(){
        new Handler().postDelayed(new Runnable() {
            // The key carries the version code, e.g. versionCode 120 gives "show_introduce120", so
            // the first-run block runs once for each installed version.
            private String showIntroduceVersion = SHOW_INTRODUCE + Devices.versionCode;

            @Override
            public void run() {
                // A missing key defaults to true, so a fresh install or a new version counts as a
                // first run.
                if (SettingTools.readBoolean(context, showIntroduceVersion, true)) {
                        SettingTools.saveBoolean(context, showIntroduceVersion,
                                false);
                    SettingTools.saveBoolean(context, "show_firstNotify",
                            false);
                    // The timestamp is written only while the "_first" flag is still true; that
                    // flag is not cleared here.
                    if (SettingTools.readBoolean(context, "show_NotifySystem_time_first",
                            true)) {
                        SettingTools.saveLong(context, "show_NotifySystem_time",
                                System.currentTimeMillis());
                    }
                    reaperInstall();
                }
                ReaperUtil.setDailyReaper(context, 0);
                // Runs on the main thread because Handler() binds to the looper of the thread that
                // calls onCreate's chain.
                Intent intent = createMainActivityIntent();
                startActivity(intent);
                Log.d(TAG, "startMainActivity");
                finish();
                // Set after finish so that a later lazyEnterMain sees both flags and forwards
                // straight to main.
                AppInitWork.getInstance(getApplicationContext()).setStartMainActivity(true);

                // The SMS probe runs off the UI thread; an exception is only logged, and the SMS
                // setting is left unchanged.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            if (SmsUtil.checkWriteSmsPermission()) {
                                Log.d("butnet", "Application Can write Sms");
                                Config.setSmsEnabled(true);
                            }
                        } catch (Exception e) {
                            Log.d("butnet", "SmsUtil.checkWriteSmsPermission() exception", e);
                        }
                    }
                }.start();
            }
        }, 1000);
        // Sits outside the runnable, so it runs immediately rather than after the one-second
        // delay.
        Activation.checkAndRun(context, false);
    }




    /**
     * Walks the view tree depth-first, dropping each background and each ImageView drawable so the
     * destroyed activity stops referencing them.
     */
    protected void releaseBackground(View v) {
        Drawable bgDrawable = v.getBackground();
        if (bgDrawable != null) {
            v.setBackgroundDrawable(null);
        }

        if (v instanceof ImageView) {
            ((ImageView) v).setImageDrawable(null);
        } else if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            int childCount = vg.getChildCount();
            for (int i = 0; i < childCount; i++) {
                releaseBackground(vg.getChildAt(i));
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("SyncReaperActivity", "SplashScreenActivity onDestroy");
        View container = findViewById(R.id.container);
        // The layout may lack a container view, so null means nothing is released.
        if (container != null) releaseBackground(container);
    }

    /**
     * Reports one install-type event and uses the package's install and update times.
     */
    protected void reaperInstall() {
        try {
            PackageInfo pInfo = ApplicationUtil.getCurPackageInfo(context);
            ApplicationInfo aInfo = pInfo.applicationInfo;
            String channel = ApplicationUtil.getMetaData(context, "lenovo:channel");
            ReaperUtil.setCommonParams(context);
            long firstInstallTime = 0;
            long lastUpdateTime = 0;
            Field firstInstallTimeF, lastUpdateTimeF;
            // Both times are read by reflection; if either field is missing or unreadable, both
            // fall back to now, which makes the pair count as a fresh install.
            try {
                // firstInstallTime
                Class<?> clasz = pInfo.getClass();
                firstInstallTimeF = clasz.getField("firstInstallTime");
                if (firstInstallTimeF != null) {
                    firstInstallTime = firstInstallTimeF.getLong(pInfo);
                }

                // lastUpdateTime
                lastUpdateTimeF = clasz.getField("lastUpdateTime");

                if (lastUpdateTimeF != null) {
                    lastUpdateTime = lastUpdateTimeF.getLong(pInfo);
                }

            } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
                firstInstallTime = System.currentTimeMillis();
                lastUpdateTime = firstInstallTime;
            }
            ReaperUtil.setParam(5, "installTime",
                    sdf.format(new Date(firstInstallTime)));
            boolean isSysApp = (aInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            // A gap of more than 1 ms between install and last update counts as an update.
            boolean isupdate = (lastUpdateTime - firstInstallTime) > 1;
            // 0: user install, 1: user update, 2: system, 3: system update
            int whatApp = 0;
            if (isSysApp) {
                whatApp = whatApp + 2;
            }
            if (isupdate) {
                whatApp = whatApp + 1;
            }
            ReaperUtil.trackEvent("PCMGen", "G02", channel, whatApp);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
