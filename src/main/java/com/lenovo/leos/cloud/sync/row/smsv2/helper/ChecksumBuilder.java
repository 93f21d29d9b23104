/*
 * Builds the ChecksumRequest for an SMS step, reporting progress to the listener; building may
 * throw.
 */
package com.lenovo.leos.cloud.sync.row.smsv2.helper;

import com.lenovo.leos.cloud.sync.row.sms.protocol.v2.ChecksumRequest;
import com.lenovo.leos.cloud.sync.row.smsv2.util.StepProgressListener;

public interface ChecksumBuilder {

    public ChecksumRequest buildChecksumRequest(StepProgressListener stepProgressListener) throws Exception;
}
