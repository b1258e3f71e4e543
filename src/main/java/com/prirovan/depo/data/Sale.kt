/*
 * Holds one sale record with its customer and line items, serializable through
 * kotlinx.serialization.
 */
package com.prirovan.depo.data

import kotlinx.serialization.Serializable

/**
 * Properties with default values may be missing from decoded input, and they then take those
 * defaults.
 */
@Serializable
data class Sale(
    val id: String,
    val no: String,
    val ettn: String,
    val ts: Long,
    val cust: Customer,
    val items: List<SaleItem>,
    val pay: String = "Nakit",
    val delivery: String? = null,
    val install: Boolean = false,
    val delivered: Boolean = false,
    val note: String = "",
    val cancelled: Boolean = false
)
