/*
 * Holds one set of computed Long amounts plus a map keyed by Int.
 */
package com.prirovan.depo.data

data class Totals(val baseGross: Long, val disc: Long, val base: Long,
                  val vat: Map<Int, Long>, val vatSum: Long, val total: Long, val cost: Long)
