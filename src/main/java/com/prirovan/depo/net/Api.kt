/*
 * Wraps the server's JSON-over-HTTP endpoints in suspend functions. Every Api method funnels
 * through call, which opens an HttpURLConnection on Dispatchers.IO, adds the bearer token from
 * Session when auth is set, and decodes the reply with one shared lenient Json. Any failure
 * surfaces as ApiException, with the HTTP status as its code, or 0 for address, network or parse
 * problems. A 401 on an authenticated request clears Session, so later calls go out without a
 * token.
 */
package com.prirovan.depo.net

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.serializer

val ROLES = listOf("admin", "sales", "stock")
/**
 * Unknown keys fall back to themselves, e.g. roleName("guest") returns "guest".
 */
fun roleName(r: String) = when (r) { "admin" -> "Yönetici"; "sales" -> "Satış"; "stock" -> "Depo"; else -> r }

/**
 * Sunucu çağrıları. Ağ işlemleri Dispatchers.IO'da döner;
 * çağıranların onu sarmasına gerek yok.
 */
object Api {
    /**
     * ignoreUnknownKeys tolerates extra server fields, and explicitNulls = false drops null
     * properties when encoding and reads absent nullable fields as null.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false }

    /**
     * base can be overridden, as status does, to reach an address other than Session.server.
     */
    private suspend fun <T> call(
        method: String,
        path: String,
        body: String?,
        out: KSerializer<T>,
        base: String = Session.server,
        auth: Boolean = true,
    ): T = withContext(Dispatchers.IO) {
        // A blank base fails with code 0 before any connection is attempted.
        if (base.isBlank()) throw ApiException(0, "Sunucu adresi girilmemiş")
        // A malformed URL, or a scheme that does not give an HttpURLConnection, is reported as a
        // bad address.
        val c = try {
            (URL(base + path).openConnection() as HttpURLConnection)
        } catch (e: Exception) {
            throw ApiException(0, "Sunucu adresi hatalı")
        }
        try {
            c.requestMethod = method
            // Timeouts are in milliseconds: 10 s to connect, 20 s to read.
            c.connectTimeout = 10_000
            c.readTimeout = 20_000
            c.setRequestProperty("Accept", "application/json")
            // With no stored token the request goes out without Authorization even when auth is
            // true.
            if (auth) Session.token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                c.outputStream.use { it.write(body.toByteArray()) }
            }
            // Reading responseCode performs the request; error bodies come from errorStream, which
            // may be null, hence the empty-string fallback.
            val code = c.responseCode
            val stream = if (code < 400) c.inputStream else c.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
            if (code >= 400) {
                // If the error body is not an Err JSON, the generic message is used, e.g. "Sunucu
                // hata verdi (500)".
                val msg = runCatching { json.decodeFromString(Err.serializer(), text).error }.getOrNull()
                // Only an authenticated request that carried a token clears the session on 401, so
                // a failed login or setup leaves Session intact.
                if (code == HttpURLConnection.HTTP_UNAUTHORIZED && auth && Session.token != null) Session.clear()
                throw ApiException(code, msg ?: "Sunucu hata verdi ($code)")
            }
            json.decodeFromString(out, text)
        } catch (e: ApiException) {
            throw e
        } catch (e: IOException) {
            // IOException here also covers connect and read timeouts.
            throw ApiException(0, "Sunucuya ulaşılamadı. İnternet bağlantını kontrol et")
        } catch (e: Exception) {
            // Mainly decode failures of a success body that does not match out.
            throw ApiException(0, "Sunucunun cevabı anlaşılamadı")
        } finally {
            // Runs on every path, including the rethrown exceptions.
            c.disconnect()
        }
    }

    /**
     * Encodes b with its reified serializer; base is not passed, so it always uses Session.server.
     */
    private suspend inline fun <reified B : Any, T> send(
        method: String,
        path: String,
        b: B,
        out: KSerializer<T>,
        auth: Boolean = true,
    ) = call(method, path, json.encodeToString(serializer<B>(), b), out, auth = auth)

    suspend fun status(base: String = Session.server) =
        call("GET", "/status", null, Status.serializer(), base, auth = false)

    suspend fun setup(r: SetupReq) =
        call("POST", "/setup", json.encodeToString(SetupReq.serializer(), r), LoginRes.serializer(), auth = false)

    suspend fun login(r: LoginReq) =
        call("POST", "/auth/login", json.encodeToString(LoginReq.serializer(), r), LoginRes.serializer(), auth = false)

    /**
     * runCatching turns any failure into a failed Result instead of throwing.
     */
    suspend fun logout() = runCatching { call("POST", "/auth/logout", "{}", Ok.serializer()) }

    suspend fun me() = call("GET", "/me", null, Me.serializer())

    suspend fun changePassword(old: String, newPassword: String) =
        send("POST", "/me/password", PasswordReq(old, newPassword), User.serializer())

    suspend fun users() = call("GET", "/users", null, ListSerializer(User.serializer()))

    suspend fun addUser(r: NewUserReq) = send("POST", "/users", r, User.serializer())

    suspend fun editUser(id: Int, r: EditUserReq) =
        send("POST", "/users/$id", r, User.serializer())

    suspend fun resetPassword(id: Int, password: String) =
        send("POST", "/users/$id/reset-password", ResetReq(password), Ok.serializer())

    /**
     * POSTs without a payload send "{}" so a JSON body is still written.
     */
    suspend fun invite(id: Int) =
        call("POST", "/users/$id/invite", "{}", InviteRes.serializer())

    suspend fun inviteInfo(token: String) =
        call("GET", "/invites/$token", null, InviteInfo.serializer(), auth = false)

    suspend fun acceptInvite(token: String, password: String) =
        send("POST", "/invites/$token", AcceptReq(password, Session.device), LoginRes.serializer(), auth = false)

    suspend fun logoutAll(id: Int) =
        call("POST", "/users/$id/logout-all", "{}", Ok.serializer())

    /**
     * A null id creates with POST, otherwise PUT updates; both decode the returned branch list.
     */
    suspend fun saveBranch(id: Int?, r: BranchReq) =
        if (id == null) send("POST", "/branches", r, ListSerializer(Branch.serializer()))
        else send("PUT", "/branches/$id", r, ListSerializer(Branch.serializer()))

    suspend fun saveCompany(name: String) =
        send("PUT", "/settings", SettingsReq(name), Ok.serializer())

    /**
     * A non-null before adds a query, e.g. before = 42 gives "/audit?before=42".
     */
    suspend fun audit(before: Long? = null) =
        call("GET", "/audit" + (before?.let { "?before=$it" } ?: ""), null, ListSerializer(AuditRow.serializer()))
}
