/*
 * Holds a user account; displayName joins whichever names are non-null with a space.
 */
package com.lordania.map.data

data class Account(
    val id: String,
    val email: String?,
    val firstName: String?,
    val lastName: String?,
) {
    /**
     * If the joined names are blank, for example both null or both "", the email is used, or ""
     * when the email is null.
     */
    val displayName: String
        get() = listOfNotNull(firstName, lastName).joinToString(" ").ifBlank { email.orEmpty() }
}
