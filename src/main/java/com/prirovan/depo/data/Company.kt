package com.prirovan.depo.data

import kotlinx.serialization.Serializable

/**
 * Company profile.
 */
@Serializable
data class Company(
  val title: String = "",
  val address: String = "",
  val district: String = "",
  val city: String = "",
  val phone: String = "",
  val email: String = "",
  val web: String = "",
  val taxOffice: String = "",
  val vkn: String = "",
  val mersis: String = "",
  val tradeReg: String = "",
  val iban: String = "",
  val prefix: String = "DEP",
  val next: Long = 1L,
  val scenario: String = "EARSIVFATURA",
  val footer: String = "İrsaliye yerine geçer.",
  val logo: String? = null
)
