package com.lordania.map.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.lordania.map.BuildConfig
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Cookie jar that keeps cookies in memory and stores the persistent ones as
 * strings in [EncryptedSharedPreferences], restoring unexpired ones on creation.
 */
class SessionStore(context: Context) : CookieJar {

    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "lordania_session",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /**
     * Keyed by name alone, so a same-named cookie from any domain or path replaces the held one.
     */
    private val cookies = mutableMapOf<String, Cookie>() // keyed by cookie name

    init {
        val now = System.currentTimeMillis()
        prefs.getStringSet(KEY_COOKIES, emptySet())!!.forEach { raw ->
            // Parse against the stored host and keep only unexpired cookies.
            val url = HttpUrl.Builder().scheme("https").host(prefs.getString(KEY_HOST, HOST) ?: HOST).build()
            val parsed = Cookie.parse(url, raw)
            // Expiry is checked here at load time and again by loadForRequest on every request.
            if (parsed != null && parsed.expiresAt > now) cookies[parsed.name] = parsed
        }
    }

    // --- OkHttp CookieJar ------------------------------------------------

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val now = System.currentTimeMillis()
        // An already expired cookie in a response deletes the held cookie of that name instead of
        // being stored.
        cookies.forEach { c ->
            if (c.expiresAt <= now) this.cookies.remove(c.name) else this.cookies[c.name] = c
        }
        persist()
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        return cookies.values.filter { it.expiresAt > now && it.matches(url) }
    }

    // --- Session ---------------------------------------------------------

    /** True when a live tv_session cookie is held. */
    val hasSession: Boolean
        @Synchronized
        get() = cookies.values.any { it.name == SESSION_COOKIE && it.expiresAt > System.currentTimeMillis() }

    /** CSRF token stored alongside the session. */
    var csrf: String?
        get() = prefs.getString(KEY_CSRF, null)
        set(value) = prefs.edit().putString(KEY_CSRF, value).apply()

    /** Drops all cookies and stored session data. */
    @Synchronized
    fun clear() {
        cookies.clear()
        // Clearing the whole file also drops the CSRF token and the stored host.
        prefs.edit().clear().apply()
    }

    private fun persist() {
        // Only persistent cookies are written, so session cookies last only as long as this
        // object. The host is always written as HOST, which init parses against.
        prefs.edit()
            .putStringSet(KEY_COOKIES, cookies.values.filter { it.persistent }.map { it.toString() }.toSet())
            .putString(KEY_HOST, HOST)
            .apply()
    }

    private companion object {
        const val KEY_COOKIES = "cookies"
        const val KEY_CSRF = "csrf"
        const val KEY_HOST = "host"
        const val SESSION_COOKIE = "tv_session"
        val HOST = BuildConfig.API_BASE.toHttpUrl().host
    }
}
