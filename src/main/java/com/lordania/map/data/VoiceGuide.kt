/*
 * Speaks route instructions given as phrase keys. It chains bundled MP3 clips through MediaPlayer,
 * or it joins the phrase texts and passes them to the system TextToSpeech engine. The engine
 * starts asynchronously, and its callback sets ready. Until then, synthesized speech is dropped.
 * Call release to free both the player and the engine.
 */
package com.lordania.map.data

import android.content.Context
import android.media.MediaPlayer
import android.speech.tts.TextToSpeech
import java.util.Locale

/** Turn-by-turn speaker service. Azerbaijani uses recorded clips when every phrase has one
 * and a language-specific system voice otherwise. */
class VoiceGuide(private val context: Context) {
    private var player: MediaPlayer? = null
    private var ready = false
    /**
     * Clip names are listed once, at construction; if listing fails, the set is empty and every
     * phrase goes to TTS.
     */
    private val clips = runCatching { context.assets.list("voice/az")?.toSet() }.getOrNull().orEmpty()
    private var tts: TextToSpeech? = TextToSpeech(context.applicationContext) { status ->
        ready = status == TextToSpeech.SUCCESS
    }

    fun say(language: VoiceLanguage, keys: List<String>) {
        if (keys.isEmpty()) return
        // Clips are used only if every key has one. For keys [a, b] with only a.mp3 present, the
        // whole instruction is synthesized, never mixed.
        if (language == VoiceLanguage.Az && keys.all { "$it.mp3" in clips }) {
            playClips(keys.map { "voice/az/$it.mp3" })
            return
        }

        val speaker = tts ?: return
        // Speech requested before the init callback reports success is silently dropped.
        if (!ready) return
        val locale = when (language) {
            // A Turkish voice is used when no Azerbaijani one is available.
            VoiceLanguage.Az -> Locale.forLanguageTag("az-AZ")
                .takeIf { speaker.isLanguageAvailable(it) >= TextToSpeech.LANG_AVAILABLE }
                ?: Locale.forLanguageTag("tr-TR")
            VoiceLanguage.Ru -> Locale.forLanguageTag("ru-RU")
            VoiceLanguage.En -> Locale.forLanguageTag("en-US")
        }
        speaker.language = locale
        val text = keys.joinToString(" ") { VoicePhrases.text(language, it) }
        // QUEUE_FLUSH replaces any utterance still being spoken.
        speaker.speak(text, TextToSpeech.QUEUE_FLUSH, null, "lordania-route")
    }

    fun supports(language: VoiceLanguage): Boolean {
        // Any bundled clip counts as support for Azerbaijani, even if some phrases lack one.
        if (language == VoiceLanguage.Az && clips.isNotEmpty()) return true
        // While the engine is missing or still starting, the language is reported as supported.
        val speaker = tts ?: return true
        if (!ready) return true
        val locales = when (language) {
            VoiceLanguage.Az -> listOf("az-AZ", "tr-TR")
            VoiceLanguage.Ru -> listOf("ru-RU")
            VoiceLanguage.En -> listOf("en-US")
        }
        return locales.any { speaker.isLanguageAvailable(Locale.forLanguageTag(it)) >= TextToSpeech.LANG_AVAILABLE }
    }

    private fun playClips(paths: List<String>) {
        // Stopping first lets a new instruction cut off the clip sequence in progress.
        stopClips()
        val path = paths.firstOrNull() ?: return
        val descriptor = runCatching { context.assets.openFd(path) }.getOrNull() ?: return
        // Open or prepare failures are swallowed, ending the sequence at that clip.
        runCatching {
            descriptor.use { fd ->
                player = MediaPlayer().apply {
                    setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
                    // On completion, the player is released and the remaining paths are played.
                    // The chain ends when firstOrNull finds the list empty. The identity check
                    // keeps a newer player from being cleared.
                    setOnCompletionListener { mp ->
                        mp.release(); if (player === mp) player = null
                        playClips(paths.drop(1))
                    }
                    prepare()
                    start()
                }
            }
        }
    }

    private fun stopClips() {
        // Errors from stopping an already finished player are ignored.
        player?.let { runCatching { it.stop(); it.release() } }
        player = null
    }

    fun release() {
        stopClips()
        // With tts set to null, later say calls skip synthesis.
        tts?.stop(); tts?.shutdown(); tts = null
    }
}
