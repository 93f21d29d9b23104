/*
 * A callback called for each Sms along with progress counters. It returns a boolean and may throw
 * I/O, authorization or other exceptions.
 */
package com.lenovo.leos.cloud.sync.row.smsv2.util;

import com.lenovo.leos.cloud.sync.row.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.row.sms.dao.po.Sms;

import java.io.IOException;

public interface SmsVisitor {
    public boolean onVisit(Sms sms,final int maxProgress,final int progress,final int offset)
    throws IOException, STAuthorizationException,Exception;
}
