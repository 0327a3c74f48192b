/*
 * Immutable group of five integer counters, compared and copied by value.
 */
package com.lordania.map.data

data class Dashboard(
    val upcoming: Int,
    val unreadNotifications: Int,
    val unreadMessages: Int,
    val favorites: Int,
    val pendingReviews: Int,
)
