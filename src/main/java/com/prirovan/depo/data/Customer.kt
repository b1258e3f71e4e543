/*
 * Holds one customer record as an immutable value that kotlinx.serialization can encode and
 * decode.
 */
package com.prirovan.depo.data

import kotlinx.serialization.Serializable

/**
 * Only id and name are required; other fields fall back to an empty string when missing from
 * decoded input.
 */
@Serializable
data class Customer(
    val id: String,
    val name: String,
    val phone: String = "",
    val address: String = "",
    val district: String = "",
    val city: String = "",
    val taxNo: String = "",
    val taxOffice: String = "",
    val email: String = "",
    val note: String = ""
)
