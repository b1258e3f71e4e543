/*
 * Serializable status value with defaults for every field except needsSetup.
 */
package com.prirovan.depo.net

import kotlinx.serialization.Serializable

/**
 * Decoding fails when needsSetup is absent, since it lacks a default.
 */
@Serializable
data class Status(val ok: Boolean = true, val needsSetup: Boolean, val company: String = "", val version: String = "", val app: AppInfo? = null)
