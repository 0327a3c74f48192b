/*
 * Holds the current UI language as Compose state and translates Azerbaijani source strings at
 * runtime. init or set picks a code, and load reads that language's JSON dictionary from assets,
 * builds regexes for "{x}" keys and clears the cache. t uses the cache or asks translate, which
 * tries exact, first-letter case-flipped, pattern and separator-split lookups. Because language is
 * observable state, composables calling t recompose when it changes.
 */
package com.lordania.map.data

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Translates Azerbaijani UI text on-device using the bundled `i18n/<code>.json` dictionaries. */
object I18n {
    /** Language code to the name shown in the picker (endonym). */
    val languages: List<Pair<String, String>> = listOf(
        "az" to "Azərbaycan", "en" to "English", "ru" to "Русский", "tr" to "Türkçe",
        "ar" to "العربية", "de" to "Deutsch", "fr" to "Français", "es" to "Español",
        "it" to "Italiano", "pt" to "Português", "nl" to "Nederlands", "pl" to "Polski",
        "uk" to "Українська", "fa" to "فارسی", "he" to "עברית", "hi" to "हिन्दी",
        "ur" to "اردو", "bn" to "বাংলা", "zh" to "中文", "ja" to "日本語",
        "ko" to "한국어", "ka" to "ქართული", "hy" to "Հայերեն", "kk" to "Қазақша",
        "ky" to "Кыргызча", "uz" to "Oʻzbekcha", "tk" to "Türkmençe", "tg" to "Тоҷикӣ",
        "bg" to "Български", "sr" to "Српски", "hr" to "Hrvatski", "cs" to "Čeština",
        "sk" to "Slovenčina", "hu" to "Magyar", "ro" to "Română", "el" to "Ελληνικά",
        "da" to "Dansk", "sv" to "Svenska", "no" to "Norsk", "fi" to "Suomi",
        "lt" to "Lietuvių", "lv" to "Latviešu", "id" to "Bahasa Indonesia",
        "ms" to "Bahasa Melayu", "th" to "ไทย", "vi" to "Tiếng Việt",
    )
    /**
     * Only these codes make isRtl true.
     */
    private val rtlLanguages = setOf("ar", "fa", "he", "ur")

    var language by mutableStateOf("az"); private set
    /**
     * The picker's "no" becomes the "nb" tag, so the first-letter case changes in translate use
     * that locale's rules.
     */
    val locale: Locale get() = Locale.forLanguageTag(if (language == "no") "nb" else language)
    val isRtl get() = language in rtlLanguages

    private var dictionary: Map<String, String> = emptyMap()
    private var patterns: List<Pair<Regex, String>> = emptyList()
    /**
     * Keyed by the untrimmed input text. It is emptied on each load and whenever it grows past
     * 2000 entries.
     */
    private val cache = HashMap<String, String>()

    fun init(context: Context) {
        val prefs = context.getSharedPreferences("lordania_language", Context.MODE_PRIVATE)
        val stored = prefs.getString("code", null)
        // The system reports Norwegian as "nb" or "nn"; both map to "no" so they match the "no"
        // entry in languages. Android reports Hebrew and Indonesian by their old codes "iw", "in".
        val system = Locale.getDefault().language.let { when (it) { "nb", "nn" -> "no"; "iw" -> "he"; "in" -> "id"; else -> it } }
        // A stored code wins even if it is not listed. The system code is used only when languages
        // contains it, so a system "iw" gives "he" but an unlisted code falls back to "en".
        load(context, stored ?: system.takeIf { l -> languages.any { it.first == l } } ?: "en")
    }

    fun set(context: Context, code: String) {
        context.getSharedPreferences("lordania_language", Context.MODE_PRIVATE).edit().putString("code", code).apply()
        load(context, code)
    }

    private fun load(context: Context, code: String) {
        // A missing or malformed asset, or a non-primitive value, gives an empty dictionary, so t
        // then returns every input unchanged.
        dictionary = if (code == "az") emptyMap() else runCatching {
            val text = context.assets.open("i18n/$code.json").bufferedReader().use { it.readText() }
            (Json.parseToJsonElement(text) as JsonObject).mapValues { (it.value as JsonPrimitive).content }
        }.getOrDefault(emptyMap())
        // Keys with "{x}" placeholders become regexes; longest literal text is tried first.
        patterns = dictionary.keys
            .filter { it.contains("{x}") }
            .sortedByDescending { it.replace("{x}", "").length }
            .map { Regex("^" + it.split("{x}").joinToString("(.+?)") { p -> Regex.escape(p) } + "$") to dictionary[it]!! }
        // Cached entries belong to the previous language and must not survive the switch.
        cache.clear()
        language = code
    }

    /** Translates an Azerbaijani string; returns it unchanged if nothing is found. */
    fun t(text: String): String {
        if (language == "az" || text.isBlank()) return text
        cache[text]?.let { return it }
        // Whitespace is split off and put back, so "  Xəritə " is looked up as "Xəritə" and keeps
        // both spaces.
        val lead = text.takeWhile { it.isWhitespace() }
        val trail = text.takeLastWhile { it.isWhitespace() }
        val core = text.trim()
        val translated = lead + (translate(core) ?: core) + trail
        if (cache.size > 2000) cache.clear()
        cache[text] = translated
        return translated
    }

    /** Translates [template], then fills its `{x}` placeholders with [values] in order. */
    fun t(template: String, vararg values: Any): String {
        var index = 0
        // Placeholders are filled after translation, so the dictionary key is the raw template.
        // Missing values become "" and extra ones are ignored.
        return t(template).replace(Regex("\\{x\\}")) { values.getOrNull(index++)?.toString() ?: "" }
    }

    private fun translate(core: String, depth: Int = 0): String? {
        dictionary[core]?.let { return it }
        val firstChar = core.firstOrNull() ?: return null
        // If "Xəritə" is absent but "xəritə" exists, that translation is returned with its first
        // letter titlecased.
        if (firstChar.isUpperCase()) {
            val lower = dictionary[firstChar.lowercase() + core.drop(1)]
            if (lower != null) return lower.replaceFirstChar { it.titlecase(locale) }
        } else {
            val upper = dictionary[firstChar.uppercase() + core.drop(1)]
            if (upper != null) return upper.replaceFirstChar { it.lowercase(locale) }
        }
        // Caps how deeply captured groups and split pieces are translated recursively.
        if (depth > 3) return null
        for ((regex, template) in patterns) {
            // Patterns run longest-literal first and the first full match wins, even if its pieces
            // stay untranslated.
            val m = regex.matchEntire(core) ?: continue
            // A piece that cannot be translated is kept as captured, without trimming.
            val parts = m.groupValues.drop(1).map { translate(it.trim(), depth + 1) ?: it }
            var index = 0
            return template.replace(Regex("\\{x\\}")) { parts.getOrNull(index++) ?: "" }
        }
        for (sep in listOf(" · ", " → ", " — ")) {
            if (core.contains(sep)) {
                val parts = core.split(sep)
                val tparts = parts.map { translate(it.trim(), depth + 1) }
                // For "A · B" where only A is known, this gives "A' · B". If no piece translates,
                // the next separator is tried.
                if (tparts.any { it != null }) return parts.zip(tparts) { a, b -> b ?: a }.joinToString(sep)
            }
        }
        return null
    }
}
