/*
 * Keeps the session as Compose-observable state and persists server, token, company and user to
 * shared preferences, encrypted when possible. init must run before anything else, because every
 * writer uses the lateinit preferences; it loads the stored values and falls back to the default
 * server. signedIn, refreshed and clear update memory and storage together, while branches, update
 * and invite live only in memory.
 */
package com.prirovan.depo.net

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Oturum durumu — sunucu adresi, kullanıcı ve token; mümkünse şifreli olarak saklanır. */
object Session {
    /**
     * Assigned only in init; calling useServer, signedIn, refreshed or clear before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sp: SharedPreferences
    /**
     * Unknown fields in a stored User payload are skipped rather than failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false }

    var server by mutableStateOf("")
        private set
    var token by mutableStateOf<String?>(null)
        private set
    var user by mutableStateOf<User?>(null)
    var company by mutableStateOf("")
    var branches by mutableStateOf<List<Branch>>(emptyList())
    var update by mutableStateOf<AppInfo?>(null)
    /** Dışarıdan (link) gelen davet metni. */
    var invite by mutableStateOf<String?>(null)
    /** Yüklü uygulamanın sürüm kodu; sunucunun duyurduğu daha yeniyse güncelleme gösterilir. */
    var appVersion = 0L

    /** Seçili sunucu varsayılan sunucu mu. */
    val isDefaultServer: Boolean
        get() = server == "https://server.example"

    /** Bu cihaz (üretici ve model). */
    val device: String
        get() = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

    fun init(c: Context) {
        // If the lookup fails, the value stays 0.
        appVersion = runCatching { c.packageManager.getPackageInfo(c.packageName, 0).longVersionCode }.getOrDefault(0L)
        sp = try {
            val key = MasterKey.Builder(c).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
            EncryptedSharedPreferences.create(
                c, "oturum", key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        } catch (e: Throwable) {
            // If key or file creation fails, values go to a separate plain file, so anything saved
            // earlier in the encrypted file is not read here.
            c.getSharedPreferences("oturum_duz", Context.MODE_PRIVATE)
        }
        server = sp.getString("server", "") ?: ""
        // Boş veya sslip.io içeren adres → varsayılan sunucu.
        if (server.isBlank() || server.contains("sslip.io")) useServer("https://server.example")
        token = sp.getString("token", null)
        company = sp.getString("company", "") ?: ""
        // A stored user that fails to decode becomes null instead of stopping startup.
        user = sp.getString("user", null)?.let { runCatching { json.decodeFromString<User>(it) }.getOrNull() }
    }

    fun useServer(url: String) {
        server = normalize(url)
        sp.edit().putString("server", server).apply()
    }

    /** Davet linkinden (…/davet/KOD) gelen kodu davet olarak saklar. */
    fun handleLink(uri: Uri?) {
        val seg = uri?.pathSegments ?: return
        // Example: path /davet/ABC12 gives segments davet and ABC12, so ABC12 is stored; any other
        // path leaves invite unchanged.
        if (seg.size >= 2 && seg[0] == "davet" && seg[1].isNotBlank()) invite = seg[1]
    }

    fun signedIn(res: LoginRes) {
        token = res.token; user = res.user; company = res.company
        sp.edit().putString("token", res.token).putString("company", res.company)
            .putString("user", json.encodeToString(res.user)).apply()
    }

    fun refreshed(me: Me) {
        user = me.user; company = me.company; branches = me.branches
        // The token is left untouched here, and branches are kept only in memory.
        sp.edit().putString("company", me.company).putString("user", json.encodeToString(me.user)).apply()
    }

    /**
     * Company and server stay stored, so the next sign-in reuses them.
     */
    fun clear() { token = null; user = null; sp.edit().remove("token").remove("user").apply() }

    fun normalize(raw: String): String {
        var s = raw.trim().trimEnd('/')
        // Blank input returns empty, with no scheme added.
        if (s.isEmpty()) return s
        if (!s.startsWith("http://") && !s.startsWith("https://")) {
            s = (if (Regex("""^\d+\.\d+\.\d+\.\d+(:\d+)?$""").matches(s)) "http://" else "https://") + s
        }
        return s
    }
}
