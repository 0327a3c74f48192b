package com.lordania.map.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lordania.map.data.Category
import com.lordania.map.data.Property
import com.lordania.map.data.PropertyDetails
import com.lordania.map.ui.theme.Brand

/**
 * Draws the header text for one property row, merging the list entry (property) with the loaded
 * details (detailsState). Either may be null.
 */
internal class PropertyScreenItemContent(private val category: Category?, private val property: Property?, private val detailsState: MutableState<PropertyDetails?>, private val errorState: MutableState<String?>) {
  @Composable
  operator fun LazyItemScope.invoke() {
    Column(Modifier.padding(16.dp)) {
      category?.let { Text(it.label.uppercase(), color = color(it),
        fontSize = 12.sp, fontWeight = FontWeight.Bold) }
      // Name prefers the list entry over details, while the address below prefers details. Blank
      // text when neither is known.
      Text(property?.name ?: detailsState.value?.name ?: "", color = Brand.primaryDark,
        fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
      Text(detailsState.value?.address ?: property?.address ?: "",
        color = Brand.muted)
      Spacer(Modifier.height(6.dp))
      property?.let { RatingBadge(it.rating, it.reviewCount) }
      // Error text sits last, under the rating, and shows only while errorState is non-null.
      errorState.value?.let { Text(it, color = Brand.danger) }
    }
  }

}
