package com.lenovo.leos.cloud.sync.row.common.auto;

parcelable BackupDiffInfo;
