/*
 * Checks that the row classes decode from JSON under their snake_case column names, and that
 * absent keys take the constructor defaults. Each class is decoded once from a minimal object and
 * once with every column shown here set, so a changed @SerialName or a lost default makes this
 * test fail.
 */
package com.bravivel.attendance

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test

class ModelsTest {

    @Test
    fun rowsDecodeUnderTheirColumnNamesWithTheirDefaults() {
        // Only student_id and student_name are given, so every other Attendance property needs a
        // default. Default Json throws when a field without a default is missing.
        assertEquals(
            Attendance(studentId = "s1", studentName = "김철수"),
            Json.decodeFromString<Attendance>("""{"student_id":"s1","student_name":"김철수"}""")
        )
        // Default Json also rejects unknown keys, so each key here must map to a property.
        assertEquals(
            Attendance("a1", "o1", "s1", "김철수", smsSent = true, type = "하원", source = "sub"),
            Json.decodeFromString<Attendance>(
                """{"id":"a1","owner_id":"o1","student_id":"s1","student_name":"김철수","sms_sent":true,"type":"하원","source":"sub"}"""
            )
        )
        assertEquals(Group(name = "초등부"), Json.decodeFromString<Group>("""{"name":"초등부"}"""))
        assertEquals(
            Group("g1", "o1", "초등부", "2026-03-01T09:00:00Z"),
            Json.decodeFromString<Group>("""{"id":"g1","owner_id":"o1","name":"초등부","created_at":"2026-03-01T09:00:00Z"}""")
        )
        assertEquals(
            Student("s1", "o1", "김철수", "01011112222", "2222", "A반", "메모", "g1"),
            Json.decodeFromString<Student>(
                """{"id":"s1","owner_id":"o1","name":"김철수","parent_phone":"01011112222","last_four_digits":"2222",
                   "class_name":"A반","memo":"메모","group_id":"g1"}"""
            )
        )
        // An empty object decodes, so every UserProfile property has a default.
        assertEquals(UserProfile(), Json.decodeFromString<UserProfile>("{}"))
        assertEquals(
            UserProfile("u1", "a@b.c", isPremium = true, premiumPlan = "yearly"),
            Json.decodeFromString<UserProfile>("""{"id":"u1","email":"a@b.c","is_premium":true,"premium_plan":"yearly"}""")
        )
    }
}
