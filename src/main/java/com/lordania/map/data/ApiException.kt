/*
 * Carries an API error message, a numeric status that defaults to 0, and an optional code.
 */
package com.lordania.map.data

class ApiException(
    message: String,
    val status: Int = 0,
    val code: String? = null,
) : Exception(message)
