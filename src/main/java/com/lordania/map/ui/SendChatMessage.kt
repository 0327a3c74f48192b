/*
 * Sends the draft for a booking, then reloads the conversation. Any exception goes into error.
 */
package com.lordania.map.ui

import androidx.compose.runtime.MutableState
import com.lordania.map.data.ChatMessage

internal suspend fun sendChatMessage(
    vm: AppViewModel,
    bookingId: String,
    text: MutableState<String>,
    messages: MutableState<List<ChatMessage>>,
    error: MutableState<String?>,
    sending: MutableState<Boolean>,
) {
    try {
        vm.api.sendChat(bookingId, text.value)
        // The draft is cleared only after sendChat returns, so a failed send keeps it.
        text.value = ""
        loadChat(vm, bookingId, messages, error)
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        // This runs on success and on failure, so the sending flag is reset either way.
        sending.value = false
    }
}
