/*
 * Holds one line's money amounts as Long values, plus a fractional unitBase.
 */
package com.prirovan.depo.data

data class Line(
    val gross: Long,
    val disc: Long,
    val net: Long,
    val base: Long,
    val vatAmt: Long,
    val unitBase: Double,
)
