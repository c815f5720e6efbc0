// Supabase stand-in: a small in-memory server for this machine, replacing the Supabase server that
// can't be had here. It serves what the app's supabase-kt client sends: Auth password sign-in,
// Postgrest select / insert / update / delete with eq filters, and Realtime INSERT events over the
// Phoenix channel protocol (vsn 2.0.0). It listens where src/main/resources/supabase.properties points.
package supabase.stub

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.header
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.net.URI
import java.time.Instant
import java.util.Base64
import java.util.Properties
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

private val tables = mutableMapOf<String, MutableList<JsonObject>>()

/** A joined Realtime channel: its topic, join ref and postgres_changes configs with their ids. */
private class Subscription(val session: DefaultWebSocketServerSession, val topic: String, val joinRef: String?,
                           val changes: List<JsonObject>)

private val subscriptions = CopyOnWriteArrayList<Subscription>()
private var nextChangeId = 1

fun main() = startSupabaseStub(wait = true)

fun startSupabaseStub(wait: Boolean) {
    val settings = Properties().apply {
        Subscription::class.java.getResourceAsStream("/supabase.properties")!!.use { load(it) }
    }
    val url = URI(settings.getProperty("url"))
    embeddedServer(CIO, port = url.port, host = url.host) {
        install(WebSockets)
        routing {
            post("/auth/v1/token") { call.respondJson(session(Json.parseToJsonElement(call.receiveText()).jsonObject)) }
            get("/rest/v1/{table}") { call.respondJson(JsonArray(synchronized(tables) { call.matching().toList() })) }
            post("/rest/v1/{table}") {
                val body = Json.parseToJsonElement(call.receiveText())
                val rows = (body as? JsonArray ?: JsonArray(listOf(body))).map { row ->
                    val fields = row.jsonObject.toMutableMap()
                    if (fields["id"] == null || fields["id"] == JsonNull) fields["id"] = JsonPrimitive(UUID.randomUUID().toString())
                    JsonObject(fields)
                }
                synchronized(tables) { call.rows().addAll(rows) }
                rows.forEach { publishInsert(call.parameters["table"]!!, it) }
                call.respondRows(rows, HttpStatusCode.Created)
            }
            patch("/rest/v1/{table}") {
                val changes = Json.parseToJsonElement(call.receiveText()).jsonObject
                val updated = synchronized(tables) {
                    val rows = call.rows()
                    call.matching().map { old -> JsonObject(old + changes).also { rows[rows.indexOf(old)] = it } }
                }
                call.respondRows(updated, HttpStatusCode.OK)
            }
            delete("/rest/v1/{table}") {
                val removed = synchronized(tables) { call.matching().also { call.rows().removeAll(it) } }
                call.respondRows(removed, HttpStatusCode.OK)
            }
            webSocket("/realtime/v1/websocket") {
                try {
                    for (frame in incoming) {
                        if (frame is Frame.Text) onRealtimeMessage(Json.parseToJsonElement(frame.readText()).jsonArray)
                    }
                } finally {
                    subscriptions.removeAll { it.session == this }
                }
            }
        }
    }.start(wait)
}

/** A session for the email; the same email always gets the same user id. */
private fun session(credentials: JsonObject): JsonObject {
    // Only the email is read, so any password signs in. Supabase Auth rejects a wrong password.
    val email = credentials["email"]!!.jsonPrimitive.content
    val id = UUID.nameUUIDFromBytes(email.toByteArray()).toString()
    val exp = Instant.now().epochSecond + 3600
    fun part(json: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray())
    // The signature part is a fixed string. Real Supabase signs its access tokens.
    val token = part("""{"alg":"HS256","typ":"JWT"}""") + "." +
        part("""{"sub":"$id","email":"$email","role":"authenticated","exp":$exp}""") + ".stand-in"
    return buildJsonObject {
        put("access_token", token)
        put("token_type", "bearer")
        put("expires_in", 3600)
        put("refresh_token", UUID.randomUUID().toString())
        put("user", buildJsonObject { put("id", id); put("aud", "authenticated"); put("email", email) })
    }
}

