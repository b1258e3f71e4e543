/*
 * Serializable request body carrying only a company name string.
 */
package com.prirovan.depo.net

import kotlinx.serialization.Serializable

@Serializable data class SettingsReq(val company: String)
