/*
 * Presets for a ListItem's display state: each method sets the UI mode, the operation status, and
 * whether the item can be selected, and some also set or reset progress. Callers pick the preset
 * that matches the item's step in backup, restore or install, and the mode constants are the
 * values passed to setUiMode.
 */
package com.lenovo.leos.cloud.sync.row.app.utils;

import com.lenovo.leos.cloud.sync.row.app.content.OperateStatus;
import com.lenovo.leos.cloud.sync.row.app.layout.ListItem;

/**
 * 
 * 此类只封装普通的UI显示,过于复杂建议不要加进来.
 *
 */
public abstract class AppLayoutUtils {
    public static final int MODE_VERSION_STATE = 0;//应用列表   版本和复选框只读状态
    public static final int MODE_VERSION_CHECKBOX = 1;//应用列表 版本和复选框可操作
    public static final int MODE_VERSION_BUTTON = 2;//无版本控制按钮
    public static final int MODE_VERSION_ONLY = 3;//只读版本
    public static final int MODE_BACKUP = 4;//根据标志信息,显示可备份,和已备份
    public static final int MODE_PROGRESS_STATE  = 10;//进度显示和状态显示完成 版本和复选框不显示

    
    public static void setBackuped(ListItem item){
        item.setUiMode(MODE_VERSION_STATE);
        item.setOperateStatus(OperateStatus.DONE);
        item.setSelectable(false);
    }
    /**
     * Sets progress and max before delegating, e.g. 30 of 100, so the item carries that fraction
     * once the progress mode is applied.
     */
    public static void setProgressing(ListItem item,OperateStatus os,int progress,int max){
        item.progress = progress;
        item.max = max;
        setProgressing(item,os);
    }
    
    /**
     * Leaves progress and max as they were.
     */
    public static void setProgressing(ListItem item,OperateStatus os){
        item.setUiMode(MODE_PROGRESS_STATE);
        item.setOperateStatus(os);
        item.setSelectable(false);
    }
    
    public static void setBackupError(ListItem item){
        item.setUiMode(MODE_VERSION_STATE);
        // Resets progress to 0 of 100 so no partial value from an earlier progress update remains
        // on the error item.
        item.max = 100;
        item.progress = 0;
        item.setOperateStatus(OperateStatus.ERROR);
        item.setSelectable(false);
        
    }
    
    /**
     * Waiting, selectable and preselected; unlike setUnregain it keeps any earlier progress
     * values.
     */
    public static void setUnbackup(ListItem item){
        item.setUiMode(MODE_VERSION_CHECKBOX);
        item.setOperateStatus(OperateStatus.WATTING);
        item.setSelectable(true);
        item.setSelected(true);
    }
    
    public static void setUnregain(ListItem item){
        item.setUiMode(MODE_VERSION_CHECKBOX);
        item.setOperateStatus(OperateStatus.WATTING);
        item.max = 100;
        item.progress = 0;
        item.setSelectable(true);
        item.setSelected(true);
    }    
    
    /**
     * Uses the button mode with a DONE status and no selection.
     */
    public static void setNoinstall(ListItem item){
        item.setUiMode(MODE_VERSION_BUTTON);
        item.setOperateStatus(OperateStatus.DONE);
        item.setSelectable(false);
    }
    
    public static void setInstalled(ListItem item){
        item.setUiMode(MODE_VERSION_STATE);
        item.setOperateStatus(OperateStatus.INSTALLED);
        item.setSelectable(false);
    }
    
    public static void setInstalling(ListItem item){
        item.setUiMode(MODE_VERSION_STATE);
        item.setOperateStatus(OperateStatus.INSTALLING);
        item.setSelectable(false);
    }
    
    public static void setInstallFail(ListItem item){
        item.setUiMode(MODE_VERSION_STATE);
        item.setOperateStatus(OperateStatus.ERROR);
        item.setSelectable(false);
    }
    /**
     * Same mode and status as setUnregain but left unselected, so the user must opt in.
     */
    public static void setRestoreAppAndData(ListItem item) {
        item.setUiMode(MODE_VERSION_CHECKBOX);
        item.setOperateStatus(OperateStatus.WATTING);
        item.setSelectable(true);
        item.setSelected(false);
    }
}
