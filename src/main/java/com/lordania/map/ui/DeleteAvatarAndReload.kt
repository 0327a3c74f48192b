/*
 * Deletes then reloads the avatar, storing any failure message in error and always clearing busy.
 */
package com.lordania.map.ui

import androidx.compose.runtime.MutableState

suspend fun deleteAvatarAndReload(model: AppViewModel, error: MutableState<String?>, busy: MutableState<Boolean>) {
	runCatching {
		model.api.deleteAvatar()
		model.reloadAvatar()
	}.onFailure { error.value = it.message }
	busy.value = false
}
