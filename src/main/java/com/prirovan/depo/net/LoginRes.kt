/*
 * Serializable token, User and company; none has a default, so decoding needs all three keys.
 */
package com.prirovan.depo.net

import kotlinx.serialization.Serializable

@Serializable
data class LoginRes(
    val token: String,
    val user: User,
    val company: String,
)
