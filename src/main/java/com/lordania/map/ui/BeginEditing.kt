/*
 * Enters edit mode for one review by storing its booking id as the shared editing key and clearing
 * any pending write target.
 */
package com.lordania.map.ui

import androidx.compose.runtime.MutableState
import com.lordania.map.data.MyStayReview

internal class BeginEditing(private val r: MyStayReview, private val editing: MutableState<String?>, private val writing: MutableState<MyStayReview?>) : Function0<Unit> {
    override fun invoke() {
        editing.value = r.bookingId
        writing.value = null
    }
}
