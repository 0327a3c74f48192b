/*
 * Leaves edit mode by resetting the shared editing key to null.
 */
package com.lordania.map.ui

import androidx.compose.runtime.MutableState

internal class ClearEditing(private val editing: MutableState<String?>) : Function0<Unit> {
    override fun invoke() {
        editing.value = null
    }
}
