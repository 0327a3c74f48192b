/*
 * Turns a picked image Uri into an avatar upload: calling the callback with a Uri sets busy to
 * true, then launches uploadPickedAvatar in the given scope.
 */
package com.lordania.map.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AvatarUriCallback(
	val scope: CoroutineScope,
	val busy: MutableState<Boolean>,
	val context: Context,
	val model: AppViewModel,
	val error: MutableState<String?>
) :
	Function1<Uri, Any> {
    /**
     * The result is the Job returned by scope.launch, seen only as Any because the class
     * implements Function1<Uri, Any>.
     */
    override operator fun invoke(uri: Uri): Any {
        return avatarUriPicked(scope, busy, context, model, error, uri)

    }
}

/** Marks the avatar busy and starts the upload of the picked image; uploadPickedAvatar clears busy. */
private fun avatarUriPicked(scope: CoroutineScope, busy: MutableState<Boolean>, context: Context, model: AppViewModel, error: MutableState<String?>, uri: Uri): Any {
	busy.value = true
	return scope.launch { uploadPickedAvatar(context, uri, model, error, busy) }
}
