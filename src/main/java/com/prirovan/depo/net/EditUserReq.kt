/*
 * Serializable user edit request in which every field is optional and defaults to null.
 */
package com.prirovan.depo.net

import kotlinx.serialization.Serializable

@Serializable
data class EditUserReq(
    val name: String? = null,
    val role: String? = null,
    val branchId: Int? = null,
    val active: Boolean? = null,
)
