/*
 * Sends a new review for the review's booking, then closes the writing state and reloads the
 * review list without waiting for the reload.
 */
package com.lordania.map.ui

import androidx.compose.runtime.MutableState
import com.lordania.map.data.MyStayReview
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SubmitReview(private val vm: AppViewModel, private val r: MyStayReview, private val scope: CoroutineScope, private val writing: MutableState<MyStayReview?>, private val list: MutableState<List<MyStayReview>>, private val error: MutableState<String?>) : suspend (Int, String, String) -> Unit {
    override suspend fun invoke(rating: Int, title: String, comment: String) {
        // If sendReview throws, writing stays set and no reload starts.
        vm.api.sendReview(r.bookingId, rating, title, comment)
        writing.value = null
        scope.launch { vm.loadReviews(list, error) }
    }
}
