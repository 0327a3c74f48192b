/*
 * Posts text.value as a reply to ticket id; only on success it clears text and increments reload,
 * otherwise both stay unchanged.
 */
package com.lordania.map.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun replySupportTicket(model: AppViewModel, id: String, text: MutableState<String>, reload: MutableIntState) {
    runCatching { model.api.replyTicket(id, text.value) }.onSuccess {
        text.value = ""
        reload.value++
    }
}
