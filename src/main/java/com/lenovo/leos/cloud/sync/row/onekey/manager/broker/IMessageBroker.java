/*
 * Receives progress, single-finish and all-finish bundles; implementations choose broadcast or
 * in-process delivery.
 */
package com.lenovo.leos.cloud.sync.row.onekey.manager.broker;

import android.os.Bundle;

/**
 * 任务监控代理
 * 1、支持跨进程通信
 * 2、支持同进程方法调用
 *
 */
public interface IMessageBroker {

	public void sendProgressMessage(Bundle bundle);
	
	public void sendFinishMessage(Bundle bundle);
	
	public void sendAllFinishMessage(Bundle bundle);
}
