/*
 * Defines the interface error type and maps a throwable to an integer code.
 */
package com.caldevo.xmmdm.net

import java.net.SocketTimeoutException

fun Throwable.getErrorCode(): Int {
    var code = 0
    if (this is HttpBzError) {
        code = this.code
    }
    if (this is ClearCacheException) {
        code = this.code
    }
    // A timeout maps to -2, and any other unlisted throwable maps to 0.
    if (this is SocketTimeoutException) {
        code = -2
    }
    return code
}

/**
 * 接口错误: HTTP 状态码或后台返回的业务 code, 以及错误信息
 */
class HttpBzError(val code: Int, msg: String) : Exception(msg)
