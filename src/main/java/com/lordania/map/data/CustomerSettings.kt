/*
 * Immutable customer preferences: language and currency strings plus four boolean flags.
 */
package com.lordania.map.data

data class CustomerSettings(
    val language: String,
    val currency: String,
    val email: Boolean,
    val sms: Boolean,
    val reviewReminders: Boolean,
    val marketing: Boolean,
)
