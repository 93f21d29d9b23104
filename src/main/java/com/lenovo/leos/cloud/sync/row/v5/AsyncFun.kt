/*
 * Runs a callback-based operation with a timeout. go4Result schedules a timer and then starts the
 * operation, and whichever answers first passes its value to the caller. The other answer is
 * dropped. The resultAlready flag, claimed under a lock in wantSendResult, decides which one wins.
 */
package com.lenovo.leos.cloud.sync.row.v5

import java.util.Timer
import java.util.TimerTask

class AsyncFun<T>(val asyncFun: (IAsyncResult<T>)->Unit) {

    private val timer = Timer()
    /**
     * Set by the first delivery so that the real result and defval are never both sent.
     */
    private var resultAlready = false
    /**
     * Milliseconds to wait before defval is sent; the default of 10_000 gives ten seconds.
     */
    private var timeout = 10_000L

    /**
     * Takes effect only if called before go4Result, because the timer is scheduled with the value
     * current at that moment; returns this so calls can be chained.
     */
    fun timeOut(avalue:Long):AsyncFun<T> {
        timeout = avalue
        return this
    }

    fun go4Result(defval:T, asyncResult:IAsyncResult<T>){
        // The timer is scheduled before the operation starts, so an operation that answers
        // synchronously still finds a timer to cancel.
        timer.schedule(object : TimerTask() {
            override fun run() {
                timer.cancel()
                if( wantSendResult() )
                    asyncResult.onResult(defval)
            }
        }, timeout)
        asyncFun(object : IAsyncResult<T>{
            override fun onResult(result: T) {
                timer.cancel()
                if( wantSendResult() )
                    asyncResult.onResult(result)
            }
        })
    }

    /**
     * The first caller gets true and every later caller gets false. For example, if the timeout
     * fires at 10 s and the result arrives at 12 s, the result gets false and is discarded.
     */
    private fun wantSendResult():Boolean {
        var wantResult = false
        synchronized(this) {
            if (!resultAlready) {
                resultAlready = true
                wantResult = true
            }
        }
        return wantResult
    }
}
