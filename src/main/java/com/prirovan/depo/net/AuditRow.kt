/*
 * One audit entry for kotlinx serialization; input missing user or detail decodes to null or empty
 * text.
 */
package com.prirovan.depo.net

import kotlinx.serialization.Serializable

@Serializable
data class AuditRow(
    val id: Long,
    val at: String,
    val user: String? = null,
    val action: String,
    val detail: String = "",
)
