package com.lordania.map.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

import com.lordania.map.data.Category
import com.lordania.map.data.GeoPoint
import com.lordania.map.data.Property
import com.lordania.map.data.RouteInfo

/**
 * Bundles every value the property screen needs so the list content can be passed as a single
 * LazyListScope lambda.
 */
class PropertyScreenContentLambda(val property: Property, val onShare: () -> Unit, val model: AppViewModel, val title: String, val onBack: () -> Unit, val driveState: MutableState<RouteInfo?>, val walkState: MutableState<RouteInfo?>, val category: Category?, val sheetState: MutableState<Any?>, val point: GeoPoint, val onRoute: () -> Unit, val distance: Double?, val route: MutableState<Any?>, val route2: MutableState<Any?>, val route3: MutableState<Any?>, val onRefresh: () -> Unit, val onCategory: (Any?) -> Unit, val state: MutableState<Any?>) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) {
        // Arguments are positional. Several share the type MutableState<Any?>, so swapping any two
        // still compiles. The scope always goes last.
        propertyScreenContent(property, onShare, model, title, onBack, driveState, walkState, category, sheetState, point, onRoute, distance, route, route2, route3, onRefresh, onCategory, state, scope)
    }
}
