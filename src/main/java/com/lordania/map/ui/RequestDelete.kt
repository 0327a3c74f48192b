/*
 * Marks a review for deletion by storing it in the shared deleting state; nothing is deleted here.
 */
package com.lordania.map.ui

import androidx.compose.runtime.MutableState
import com.lordania.map.data.MyStayReview

internal class RequestDelete(private val r: MyStayReview, private val deleting: MutableState<MyStayReview?>) : Function0<Unit> {
    override fun invoke() {
        deleting.value = r
    }
}
