package com.lenovo.leos.cloud.sync.row.onekey.manager.builder;

import android.os.Bundle;

/**
 * Turns a finished task's result Bundle into text shown to the user.
 */
public interface IMessageBuilder {

    /**
     * Return the result description by code and other params.
     */
    public String buildResultMessage(Bundle paramObject);
}
