/*
 * An action with no arguments that opens the viewer on the given photo list at the given index.
 */
package com.lordania.map.ui

import androidx.compose.runtime.MutableState

private class PhotoOpenAction(val photos: List<String>, val index: Int, val viewer: MutableState<Pair<List<String>, Int>?>) : Function0<Unit> {
    override fun invoke() {
        viewer.value = photos to index
    }
}
