/*
 * Serializable login request carrying the username, password and device.
 */
package com.prirovan.depo.net

import kotlinx.serialization.Serializable

/**
 * None of the fields has a default, so decoding fails if one is missing.
 */
@Serializable
data class LoginReq(val username: String, val password: String, val device: String)
