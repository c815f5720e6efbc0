package com.bravivel.attendance

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// 메시지 템플릿 (message_templates)
@Serializable
data class MessageTemplate(
    val id: String? = null,
    @SerialName("owner_id") val ownerId: String? = null,
    val title: String,
    val content: String,
    @SerialName("is_default") val isDefault: Boolean = false
)
