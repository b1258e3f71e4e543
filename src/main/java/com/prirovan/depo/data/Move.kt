/*
 * Holds one immutable move record that kotlinx.serialization can encode and decode.
 */
package com.prirovan.depo.data

import kotlinx.serialization.Serializable

/**
 * Because these fields have defaults, decoding accepts input without from, to, note, saleId,
 * serials or cost.
 */
@Serializable
data class Move(
    val id: String,
    val pid: String,
    val kind: String,
    val qty: Int,
    val from: String? = null,
    val to: String? = null,
    val ts: Long,
    val note: String = "",
    val saleId: String? = null,
    val serials: List<String> = emptyList(),
    val cost: Long? = null,
)
