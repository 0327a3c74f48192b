package com.lordania.map.ui

private class CabinetExtraUriCallback(
	val scope: kotlinx.coroutines.CoroutineScope,
	val state: androidx.compose.runtime.MutableState<Boolean>,
	val context: android.content.Context,
	val model: AppViewModel,
	val otherState: androidx.compose.runtime.MutableState<String?>
) :
	Function1<android.net.Uri, Any> {
    /**
     * Forwards the picked Uri with the captured scope, states, context and model.
     */
    override operator fun invoke(p1: android.net.Uri): Any {
        return cabinetExtraUriPicked(scope, state, context, model, otherState, p1)

    }
}
