/*
 * Serializable user fields; branchId and password default to null when missing from decoded input.
 */
package com.prirovan.depo.net

import kotlinx.serialization.Serializable

@Serializable
data class NewUserReq(
    val name: String,
    val username: String,
    val role: String,
    val branchId: Int? = null,
    val password: String? = null
)
