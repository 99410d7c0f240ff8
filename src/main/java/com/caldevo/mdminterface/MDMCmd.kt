/*
 * A serializable action and args pair, both empty by default.
 */
package com.caldevo.mdminterface

import kotlinx.serialization.Serializable

@Serializable
data class MDMCmd(
    val action: String = "",
    val args: String = ""
)
