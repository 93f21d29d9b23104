/*
 * Extends the common task result with separate photo and group sub-results, plus local and cloud
 * merge counts, for a contact sync run.
 */
package com.lenovo.leos.cloud.sync.row.contact.task.vo;

import com.lenovo.leos.cloud.sync.row.common.task.vo.TaskResult;

import java.io.Serializable;

public class ContactTaskResult extends TaskResult implements Serializable {

    private static final long serialVersionUID = 5378992171168388441L;
    public TaskResult photoReuslt;
    public TaskResult groupReuslt;
    public int localMergeCount;
    public int cloudMergeCount;
}
