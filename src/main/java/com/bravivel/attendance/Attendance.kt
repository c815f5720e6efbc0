/*
 * Holds one student attendance entry that kotlinx.serialization converts to and from JSON.
 */
package com.bravivel.attendance

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys absent from the input fall back to the defaults below, so only studentId and studentName
 * are required.
 */
@Serializable
data class Attendance(
    val id: String? = null,
    @SerialName("owner_id") val ownerId: String? = null,
    @SerialName("student_id") val studentId: String,
    @SerialName("student_name") val studentName: String,
    @SerialName("sms_sent") val smsSent: Boolean = false,
    val type: String = "등원",
    val source: String = "main"
)
