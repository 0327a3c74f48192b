/*
 * Shows one booking's message thread above a composer. loadChat fills the messages state once for
 * each conversationId, and the list scrolls to its last item whenever the message count changes.
 * The send button runs sendChatMessage in the screen's coroutine scope with the text, messages,
 * error and sending states, and stays disabled while sending is true or the text is blank.
 */
package com.lordania.map.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.lordania.map.data.ChatMessage
import com.lordania.map.ui.theme.Brand
import kotlinx.coroutines.launch

/** Reads the booking's thread into messages; a failure only sets error. */
internal suspend fun loadChat(vm: AppViewModel, bookingId: String, messages: MutableState<List<ChatMessage>>, error: MutableState<String?>) {
    // On failure the messages keep their old value, so a failed reload leaves any shown thread in
    // place; the error text is the throwable's message, which may be null.
    runCatching { vm.api.chat(bookingId) }.onSuccess { messages.value = it }.onFailure { error.value = it.message }
}

/** Chat with the property about one booking: the thread, then a composer at the bottom. */
@Composable
fun ChatScreen(vm: AppViewModel, conversationId: String, onBack: () -> Unit) {
    val messages = remember { mutableStateOf<List<ChatMessage>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val text = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Keyed on conversationId, so the thread is fetched again only for another conversation or
    // when the screen re-enters composition; new replies do not appear by themselves.
    LaunchedEffect(conversationId) { loadChat(vm, conversationId, messages, error) }
    val list = messages.value
    // The newest message is last, so the thread follows it.
    LaunchedEffect(list.size) { if (list.isNotEmpty()) listState.scrollToItem(listState.layoutInfo.totalItemsCount - 1) }
    Column(Modifier.fillMaxSize().background(Brand.soft).imePadding()) {
        PremiumHeader("Mesajlar", "Obyektlə yazışma", onBack)
        LazyColumn(Modifier.weight(1f), listState, PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The error item also stands in for an empty thread, so it is composed while the first
            // load is still running and error is still null.
            if (list.isEmpty() || error.value != null) item { ChatErrorItem(error)(this) }
            // Keys come from message ids, so items keep their state when messages shift position.
            items(list.size, ChatItemsKey({ it.id }, list), ChatItemsContentType(ChatItemsDefaultContentType, list)) {
                ChatItemContent(list)(this, it)
            }
        }
        Row(Modifier.fillMaxWidth().background(Color.White).navigationBarsPadding().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(text.value, { text.value = it }, Modifier.weight(1f), placeholder = { Text("Mesaj yazın") }, maxLines = 4, shape = RoundedCornerShape(18.dp))
            // sending is raised inside the click itself, so the button is disabled before the
            // launched send even starts.
            IconButton(enabled = !sending.value && text.value.isNotBlank(), onClick = {
                sending.value = true
                scope.launch { sendChatMessage(vm, conversationId, text, messages, error, sending) }
            }) { Icon(Icons.AutoMirrored.Filled.Send, "Göndər", tint = Brand.primary) }
        }
    }
}
