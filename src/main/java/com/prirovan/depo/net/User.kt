package com.prirovan.depo.net

import kotlinx.serialization.Serializable

/**
 * Пользователь. Необязательные поля получают значения по умолчанию,
 * если их нет в ответе.
 *  - activeSessions: сколько сессий открыто под этим логином.
 */
@Serializable
data class User(
    val id: Int,
    val name: String,
    val username: String,
    val role: String,
    val branchId: Int? = null,
    val branchName: String? = null,
    val active: Boolean = true,
    val mustChange: Boolean = false,
    val lastLogin: String? = null,
    val activeSessions: Int = 0,
    val invitePending: Boolean = false,
) {
    /** Роль администратора. */
    val isAdmin: Boolean get() = role == "admin"
}
