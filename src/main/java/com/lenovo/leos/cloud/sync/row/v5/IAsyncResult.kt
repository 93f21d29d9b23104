/*
 * Callback that receives a single result of type T from an asynchronous operation.
 */
package com.lenovo.leos.cloud.sync.row.v5

interface IAsyncResult<T> {
    fun onResult(result:T):Unit
}
