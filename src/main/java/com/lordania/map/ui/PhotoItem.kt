/*
 * Renders one lazy-row photo as a cropped 360 by 270 dp image loaded asynchronously from its URL.
 * Tapping it opens the viewer by storing the photos list paired with this index.
 */
package com.lordania.map.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.lordania.map.ui.theme.Brand

@Composable
fun LazyItemScope.PhotoItem(index: Int, items: List<String>, photos: List<String>, viewer: MutableState<Pair<List<String>, Int>?>) {
    // The index must be valid for items, or this lookup throws.
    val url = items[index]
    AsyncImage(
        model = url,
        contentDescription = null,
        contentScale = ContentScale.Crop,
        modifier = Modifier
            .width(360.dp)
            .height(270.dp)
            .padding(end = 2.dp)
            .background(Brand.soft)
            .clickable { viewer.value = photos to index }
    )
}
