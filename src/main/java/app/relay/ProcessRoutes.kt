/*
 * Registers /api/process behind the network plugin gate, so it answers 403 while that plugin is
 * off. Each parsed request is handed to ScenarioRecorder.resolveRequest.
 */
package app.relay

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.ktor.server.routing.route

object ProcessRoutes {
    /**
     * POST /api/process resolves an intercepted request against the mock rules.
     */
    fun processRoutes(routing: Route) {
        routing.route("/api/process") {
            RouteTagger.tag(this, "network")
            post {
                val interceptor = call.request.headers["X-DevScenario-Interceptor"]
                // The interceptor field is @Transient and is never read from JSON, so the header
                // is copied in here. A failure to read the body becomes 400 with the exception's
                // message.
                runCatching { call.receive<RequestInfo>().copy(interceptor = interceptor) }
                    .onSuccess { info -> call.respond(ScenarioRecorder.resolveRequest(info)) }
                    .onFailure { e ->
                        call.response.status(HttpStatusCode.BadRequest)
                        call.respond("Invalid payload: ${e.message}")
                    }
            }
        }
    }
}
