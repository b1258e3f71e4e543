/*
 * Defines the two stock places as string keys with display names, plus the default product
 * categories and payment methods.
 */
package com.prirovan.depo.data

// ---------- Yerler ----------
const val SHOP = "dukkan"
const val STORE = "depo"
val LOCS = listOf(SHOP, STORE)

/**
 * Null or any unknown key is shown as a dash.
 */
fun locName(l: String?) = when (l) {
    SHOP -> "Dükkân"
    STORE -> "Depo"
    else -> "—"
}

val DEFAULT_CATS = listOf(
    "Buzdolabı", "Çamaşır makinesi", "Bulaşık makinesi", "Kurutma makinesi",
    "Fırın", "Ocak", "Davlumbaz", "Derin dondurucu", "Klima", "Televizyon",
    "Süpürge", "Küçük ev aletleri", "Diğer",
)

val PAYS = listOf("Nakit", "Kredi kartı", "Havale/EFT", "Taksit", "Veresiye")
