package com.bravivel.attendance

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// 학생 데이터 모델
@Serializable
data class Student(
    val id: String? = null,
    @SerialName("owner_id") val ownerId: String? = null,
    val name: String,
    @SerialName("parent_phone") val parentPhone: String,
    @SerialName("last_four_digits") val lastFourDigits: String,
    @SerialName("class_name") val className: String? = null,
    val memo: String? = null,
    @SerialName("group_id") val groupId: String? = null
)
