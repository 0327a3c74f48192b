/*
 * Holds one message in a support thread, flagged by staff.
 */
package com.lordania.map.data

import java.time.OffsetDateTime

data class SupportMessage(val id: String, val staff: Boolean, val body: String, val createdAt: OffsetDateTime?)
