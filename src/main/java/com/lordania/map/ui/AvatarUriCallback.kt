package com.lordania.map.ui

import kotlinx.coroutines.launch

internal class AvatarUriCallback(
	val scope: kotlinx.coroutines.CoroutineScope,
	val busy: androidx.compose.runtime.MutableState<Boolean>,
	val context: android.content.Context,
	val model: AppViewModel,
	val error: androidx.compose.runtime.MutableState<String?>
) :
	Function1<android.net.Uri, Any> {
    /**
     * Forwards the picked Uri with the captured scope, states, context and model.
     */
    override operator fun invoke(uri: android.net.Uri): Any {
        return avatarUriPicked(scope, busy, context, model, error, uri)

    }
}

/** Marks the avatar busy and starts the upload of the picked image; uploadPickedAvatar clears busy. */
private fun avatarUriPicked(scope: kotlinx.coroutines.CoroutineScope, busy: androidx.compose.runtime.MutableState<Boolean>, context: android.content.Context, model: AppViewModel, error: androidx.compose.runtime.MutableState<String?>, uri: android.net.Uri): Any {
	busy.value = true
	return scope.launch { uploadPickedAvatar(context, uri, model, error, busy) }
}
