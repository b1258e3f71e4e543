/*
 * Serializable request body naming a branch and its series, with active defaulting to true.
 */
package com.prirovan.depo.net

import kotlinx.serialization.Serializable

@Serializable
data class BranchReq(
    val name: String,
    val series: String,
    val active: Boolean = true,
)
