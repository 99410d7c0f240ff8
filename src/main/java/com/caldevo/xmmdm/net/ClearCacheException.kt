/*
 * Exception carrying an integer code, which getErrorCode returns for it.
 */
package com.caldevo.xmmdm.net

class ClearCacheException(val code: Int, msg: String) : Exception(msg)
