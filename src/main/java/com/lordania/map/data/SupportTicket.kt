/*
 * Holds a support ticket summary with optional code and update time.
 */
package com.lordania.map.data

import java.time.OffsetDateTime

data class SupportTicket(val id: String, val code: String?, val subject: String, val status: String, val updatedAt: OffsetDateTime?)
