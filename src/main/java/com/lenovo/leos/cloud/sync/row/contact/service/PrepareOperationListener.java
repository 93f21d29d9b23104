/*
 * Receives a prepare check's result code and its change lists keyed by operation name.
 */
package com.lenovo.leos.cloud.sync.row.contact.service;

import com.lenovo.leos.cloud.sync.row.contact.manager.vo.PrepareOperationContact;

import java.util.List;
import java.util.Map;

public interface PrepareOperationListener {
    
    void onFinish(int code, Map<String, List<PrepareOperationContact>> allData);

}
