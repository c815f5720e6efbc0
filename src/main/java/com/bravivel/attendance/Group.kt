/*
 * Serializable named group whose id, ownerId and createdAt may be absent and then decode as null.
 */
package com.bravivel.attendance

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Group(
    val id: String? = null,
    @SerialName("owner_id") val ownerId: String? = null,
    val name: String,
    @SerialName("created_at") val createdAt: String? = null
)
