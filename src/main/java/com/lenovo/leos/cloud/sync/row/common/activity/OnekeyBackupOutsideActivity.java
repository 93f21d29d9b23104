/*
 * One-key backup screen for storage outside the device. It keeps the parent's backup flow but
 * changes titles, button and confirm texts, and the storage-location string. It asks for a new
 * location when the saved root path is not on external storage. It rewrites Russian result
 * messages into a shorter copy form, and it loads the app list only once the permission check is
 * done.
 */
package com.lenovo.leos.cloud.sync.row.common.activity;

import com.lenovo.leos.cloud.sync.common.message.Messagebuilder;
import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.sync.row.common.util.ExternalStorage;

public class OnekeyBackupOutsideActivity extends OnekeyBackupActivity {
    
    @Override
    protected boolean isReselectStorage() {
        // Reselection is needed whenever the root path from settings is not an external storage
        // directory; for example, a path on internal storage returns true.
        String path = SDCardBackupUtil.getRootPathFromSetting(this);
        return !ExternalStorage.isExternalStorageDirectory(this, path);
    }
    
    @Override
    protected void initMainTopBarTitle() {
        _mainTopBar.setTitle(R.string.one_key_title_outside);
    }
    
    @Override
    protected void setBottomButtonText() {
        backupButton.setText(R.string.one_key_backup_text_outside);
    }
    
    @Override
    protected int getFinishConfirmTextResId() {
        return R.string.confirm_outside;
    }
    
    @Override
    protected int getSdCardLocationResId() {
        return R.string.sdcard_location_outside;
    }
    
    @Override
    protected String buildMsg(String msg) {
        // Null or empty messages, and any language other than Russian, are returned unchanged.
        if (msg != null && msg.length() > 0
                && Messagebuilder.isLanguage(getApplicationContext(), "ru")) {
            // Case-insensitive; "Заархивировано 12 из SMS" becomes "Скопировано: 12", and the same
            // happens for the Контакты and вызовы forms.
            return msg.replaceAll("(?i)Заархивировано\\s+(\\d+)\\s+из\\s+(SMS|Контакты|вызовы)", "Скопировано: $1");
        }
        return msg;
    }
    
    @Override
    protected void checkPermissionsFinish() {
        // The base handling runs first; the app list is built only after it, once permissions have
        // been checked.
        super.checkPermissionsFinish();
        getAppList();
    }
}
