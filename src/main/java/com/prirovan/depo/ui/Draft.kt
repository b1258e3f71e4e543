/*
 * Holds an in-progress sale as one immutable value, where every default gives a blank draft.
 */
package com.prirovan.depo.ui

import com.prirovan.depo.data.Customer
import com.prirovan.depo.data.SaleItem
import com.prirovan.depo.data.newId

/**
 * newId() runs again for each Draft built without a cust.
 */
data class Draft(val cust: Customer = Customer(newId(), ""),val saveCustomer: Boolean = true,
                          val items: List<SaleItem> = emptyList(),val pay: String = "Nakit",
                          val delivery: String? = null,val install: Boolean = false, val note: String = "",)
