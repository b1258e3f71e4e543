/*
 * Serializable request body carrying a single password string field.
 */
package com.prirovan.depo.net

import kotlinx.serialization.Serializable

@Serializable data class ResetReq(val password: String)
