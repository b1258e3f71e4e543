/*
 * One serializable value for all app data; defaults fill any field absent when decoding.
 */
package com.prirovan.depo.data

import kotlinx.serialization.Serializable

@Serializable
data class AppState(
    val products: List<Product> = emptyList(),
    val moves: List<Move> = emptyList(),
    val customers: List<Customer> = emptyList(),
    val sales: List<Sale> = emptyList(),
    val company: Company = Company(),
    val cats: List<String> = DEFAULT_CATS,
)
