/*
 * A variant of the restore confirmation screen that swaps the resource IDs for its titles, button
 * text and confirm text, and post-processes the result message. For Russian, buildMsg rewrites
 * report phrases with regular expressions. Other languages, and null or empty messages, pass
 * through unchanged.
 */
package com.lenovo.leos.cloud.sync.row.common.activity;

import com.lenovo.leos.cloud.sync.common.message.Messagebuilder;
import com.lenovo.leos.cloud.sync.row.R;

public class RestoreConfirmOutsideActivity extends RestoreConfirmActivity {

    @Override
    protected int getDialogFinishTitleResId() {
        return R.string.restroe_report_outside;
    }

    @Override
    protected int getFinishConfirmTextResId() {
        return R.string.confirm_outside;
    }

    @Override
    protected String buildMsg(String message) {
        if (message != null && message.length() > 0) {
            if (Messagebuilder.isLanguage(getApplicationContext(), "ru")) {
                // The first pattern captures the number after one of three phone labels, and $1
                // carries that number into the replacement phrase. The second pattern swaps the
                // three no-update phrases for one fixed phrase.
                String record = "(?:(?:Телефон\\s+КонтактыНедавние)|(?:Телефон\\s+SMSНедавние)|(?:Телефон\\s+ВызовыНедавние))\\s*(\\d+)";
                String addCount = "(?:(?:[Нн]ет?\\s+обновлений\\s+тел.\\s*Контакты)|(?:[Нн]ет\\s+обновлений\\s+тел.\\s*SMS)|(?:[Нн]ет\\s+обновлений\\s+тел.\\s*Вызовы))";
                String r1 = "Восстановлено: $1";
                String r2 = "Не требуется";
                message = message.replaceAll(record, r1);
                message = message.replaceAll(addCount, r2);
            }
        }
        return message;
    }

    /**
     * 获取结果对话框TITLE
     *
     * @return 资源ID
     */
    protected int getDialogTitleResId() {
        return R.string.regain_sdcard_outside;
    }

    @Override
    protected void initMainTopBarTitle() {
        _mainTopBar.setTitle(R.string.onekey_regain_title_outside);
    }

    /**
     * Overrides the parent's recovery label with this variant's own button text.
     */
    protected void setBottomButtonText() {
        backupButton.setText(R.string.action_recovery_outside);
    }
}
