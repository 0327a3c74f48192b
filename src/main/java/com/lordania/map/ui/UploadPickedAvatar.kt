/*
 * Reads the picked image, uploads it with its content type, reloads the avatar, then sets error to
 * the failure message or null and clears busy.
 */
package com.lordania.map.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

suspend fun uploadPickedAvatar(context: Context, uri: Uri, model: AppViewModel, error: MutableState<String?>, busy: MutableState<Boolean>) {
	runCatching {
		// An unknown type falls back to JPEG.
		val contentType = context.contentResolver.getType(uri) ?: "image/jpeg"
		require(contentType in listOf("image/jpeg", "image/png", "image/webp")) { "Yalnız JPEG, PNG və ya WebP şəkil seçin." }
		val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: throw IllegalArgumentException("Şəkil oxunmadı.")
		model.api.uploadAvatar(bytes, contentType)
		model.reloadAvatar()
	}.onFailure { error.value = it.message }
		.onSuccess { error.value = null }
	busy.value = false
}
