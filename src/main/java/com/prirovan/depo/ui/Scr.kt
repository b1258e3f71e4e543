/*
 * Defines the closed set of navigation destinations. Screens without arguments are singleton
 * objects, while the product, sale and customer cards are data classes that carry a String id.
 */
package com.prirovan.depo.ui

/**
 * Экраны навигации приложения.
 */
sealed interface Scr {
    data object Home : Scr
    data object NewSale : Scr
    data object QuickIn : Scr
    data object Products : Scr
    /** Карточка товара. */
    data class Product(val id: String) : Scr
    data object Sales : Scr
    /** Карточка продажи. */
    data class Sale(val id: String) : Scr
    data object Customers : Scr
    /** Карточка контрагента. */
    data class Customer(val id: String) : Scr
    data object Reports : Scr
    data object Audit : Scr
    data object Settings : Scr
    data object Account : Scr
    data object ChangePw : Scr
    data object Users : Scr
}
