/*
 * Serializable flag object whose ok field defaults to true when absent.
 */
package com.prirovan.depo.net

import kotlinx.serialization.Serializable

@Serializable
data class Ok(val ok: Boolean = true)
