package com.bravivel.attendance

import android.os.Looper
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import supabase.stub.startSupabaseStub

/** Test helpers: the Supabase stand-in (started once unless one already listens), sign-in, waiting. */
object StandIn {
    init {
        try {
            startSupabaseStub(wait = false)
        } catch (e: Exception) {
            // Unless a stand-in started by the README command already listens there.
            if (generateSequence<Throwable>(e) { it.cause }.none { it is java.net.BindException }) throw e
        }
    }

    /** Signs in through the app's own client and returns the user's id. */
    fun signIn(email: String): String = runBlocking {
        SupabaseClient.client.auth.signInWith(Email) { this.email = email; password = "secret" }
        SupabaseClient.client.auth.currentUserOrNull()!!.id
    }

    fun templates(ownerId: String) = runBlocking {
        SupabaseClient.client.from("message_templates")
            .select { filter { eq("owner_id", ownerId) } }.decodeList<MessageTemplate>()
    }

    inline fun <reified T : Any> insert(table: String, row: T) {
        runBlocking { SupabaseClient.client.from(table).insert(row) }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    fun waitFor(what: String, condition: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }
}
