/*
 * Branch record for kotlinx serialization; decoding needs all four fields, since none has a
 * default.
 */
package com.prirovan.depo.net

import kotlinx.serialization.Serializable

@Serializable
data class Branch(val id: Int, val name: String, val series: String, val active: Boolean)
