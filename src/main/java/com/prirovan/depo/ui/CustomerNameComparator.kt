package com.prirovan.depo.ui

import com.prirovan.depo.data.Customer
import kotlin.comparisons.compareValues

/**
 * Orders customers by norm(name) rather than the raw name; equal normalized names compare as 0.
 */
class CustomerNameComparator : Comparator<Customer> {
    override fun compare(a: Customer, b: Customer): Int =
        compareValues(norm(a.name), norm(b.name))
}
