/*
 * A no-argument callback that calls openPhotos with the stored index.
 */
package com.lordania.map.ui

internal class OpenPhotosAction(
    val openPhotos: (index: Int) -> Unit,
    val index: Int,
) : () -> Unit {
    override fun invoke() { openPhotos(index) }
}
