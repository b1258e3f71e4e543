/*
 * Serializable setup request carrying seven required strings, including the credentials and device
 * fields.
 */
package com.prirovan.depo.net

import kotlinx.serialization.Serializable

@Serializable
data class SetupReq(
    val company: String,
    val branch: String,
    val series: String,
    val name: String,
    val username: String,
    val password: String,
    val device: String
)
