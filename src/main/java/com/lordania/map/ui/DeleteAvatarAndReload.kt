package com.lordania.map.ui

suspend fun deleteAvatarAndReload(model: AppViewModel, error: androidx.compose.runtime.MutableState<String?>, busy: androidx.compose.runtime.MutableState<Boolean>) {
	runCatching {
		model.api.deleteAvatar()
		model.reloadAvatar()
	}.onFailure { error.value = it.message }
	// Runs after success or failure; a previous error stays on success.
	busy.value = false
}
