/*
 * Sends a prepared request on the IO dispatcher and returns its body as parsed JSON. Any
 * non-success status is turned into an ApiException carrying the status and the server's "code"
 * field.
 */
package com.lordania.map.data

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.Request

/** Execute an OkHttp request and return the parsed JSON body, throwing a friendly [ApiException] on failure. */
internal suspend fun LordaniaApi.runRequest(builder: Request.Builder): JsonElement = withContext(Dispatchers.IO) {
    // Every call asks for JSON and sends I18n.language as the Accept-Language header.
    val request = builder
        .header("Accept", "application/json")
        .header("Accept-Language", I18n.language)
        .build()
    val response = try {
        // Only connection failures are mapped here; HTTP error statuses are handled below.
        client.newCall(request).execute()
    } catch (e: IOException) {
        throw ApiException("İnternet bağlantısı yoxdur və ya server cavab vermir. Bağlantını yoxlayıb yenidən cəhd edin.")
    }
    response.use { res ->
        val raw = res.body?.string()
        // A missing or non-JSON body parses to null rather than failing, so both branches below
        // still run.
        val element = runCatching { json.parseToJsonElement(raw ?: "") }.getOrNull()
        if (!res.isSuccessful) {
            val obj = element as? JsonObject
            // The message is taken from "error", then "message", "detail", "title". Failing those,
            // the status code picks a fallback, so a 503 with an HTML body gives "Xəta baş verdi
            // (503)."
            val message = Parse.str(obj?.get("error"))
                ?: Parse.str(obj?.get("message"))
                ?: Parse.str(obj?.get("detail"))
                ?: Parse.str(obj?.get("title"))
                ?: when (res.code) {
                    401 -> "Giriş tələb olunur."
                    429 -> "Çox sayda cəhd. Bir az sonra yenidən yoxlayın."
                    else -> "Xəta baş verdi (${res.code})."
                }
            throw ApiException(message, res.code, Parse.str(obj?.get("code")))
        }
        // A successful response whose body is empty or not JSON yields an empty string primitive.
        element ?: JsonPrimitive("")
    }
}
