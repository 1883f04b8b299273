/*
 * Puts the desktop relay behind HTTP. The request body is read as any JSON and handed to
 * DesktopRelay.relay, and the outcome becomes the status: 504 on timeout, 503 on null, otherwise
 * 200 with the reply payload.
 */
package app.relay

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

object ExecuteRoutes {
    /**
     * POST /api/execute relays its JSON body to the desktop client and answers with its reply.
     */
    fun registerRoutes(routing: Route, sessions: DesktopRelay) {
        routing.post("/api/execute") {
            val payload = call.receive<JsonElement>()
            val reply = try {
                sessions.relay(payload)
            } catch (e: TimeoutCancellationException) {
                call.respond(HttpStatusCode.GatewayTimeout, mapOf("error" to "Desktop client did not answer in time"))
                return@post
            }
            if (reply == null) {
                call.respond(HttpStatusCode.ServiceUnavailable, mapOf("error" to "No desktop client connected"))
            } else {
                // A reply without a payload answers with JSON null rather than an empty body.
                call.respond(reply.payload ?: JsonNull)
            }
        }
    }
}
