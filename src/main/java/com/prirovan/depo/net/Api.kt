package com.prirovan.depo.net

val ROLES = listOf("admin", "sales", "stock")
/**
 * Unrecognised roles fall through unchanged, so their raw identifier is shown instead of a label.
 */
fun roleName(r: String) = when (r) { "admin" -> "Yönetici"; "sales" -> "Satış"; "stock" -> "Depo"; else -> r }