private fun ApplicationCall.rows() = tables.getOrPut(parameters["table"]!!) { mutableListOf() }

/** The rows that every `column=eq.value` filter of the request matches. */
private fun ApplicationCall.matching(): List<JsonObject> {
    // Only eq. filters are applied, and other PostgREST operators and select= column lists are
    // ignored. PostgREST applies them.
    val filters = request.queryParameters.entries()
        .filter { it.value.first().startsWith("eq.") }
        .map { it.key to it.value.first().removePrefix("eq.") }
    return rows().filter { row -> filters.all { (column, value) -> (row[column] as? JsonPrimitive)?.content == value } }
}

private suspend fun ApplicationCall.respondJson(json: JsonElement, status: HttpStatusCode = HttpStatusCode.OK) =
    respondText(json.toString(), ContentType.Application.Json, status)

/** Rows come back only when the client asks for them with Prefer: return=representation. */
private suspend fun ApplicationCall.respondRows(rows: List<JsonObject>, status: HttpStatusCode) {
    if (request.header("Prefer")?.contains("return=representation") == true) respondJson(JsonArray(rows), status)
    else respondText("", status = if (status == HttpStatusCode.Created) status else HttpStatusCode.NoContent)
}

/** Phoenix messages are arrays: [join_ref, ref, topic, event, payload]. */
private suspend fun DefaultWebSocketServerSession.onRealtimeMessage(message: JsonArray) {
    val joinRef = message[0].jsonPrimitive.contentOrNull
    val ref = message[1]
    val topic = message[2].jsonPrimitive.content
    var response = JsonObject(emptyMap())
    when (message[3].jsonPrimitive.content) {
        "phx_join" -> {
            val config = message[4].jsonObject["config"]!!.jsonObject
            val changes = config["postgres_changes"]!!.jsonArray.map {
                JsonObject(it.jsonObject + ("id" to JsonPrimitive(synchronized(subscriptions) { nextChangeId++ })))
            }
            subscriptions.removeAll { it.session == this && it.topic == topic }
            subscriptions += Subscription(this, topic, joinRef, changes)
            response = buildJsonObject { put("postgres_changes", JsonArray(changes)) }
        }
        "phx_leave" -> subscriptions.removeAll { it.session == this && it.topic == topic }
        "heartbeat" -> {}
        else -> return
    }
    val payload = buildJsonObject { put("status", "ok"); put("response", response) }
    send(Frame.Text(buildJsonArray { add(message[0]); add(ref); add(topic); add("phx_reply"); add(payload) }.toString()))
}

/** Pushes an inserted row to each joined channel that listens to INSERTs on its table. */
private suspend fun publishInsert(table: String, record: JsonObject) {
    for (subscription in subscriptions) {
        // A change config's filter key is ignored, and only INSERTs are ever pushed. Supabase
        // Realtime honors filters and also sends UPDATE and DELETE events.
        val ids = subscription.changes.filter { change ->
            change["schema"]?.jsonPrimitive?.content == "public" &&
                (change["table"]?.jsonPrimitive?.contentOrNull ?: table) in listOf(table, "*") &&
                change["event"]?.jsonPrimitive?.content in listOf("INSERT", "*")
        }.map { it["id"]!! }
        if (ids.isEmpty()) continue
        val data = buildJsonObject {
            put("schema", "public")
            put("table", table)
            put("commit_timestamp", Instant.now().toString())
            put("type", "INSERT")
            put("columns", JsonArray(emptyList()))
            put("record", record)
        }
        val payload = buildJsonObject { put("ids", JsonArray(ids)); put("data", data) }
        val frame = buildJsonArray { add(subscription.joinRef); add(JsonNull); add(subscription.topic); add("postgres_changes"); add(payload) }
        subscription.session.send(Frame.Text(frame.toString()))
    }
}
