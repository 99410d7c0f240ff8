/*
 * Gives a small builder for background jobs. The init block passed to backGround records work,
 * error and finally callbacks on a CoroutineScopeWrap, and the launched coroutine then runs them
 * in try, catch, finally order. Each callback does nothing by default, and a later setter call
 * replaces an earlier one.
 */
package com.caldevo.xmmdm

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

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

/**
 * The scope that backGround launches in; a failed work does not cancel the others.
 */
val backGroundScope = CoroutineScope(SupervisorJob())

/**
 * 后台执行 doWork, 异常交给 catchError, 最后总会调用 onFinally
 */
fun backGround(dispatcher: CoroutineDispatcher, init: CoroutineScopeWrap.() -> Unit): Job {
    // apply runs init before launch, so the callbacks are fixed when the coroutine starts.
    val wrap = CoroutineScopeWrap().apply(init)
    return backGroundScope.launch(dispatcher) {
        try {
            wrap.work(this)
        } catch (e: Throwable) {
            wrap.error(e)
        } finally {
            wrap.complete()
        }
    }
}
