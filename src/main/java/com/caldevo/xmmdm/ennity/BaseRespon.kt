package com.caldevo.xmmdm.ennity

import kotlinx.serialization.Serializable

/**
 * 后台所有接口的返回, code 200 为成功
 */
@Serializable
data class BaseRespon<T>(
    val code: Int,
    val msg: String? = null,
    val data: T? = null
)
