/*
 * Lets the user edit a share message against a 140-character counter and sends it to the share
 * target chosen by the launching intent. onCreate reads the intent extras first, because
 * shareIndex picks the default text and label sets the top bar title; it then wires the top bar
 * and the text box. The right top-bar button trims the text, rejects empty input, checks the
 * network and then calls commit. commit builds the ShareBase for shareIndex, starts it and closes
 * the activity. A focus listener moves the hint in and out of the view's tag.
 */
package com.lenovo.leos.cloud.sync.row.share.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.activity.SyncReaperActivity;
import com.lenovo.leos.cloud.sync.row.common.compnent.MainTopBar;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;
import com.lenovo.leos.cloud.sync.row.share.base.ShareBase;
import com.lenovo.leos.cloud.sync.row.share.qzone.QzoneShare;
import com.lenovo.leos.cloud.sync.row.share.sina.weibo.WeiboShare;
import com.lenovo.leos.cloud.sync.row.share.sms.SmsShare;
import com.lenovo.leos.cloud.sync.row.share.weixin.WeixinShare;
import com.lenovo.leos.cloud.sync.row.share.weixin.WeixinquanShare;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 分享
 */
public class ShareActivity extends SyncReaperActivity implements OnFocusChangeListener {
    public static final String TAG = "ShareActivity";
    public static final int TIME_OUT = 5000;
    protected MainTopBar _mainTopBar;

    private EditText adviceTextBox = null;
    private String packageName;
    private String label;
    /**
     * Share target from the intent: 1 Weibo, 2 QQ Zone, 3 WeChat moments or friends, 4 SMS. It
     * defaults to 1 when the extra is missing.
     */
    private int shareIndex;
    private TextView numberView = null;
    /**
     * The prompt shows TOTAL minus the current text length, which goes negative once more than 140
     * characters are entered.
     */
    private static final int TOTAL = 140;
    // 微信支持朋友圈的最低SDK版本
    private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.share_content);
        super.setActivityName("setShare");
        // Must run before initEditViewParams and initMainTopBar, since they read shareIndex and
        // label.
        initIntentParams();
        initEditViewParams();
        initMainTopBar();
        registerAdviceTextBoxListener();
        // numberView is set after the text watcher is registered; the watcher only uses it when
        // the text changes, and onResume shows the first count.
        numberView = (TextView) findViewById(R.id.share_prompt);
    }

    private void initIntentParams() {
        Intent intent = getIntent();
        // Without an intent, shareIndex stays 0, so the default-text branch applies and commit
        // creates no share.
        if (intent != null) {
            packageName = intent.getStringExtra("share_package_name");
            shareIndex = intent.getIntExtra("share_mod_index",1);
            label = intent.getStringExtra("share_mod_label");
        }
    }

    private void initEditViewParams() {
        adviceTextBox = (EditText) findViewById(R.id.share_text);
        // Targets 1 and 2 get one default text; 3, 4 and any other value get the other.
        switch (shareIndex) {
        case 1:// 微博
            adviceTextBox
                    .setText(R.string.share_dft_content2);
            break;
        case 2:// qq空间
            adviceTextBox
                    .setText(R.string.share_dft_content2);
            break;
        case 3://微信
        case 4:
        default:    
            adviceTextBox
                    .setText(R.string.share_dft_content);
            break;
        }
    }

    protected void initMainTopBar() {
        _mainTopBar = (MainTopBar) findViewById(R.id.share_mainTopBar);
        _mainTopBar.initInflater();

        _mainTopBar.setTitle(label == null ? "" : label);
        _mainTopBar.setOnClickLeftListener(true,
                new View.OnClickListener() {
                    public void onClick(View clickTarget) {
                        ShareActivity.this.finish();
                        ReaperUtil.trackUserAction("setShareReturn",
                                "setShare");
                    }
                }, R.string.top_bar_left_button);
        _mainTopBar.setOnClickRightListener(true,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Text made only of whitespace counts as empty, and the trimmed text is
                        // what gets shared.
                        String adviceText = ShareActivity.this.adviceTextBox
                                .getText().toString();
                        adviceText = adviceText.trim();
                        if ("".equals(adviceText)) {
                            showToastMsg(R.string.share_pls_input_msg);
                        } else {
                            boolean isAviable = Utility
                                    .isNetworkConnected(ShareActivity.this);
                            if (!isAviable) {
                                Utility.getNetDialog(ShareActivity.this)
                                        .show();
                            } else {
                                commit(adviceText);
                                ReaperUtil.trackUserAction("setShareSubmit",
                                        "setShare");
                            }
                        }
                    }
                }, R.string.share_btn_text);
        _mainTopBar.setRightButtonBackground();
    }

    private void registerAdviceTextBoxListener() {
        // Looks up the same view again. The tag is seeded with the prompt so onFocusChange can
        // restore it as the hint.
        adviceTextBox = (EditText) super.findViewById(R.id.share_text);
        adviceTextBox.setTag(getString(R.string.share_pls_input_msg));
        adviceTextBox.setHint(getString(R.string.share_pls_input_msg));
        adviceTextBox.setOnFocusChangeListener(this);
        adviceTextBox.clearFocus();
        adviceTextBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // For example, 20 characters typed shows 120 remaining.
                ShareActivity.this.setTotalNumber(TOTAL
                        - ShareActivity.this.adviceTextBox.length());
            }
        });
    }

    private void commit(String adviceText) {
        ShareBase share = null;
        switch (shareIndex) {
        case 1:// 微博
        	share = new WeiboShare(getApplicationContext(), adviceText);
            break;
        case 2:// QQ空间
        	share = new QzoneShare(getApplicationContext(), adviceText);
            break;
        // Falls back to sharing with WeChat friends when the installed WeChat supports an API
        // level below TIMELINE_SUPPORTED_VERSION.
        case 3:// 微信朋友圈，支持朋友圈则使用朋友圈，否则使用微信好友
        	if(checkSupportWeixinquan()){
        		share = new WeixinquanShare(getApplicationContext(), adviceText);
        	}else{
        		share = new WeixinShare(getApplicationContext(), adviceText);
        	}
            break;
        case 4:// 短信
        	share = new SmsShare(getApplicationContext(), adviceText);
            break;
        }
        // An index outside 1 to 4 leaves share null, and the activity still finishes.
        if (share != null) {
            share.executeShare();
        }
        finish();
    }

    void showToastMsg(final int resId) {
        // Posting through numberView runs the toast on the UI thread, so this can be called from
        // any thread once numberView is set.
        numberView.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ShareActivity.this, resId, Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }

    private void setTotalNumber(int num) {
        numberView.setText(getString(R.string.user_advice_text, num));
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        EditText _v = (EditText) v;
        // Losing focus puts back the hint saved in the tag. Gaining focus saves the current hint
        // in the tag and clears it, so the field looks empty while editing.
        if (hasFocus == false) {
            _v.setHint(_v.getTag().toString());
        } else {
            String hint = _v.getHint().toString();
            _v.setTag(hint);
            _v.setHint("");
        }
    }
    
    private boolean checkSupportWeixinquan(){
    	// Asks the installed WeChat for the API level it supports and returns true only when it is
    	// at or above the threshold.
    	IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID");
        int wxSdkVersion = api.getWXAppSupportAPI();
        if (wxSdkVersion >= TIMELINE_SUPPORTED_VERSION) {
     	   return true;
        }else{
     	   return false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the counter on every resume, which also covers the default text set before the
        // watcher was added.
        setTotalNumber(TOTAL - adviceTextBox.length());
    }
}
