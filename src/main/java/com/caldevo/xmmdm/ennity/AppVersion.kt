/*
 * Serializable record of an app's version code and download URL.
 */
package com.caldevo.xmmdm.ennity

import kotlinx.serialization.Serializable

@Serializable
data class AppVersion(
    val versionCode: Int,
    val url: String
)
