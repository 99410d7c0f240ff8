package com.caldevo.xmmdm

import kotlinx.coroutines.CoroutineScope

class CoroutineScopeWrap {
    var work: suspend CoroutineScope.() -> Unit = {}
    var error: (Throwable) -> Unit = {}
    var complete: ()->Unit = {}

    fun doWork(call:suspend CoroutineScope.()->Unit) {
        work = call
    }

    fun catchError(error: (Throwable)-> Unit) {
        this.error = error
    }

    fun onFinally(call: ()->Unit) {
        complete = call
    }
}
