/*
 * Serializable invite result holding a URL and its expiry time.
 */
package com.prirovan.depo.net

import kotlinx.serialization.Serializable

/**
 * The expiry is kept as a plain string and is not parsed here.
 */
@Serializable
data class InviteRes(val url: String, val expiresAt: String)
