/*
 * Lists the voice languages, each with a code and a short label.
 */
package com.lordania.map.data

enum class VoiceLanguage(val code: String, val label: String) {
    Az("az", "AZ"),
    Ru("ru", "RU"),
    En("en", "EN"),
}
