/*
 * Serializable JSON body that Api.acceptInvite sends with the new password and Session.device.
 */
package com.prirovan.depo.net

import kotlinx.serialization.Serializable

@Serializable data class AcceptReq(val password: String, val device: String)
