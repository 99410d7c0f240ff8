package com.caldevo.xmmdm.net

import java.net.SocketTimeoutException

/**
 * Unrecognised throwables map to 0, socket timeouts to -2.
 */
fun Throwable.getErrorCode(): Int {
    var code = 0
    if (this is HttpBzError) {
        code = this.code
    }
    if (this is ClearCacheException) {
        code = this.code
    }
    if (this is SocketTimeoutException) {
        code = -2
    }
    return code
}
