package com.lenovo.leos.cloud.sync.row.share.sina.weibo;

import android.os.Bundle;

/**
 * The outcome of {@link Weibo#authorize}: onComplete gets the parameters of the redirect
 * (access_token, expires_in, ...).
 */
public interface WeiboDialogListener {

    void onComplete(Bundle values);

    void onWeiboException(WeiboException e);

    void onError(DialogError e);

    void onCancel();
}
