/*
 * Holds a user's profile decoded with kotlinx.serialization, with snake_case keys for the premium
 * fields.
 */
package com.bravivel.attendance

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property has a default, so decoding still works when a key is absent, and isPremium then
 * reads false.
 */
@Serializable
data class UserProfile(
    val id: String? = null,
    val email: String? = null,
    @SerialName("is_premium") val isPremium: Boolean = false,
    @SerialName("premium_plan") val premiumPlan: String? = null
)
