/*
 * Declares how ICC contact checksums are built: progress goes to a step listener, each checksum VO
 * maps to its contact id, and cancellation raises UserCancelException.
 */
package com.lenovo.leos.cloud.sync.row.contact.icc.task.helper;

import com.lenovo.leos.cloud.sync.row.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.row.common.task.StepProgressListener;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.CheckSumVO;

import java.util.Map;

public interface IccContactChecksumBuilder {

	/**
	 * 构建icc联系人校验码
	 * 
	 * @param listener
	 * @return 校验码vo与cid映射
	 */
	Map<CheckSumVO, Integer> buildIccChecksum(StepProgressListener listener) throws UserCancelException;

}
