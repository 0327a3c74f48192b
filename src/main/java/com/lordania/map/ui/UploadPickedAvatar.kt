package com.lordania.map.ui

suspend fun uploadPickedAvatar(context: android.content.Context, uri: android.net.Uri, model: AppViewModel, error: androidx.compose.runtime.MutableState<String?>, busy: androidx.compose.runtime.MutableState<Boolean>) {
	runCatching {
		// A null type from the resolver is assumed to be JPEG, so it passes the allowed-type
		// check.
		val contentType = context.contentResolver.getType(uri) ?: "image/jpeg"
		require(contentType in listOf("image/jpeg", "image/png", "image/webp")) { "Yalnız JPEG, PNG və ya WebP şəkil seçin." }
		val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: throw IllegalArgumentException("Şəkil oxunmadı.")
		model.api.uploadAvatar(bytes, contentType)
		model.reloadAvatar()
	}.onFailure { error.value = it.message }
		.onSuccess { error.value = null }
	// Cleared after both outcomes.
	busy.value = false
}
