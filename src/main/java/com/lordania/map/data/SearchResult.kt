package com.lordania.map.data

/**
 * Search result with the facility labels and the ordered facility groups,
 * each a (group label, facility ids) pair.
 */
data class SearchResult(
    val properties: List<Property>,
    val facilityLabels: Map<String, String> = emptyMap(),
    val facilityGroups: List<Pair<String, List<String>>> = emptyList(),
)
