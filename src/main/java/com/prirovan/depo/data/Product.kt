package com.prirovan.depo.data

import kotlinx.serialization.Serializable

/** Номенклатура. */
@Serializable
data class Product(
    val id: String,
    val code: String,               // артикул
    val brand: String,
    val model: String,
    val cat: String,
    val color: String = "",
    val barcode: String = "",
    val buy: Long = 0,              // закупка
    val sell: Long = 0,             // продажа
    val vat: Int = 20,              // НДС, %
    val min: Int = 1,               // минимальный остаток
    val serials: Boolean = true,    // вести серийники?
    val note: String = "",
    val archived: Boolean = false,  // архив
    val photo: String? = null,
) {
    /** Бренд + модель, пустые части пропускаются. */
    val title get() = listOf(brand, model).filter { it.isNotBlank() }.joinToString(" ")
    /** Бренд + модель + цвет, пустые части пропускаются. */
    val full get() = listOf(brand, model, color).filter { it.isNotBlank() }.joinToString(" ")
}
