/*
 * Runs the same timeout race as the interface-based variant, but with plain Kotlin functions. The
 * operation receives a lambda to call with its value. go4Result forwards either that value or,
 * once the timeout passes, defval, and delivers only the first of the two.
 */
package com.lenovo.leos.cloud.sync.row.v5

import java.util.Timer
import java.util.TimerTask

class AsyncLFun<T>(val asyncFun: (l:(T)->Unit)->Unit) {

    private val timer = Timer()
    private var resultAlready = false
    private var timeout = 10_000L

    fun timeOut(avalue:Long):AsyncLFun<T> {
        timeout = avalue
        return this
    }

    fun go4Result(defval:T, asyncResult:(T)->Unit){
        timer.schedule(object : TimerTask() {
            override fun run() {
                timer.cancel()
                if( wantSendResult() )
                    asyncResult(defval)
            }
        }, timeout)
        // Cancelling the timer only stops a default that is still pending; if the timer has
        // already fired, wantSendResult returns false here and the value is dropped.
        asyncFun{
            timer.cancel()
            if( wantSendResult() )
                asyncResult(it)
        }
    }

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
