/*
 * Keeps a foreground service running that listens for new rows in the attendance table and texts a
 * student's parent for each matching row. onCreate shows the persistent notification and then
 * opens a realtime channel for the signed-in user. Each insert whose source is "sub" and whose
 * owner is that user is passed to sendSmsForAttendance. That method reads the student and any
 * matching message template, fills in the placeholders and sends the SMS. onDestroy cancels the
 * coroutines and removes the channel from the shared client.
 */
package com.bravivel.attendance

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.realtime
import io.github.jan.supabase.realtime.postgresChangeFlow
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.serialization.json.jsonPrimitive

class SmsRelayService : Service() {

    /**
     * SupervisorJob keeps the scope alive when one child coroutine fails, so the collector and any
     * later work can still run.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val CHANNEL_ID = "sms_relay_channel"
    private val NOTIF_ID = 1001
    private val TAG = "SmsRelayService"
    /**
     * Stays null when no user is signed in, so onDestroy then has no channel to remove.
     */
    private var relayChannel: RealtimeChannel? = null

    companion object {
        /**
         * startForegroundService requires startForeground to be called soon after, which onCreate
         * does before any network work.
         */
        fun start(context: Context) {
            context.startForegroundService(Intent(context, SmsRelayService::class.java))
        }
        fun stop(context: Context) {
            context.stopService(Intent(context, SmsRelayService::class.java))
        }
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        startForeground(NOTIF_ID, buildNotification())
        subscribeToAttendance()
    }

    private fun subscribeToAttendance() {
        // With no signed-in user nothing is subscribed, yet the service stays in the foreground
        // with its notification.
        val userId = SupabaseClient.client.auth.currentUserOrNull()?.id ?: return
        scope.launch {
            try {
                val channel = SupabaseClient.client.realtime.channel("sms-relay-$userId")
                relayChannel = channel
                // The change flow is set up before subscribe() is called, so the insert listener
                // is part of the subscription.
                channel.postgresChangeFlow<PostgresAction.Insert>(schema = "public") {
                    table = "attendance"
                }.onEach { action ->
                    val record = action.record
                    // A row missing owner_id, source or student_id is skipped, while a missing
                    // type falls back to "등원".
                    val ownerIdValue = record["owner_id"]?.jsonPrimitive?.content ?: return@onEach
                    val source = record["source"]?.jsonPrimitive?.content ?: return@onEach
                    val studentId = record["student_id"]?.jsonPrimitive?.content ?: return@onEach
                    val type = record["type"]?.jsonPrimitive?.content ?: "등원"

                    // Only rows from the "sub" source that belong to this user trigger a message;
                    // for example, a row with another source, or another owner's row, is ignored.
                    if (source != "sub" || ownerIdValue != userId) return@onEach

                    sendSmsForAttendance(studentId, type, userId)
                }.launchIn(scope)
                channel.subscribe()
            } catch (e: Exception) {
                // Without the subscription nothing is relayed, so the service does not stay up.
                Log.e(TAG, "Subscribing to attendance failed", e)
                stopSelf()
            }
        }
    }

    /**
     * Any failure is caught below and logged, so one bad row does not stop the collector.
     */
    private suspend fun sendSmsForAttendance(studentId: String, type: String, ownerId: String) {
        try {
            val student = SupabaseClient.client.from("students")
                .select { filter { eq("id", studentId) } }
                .decodeList<Student>()
                .firstOrNull() ?: return

            // Only the first template whose title equals the type is used; with none, the default
            // for that type applies.
            val templates = SupabaseClient.client.from("message_templates")
                .select { filter { eq("owner_id", ownerId); eq("title", type) } }
                .decodeList<MessageTemplate>()

            val academy = getSharedPreferences("app_settings", MODE_PRIVATE)
                .getString("academy_name", "학원") ?: "학원"
            // Any type other than "등원" gets the second default wording.
            val defaultMsg = if (type == "등원")
                "[{학원명}]\n{이름} 학생이 {시간}에 등원 하였습니다."
            else
                "[{학원명}]\n{이름} 학생이 {시간}에 하원 하였습니다."

            // The time is the moment of sending, in 24-hour form, so a send at 2:05 pm fills {시간}
            // with "14:05".
            val msg = (templates.firstOrNull()?.content ?: defaultMsg)
                .replace("{학원명}", academy)
                .replace("{이름}", student.name)
                .replace("{시간}", SimpleDateFormat("HH:mm", Locale.KOREA).format(Date()))

            val smsManager = android.telephony.SmsManager.getDefault()
            // divideMessage splits long text into SMS-sized parts; no sent or delivery intents are
            // passed, so the outcome is not tracked.
            smsManager.sendMultipartTextMessage(student.parentPhone, null, smsManager.divideMessage(msg), null, null)
        } catch (e: Exception) {
            Log.e(TAG, "Attendance SMS for student $studentId failed", e)
        }
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID, "SMS 자동 발송",
            NotificationManager.IMPORTANCE_LOW
        ).apply { description = "서브폰 출결 SMS 자동 발송 서비스" }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    private fun buildNotification() = NotificationCompat.Builder(this, CHANNEL_ID)
        .setContentTitle("출결 SMS 대기 중")
        .setContentText("서브폰 등원/하원 시 자동으로 SMS를 발송합니다")
        .setSmallIcon(android.R.drawable.ic_dialog_info)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .build()

    override fun onDestroy() {
        // Cancelling the scope also stops the flow launched with launchIn.
        super.onDestroy(); scope.cancel()
        // The shared client keeps the channel, so a restarted service could not join it again.
        relayChannel?.let { runBlocking { SupabaseClient.client.realtime.removeChannel(it) } }
    }
    override fun onBind(intent: Intent?): IBinder? = null
    /**
     * START_STICKY has the system recreate the service after it is killed, which runs onCreate
     * again and resubscribes.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = START_STICKY
}
