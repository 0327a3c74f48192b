/*
 * Holds one quote's availability and pricing; only unavailableReason and oldAmount may be null.
 */
package com.lordania.map.data

data class Quote(
    val available: Boolean,
    val unavailableReason: String?,
    val nights: Int,
    val total: Double,
    val oldAmount: Double?,
    val discountPercent: Double,
    val currency: String,
)
