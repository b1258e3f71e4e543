/*
 * Serializable pair of old and new password strings, both required when decoding.
 */
package com.prirovan.depo.net

import kotlinx.serialization.Serializable

@Serializable
data class PasswordReq(val old: String, val new: String)
