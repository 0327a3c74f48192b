/*
 * Holds a user's profile, where contact, name and membership date may be null, email verification
 * is always set, and the last four fields default.
 */
package com.lordania.map.data

import java.time.OffsetDateTime

data class Profile(
    val email: String?, val phone: String?,
    val firstName: String?, val lastName: String?,
    val memberSince: OffsetDateTime?,
    val emailVerified: Boolean,
    val hasAvatar: Boolean = false,
    val dateOfBirth: String? = null,
    val gender: String? = null,
    val countryCode: String? = null,
)
