/*
 * Stores whether the user agreed to the EULA as a boolean setting under one fixed key, and reads
 * false if it was never saved.
 */
package com.lenovo.leos.cloud.sync.row.v5

import android.content.Context

import com.lenovo.leos.cloud.sync.row.common.util.SettingTools

object V5Conf {
    private var EULA_AGREE = "lesync.V5.CFG.EULA.AGREE"

    fun isEulaAgreed(ctx: Context):Boolean {
        return SettingTools.readBoolean(ctx, EULA_AGREE, false)
    }
    fun setEulaAgreed(ctx: Context, value:Boolean) {
        SettingTools.saveBoolean(ctx, EULA_AGREE, value)
    }

}
