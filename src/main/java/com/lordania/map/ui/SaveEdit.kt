/*
 * Saves an edited review through the API, then leaves edit mode, posts a fixed notice and reloads
 * the review list in the background.
 */
package com.lordania.map.ui

import androidx.compose.runtime.MutableState
import com.lordania.map.data.MyStayReview
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SaveEdit(private val vm: AppViewModel, private val r: MyStayReview, private val scope: CoroutineScope, private val editing: MutableState<String?>, private val notice: MutableState<String?>, private val list: MutableState<List<MyStayReview>>, private val error: MutableState<String?>) : suspend (Int, String, String) -> Unit {
    override suspend fun invoke(rating: Int, title: String, comment: String) {
        // The !! throws if the review has no reviewId, and any exception here skips every state
        // update below.
        vm.api.editReview(r.reviewId!!, rating, title, comment, r.scores)
        editing.value = null
        notice.value = "Rəyiniz göndərildi. GEOTRIP yoxlamasından sonra dərc olunacaq."
        // The reload is launched in scope, so invoke returns without waiting for it.
        scope.launch { vm.loadReviews(list, error) }
    }
}
