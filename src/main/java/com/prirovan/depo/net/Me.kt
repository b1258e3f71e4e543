/*
 * Serializable User, company string and Branch list; none has a default, so decoding needs each
 * key.
 */
package com.prirovan.depo.net

import kotlinx.serialization.Serializable

@Serializable
data class Me(
    val user: User,
    val company: String,
    val branches: List<Branch>,
)
