/*
 * Serializable payload that carries one error message as a string.
 */
package com.prirovan.depo.net

import kotlinx.serialization.Serializable

@Serializable
data class Err(val error: String)
