package com.bravivel.attendance

import android.content.Context
import android.os.Binder
import android.telephony.SmsManager
import com.android.internal.telephony.ISms
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.realtime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowServiceManager
import java.lang.reflect.Proxy
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.runBlocking

@RunWith(RobolectricTestRunner::class)
class SmsRelayServiceTest {

    private val context = RuntimeEnvironment.getApplication()

    /** The phone's SMS service, which SmsManager.divideMessage asks for the subscription: one GSM SIM. */
    private fun installSmsService() {
        val binder = Binder()
        // Each ISms call is answered by its return type: ints give 1, booleans give false, and
        // anything else gets the binder itself.
        val sms = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ISms::class.java)) { _, method, _ ->
            when (method.returnType) { Int::class.javaPrimitiveType -> 1; Boolean::class.javaPrimitiveType -> false; else -> binder }
        } as ISms
        binder.attachInterface(sms, ISms::class.java.name)
        // Registered under the name isms, where SMS service lookups find it. It has to be in place
        // before the relay sends.
        ShadowServiceManager.addBinderService("isms", ISms::class.java, sms)
    }

    @Test
    fun subInsertOfTheOwnerTextsTheParentWithTheFilledTemplate() {
        installSmsService()
        val owner = StandIn.signIn("relay-${UUID.randomUUID()}@academy.test")
        // commit() writes synchronously, so 해피수학 is stored before the service reads it to fill
        // {학원명}.
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putString("academy_name", "해피수학").commit()
        StandIn.insert("students", Student(id = "kim-$owner", name = "김철수", parentPhone = "01011112222", lastFourDigits = "2222"))
        StandIn.insert("students", Student(id = "lee-$owner", name = "이영희", parentPhone = "01033334444", lastFourDigits = "4444"))
        // 박민수 has an empty parentPhone, which makes his send fail below.
        StandIn.insert("students", Student(id = "park-$owner", name = "박민수", parentPhone = "", lastFourDigits = "0000"))
        // Longer than one SMS of Korean text (70 characters), so it goes as two parts.
        val notice = "내일은 휴원입니다. ".repeat(8)
        StandIn.insert("message_templates", MessageTemplate(ownerId = owner, title = "하원", content = "[{학원명}] {이름} {시간} 하원 $notice"))

        // start() only records the intent in Robolectric. Building the service from that intent
        // runs onCreate, which must post a foreground notification.
        SmsRelayService.start(context)
        val started = shadowOf(context).nextStartedService
        val service = Robolectric.buildService(SmsRelayService::class.java, started).create().get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        StandIn.waitFor("relay channel joined") {
            SupabaseClient.client.realtime.subscriptions.values.any { it.status.value == RealtimeChannel.Status.SUBSCRIBED }
        }

        val sms = shadowOf(SmsManager.getDefault())
        // Clears earlier sends, so the waits below see only this test's texts.
        sms.clearLastSentMultipartTextMessageParams()
        // Rows that must send nothing come first: the relay handles rows in order, so a text
        // for any of them would show before the one for 이영희.
        StandIn.insert("attendance", Attendance(ownerId = owner, studentId = "kim-$owner", studentName = "김철수", source = "main"))
        // Owner "other" is not the signed-in user, so the relay must skip this row even though the
        // student belongs to the owner.
        StandIn.insert("attendance", Attendance(ownerId = "other", studentId = "kim-$owner", studentName = "김철수", source = "sub"))
        // A parent without a phone number can't be texted; the failure is logged.
        StandIn.insert("attendance", Attendance(ownerId = owner, studentId = "park-$owner", studentName = "박민수", source = "sub"))
        StandIn.insert("attendance", Attendance(ownerId = owner, studentId = "lee-$owner", studentName = "이영희", type = "하원", source = "sub"))
        // The first send must be the one for 이영희, because none of the rows before it sends
        // anything.
        StandIn.waitFor("an SMS") { sms.lastSentMultipartTextMessageParams != null }
        // The expected {시간} is the current time in HH:mm.
        val time = SimpleDateFormat("HH:mm", Locale.KOREA).format(Date())
        assertEquals("01033334444", sms.lastSentMultipartTextMessageParams.destinationAddress)
        // The filled text is longer than 70 characters, so it goes as two parts, and joined
        // together they give the whole message.
        assertEquals(2, sms.lastSentMultipartTextMessageParams.parts.size)
        assertEquals("[해피수학] 이영희 $time 하원 $notice", sms.lastSentMultipartTextMessageParams.parts.joinToString(""))
        // Exactly one log line under the tag: the failure for 박민수. The skipped rows log nothing.
        assertEquals(listOf("Attendance SMS for student park-$owner failed"), ShadowLog.getLogsForTag("SmsRelayService").map { it.msg })

        // Without the owner's template of that type, the built-in text is sent.
        StandIn.insert("attendance", Attendance(ownerId = owner, studentId = "kim-$owner", studentName = "김철수", source = "sub"))
        // This row sets no type, and the owner has only a 하원 template, so the built-in 등원 text
        // goes out in one part.
        StandIn.waitFor("the built-in text") { sms.lastSentMultipartTextMessageParams.destinationAddress == "01011112222" }
        assertEquals(listOf("[해피수학]\n김철수 학생이 ${time}에 등원 하였습니다."), sms.lastSentMultipartTextMessageParams.parts)

        SmsRelayService.stop(context)
        // stop() must stop the same component that start() started.
        assertEquals(started.component, shadowOf(context).nextStoppedService.component)
    }

    @Test
    fun withoutASignedInUserNothingSubscribes() {
        // The client is shared by all tests, so the session from an earlier sign-in would
        // otherwise still be active.
        runBlocking { SupabaseClient.client.auth.clearSession() }
        val channels = SupabaseClient.client.realtime.subscriptions.size

        Robolectric.buildService(SmsRelayService::class.java).create()
        Thread.sleep(300) // the subscription, if any, would be made on an IO thread

        // Comparing with the count before, rather than with zero, allows for channels left over
        // from other tests.
        assertEquals(channels, SupabaseClient.client.realtime.subscriptions.size)
    }
}
