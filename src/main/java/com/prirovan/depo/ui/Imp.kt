/*
 * Bundles a product with two integer values and an optional image string.
 */
package com.prirovan.depo.ui

import com.prirovan.depo.data.Product

data class Imp(val p: Product, val shop: Int, val store: Int, val img: String?,)
