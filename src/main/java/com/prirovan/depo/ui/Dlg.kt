/*
 * A closed set of dialog requests, so a when over Dlg can cover every variant.
 */
package com.prirovan.depo.ui

sealed interface Dlg{
    data class EditProduct(val id: String?, val barcode: String = "", val quick: Boolean = false) : Dlg
    data class EditCustomer(val id: String?) : Dlg
    data class Stock(val kind: String, val pid: String?) : Dlg
    data class Labels(val pids: List<String>?) : Dlg
}
