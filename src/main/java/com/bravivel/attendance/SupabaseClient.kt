/*
 * Builds one process-wide Supabase client with Auth, Postgrest and Realtime installed, the first
 * time SupabaseClient is used.
 */
package com.bravivel.attendance

import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.MemoryCodeVerifierCache
import io.github.jan.supabase.auth.MemorySessionManager
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.realtime.Realtime
import java.util.Properties

/**
 * The one Supabase client of the app. Its URL and key come from supabase.properties.
 */
object SupabaseClient {
    private val settings = Properties().apply {
        // The !! makes the object's initialization throw if supabase.properties is not on the
        // classpath.
        SupabaseClient::class.java.getResourceAsStream("/supabase.properties")!!.use { load(it) }
    }

    val client = createSupabaseClient(settings.getProperty("url"), settings.getProperty("key")) {
        install(Auth) {
            // Sessions and PKCE code verifiers live only in memory, so a sign-in lasts until the
            // process ends.
            sessionManager = MemorySessionManager()
            codeVerifierCache = MemoryCodeVerifierCache()
        }
        install(Postgrest)
        install(Realtime)
    }
}
