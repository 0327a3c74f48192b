/*
 * Picks the review to write for by storing it in the shared writing state.
 */
package com.lordania.map.ui

import androidx.compose.runtime.MutableState
import com.lordania.map.data.MyStayReview

internal class StartWriting(private val r: MyStayReview, private val writing: MutableState<MyStayReview?>) : Function0<Unit> {
    override fun invoke() {
        writing.value = r
    }
}
