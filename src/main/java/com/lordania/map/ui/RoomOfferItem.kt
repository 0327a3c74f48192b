/*
 * Renders the offer at position i as a RoomRow. It joins that offer with its room info looked up
 * by offer id, the filter's hasDates flag and the property's discount, which is null when property
 * is null. Tapping photos writes that room's photos and the tapped index into viewerGalleryState.
 */
package com.lordania.map.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.lordania.map.data.Category
import com.lordania.map.data.Property
import com.lordania.map.data.RoomInfo
import com.lordania.map.data.RoomOffer

@Composable
internal fun RoomOfferItem(
    items: List<RoomOffer>,
    i: Int,
    category: Category,
    vm: AppViewModel,
    property: Property?,
    onBook: (RoomOffer) -> Unit,
    roomsState: MutableState<Map<String, RoomInfo>>,
    viewerGalleryState: MutableState<Pair<List<String>, Int>?>,
) {
    val offer = items[i]
    // info is null when the map has no entry for offer.id. RoomRow then gets null, and openPhotos
    // opens an empty photo list.
    val info = roomsState.value[offer.id]
    // openPhotos is remembered per info, so a new lambda is built only when the info changes. Its
    // own parameter i shadows the item index, so the viewer starts at the tapped photo, not at the
    // list position.
    RoomRow(
        offer = offer,
        info = info,
        category = category,
        hasDates = vm.filter.hasDates,
        discount = property?.discountPercent,
        onBook = onBook,
        openPhotos = remember(info) { { i: Int -> viewerGalleryState.value = info?.photos.orEmpty() to i } },
    )
}
