/*
 * Closes the writing state by resetting the selected review to null.
 */
package com.lordania.map.ui

import androidx.compose.runtime.MutableState
import com.lordania.map.data.MyStayReview

internal class ClearWriting(private val writing: MutableState<MyStayReview?>) : Function0<Unit> {
    override fun invoke() {
        writing.value = null
    }
}
