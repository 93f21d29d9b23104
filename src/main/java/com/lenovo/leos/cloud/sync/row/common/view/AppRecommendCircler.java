/*
 * Background thread that sends an empty message with a fixed what code to a handler after each
 * sleep interval, but only while running and resumed. startCircler creates and starts an inner
 * instance; pauseCircler, resumeCircler and stopCircler set the flags on this object and pass the
 * same call on to that instance, all under this object's lock.
 */
package com.lenovo.leos.cloud.sync.row.common.view;

import android.os.Handler;

public class AppRecommendCircler extends Thread {
	
	private Handler circleHandler;
	private final int circleWhat;
	private final long circleTime;
	/**
	 * Volatile so flags written by control calls on other threads are seen by the loop in run.
	 */
	private volatile boolean isRunning = false;
	private volatile boolean isResume = false;
	private AppRecommendCircler circler;
	
	private AppRecommendCircler(Handler handler, int circleWhat, long time){
		isRunning = true;
		this.circleHandler = handler;
		this.circleWhat = circleWhat;
		this.circleTime = time;
	}
	
	/**
	 * Starts a new instance driven by this one and stops any earlier one; it begins paused and
	 * sends nothing until resumeCircler is called.
	 */
	public synchronized void startCircler(Handler handler, int circleWhat, long time){
		if(circler != null){
			circler.stopCircler();
		}
		circler = new AppRecommendCircler(handler, circleWhat, time);
		circler.start();
	}
	
	public synchronized void stopCircler(){
		isRunning = false;
		if(circler != null){
			circler.stopCircler();
		}
	}
	
	public void run(){
		if(circleHandler == null){
			throw new IllegalArgumentException("handler is null");
		}
		// A stop takes effect only after the current sleep ends, and isResume is read after
		// waking, so a pause during the sleep suppresses that message; an interrupt is logged and
		// the loop continues.
		while(isRunning){
			try {
				sleep(circleTime);
				if(isResume){
					circleHandler.sendEmptyMessage(circleWhat);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public synchronized void resumeCircler() {
		isResume = true;
		if(circler != null){
			circler.resumeCircler();
		}
	}
	
	public synchronized void pauseCircler(){
		isResume = false;
		if(circler != null){
			circler.pauseCircler();
		}
	}

	public boolean isResume() {
		return isResume;
	}

	public boolean isRunning() {
		return isRunning;
	}
	
	
	
}
