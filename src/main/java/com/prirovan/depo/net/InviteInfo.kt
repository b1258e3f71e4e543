/*
 * Serializable invite details: name, username, company name and a reset flag.
 */
package com.prirovan.depo.net

import kotlinx.serialization.Serializable

/**
 * Company and reset have defaults, so encoded input may leave them out.
 */
@Serializable
data class InviteInfo(
    val name: String,
    val username: String,
    val company: String = "",
    val reset: Boolean = false,
)
