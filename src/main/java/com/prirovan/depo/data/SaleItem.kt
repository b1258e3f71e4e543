package com.prirovan.depo.data

import kotlinx.serialization.Serializable

/**
 * Defaults let stored JSON lacking disc, loc, serials or cost still decode.
 */
@Serializable
data class SaleItem(
    val pid: String, val code: String, val name: String,
    val qty: Int, val price: Long, val vat: Int,
    val disc: Double = 0.0,
    /** Hangi depodan düşüleceğini seçer. Eksikse = "depo". */
    val loc: String = "depo",
    /** Seri numaraları. Boşsa serisiz satış/alış. */
    val serials: List<String> = emptyList(),
    /** Bu satıra tahsis edilen maliyet. Eksikse = 0. */
    val cost: Long = 0,
)
