/*
 * Exposes HTTP endpoints for recording captured network traffic under /api/network-logs and
 * /api/network-streams, both tagged "network". A POST to either path first records the
 * X-DevScenario-Interceptor header and then parses the body. A valid body is handed to a recorder
 * or store and answered with 204, and an unparseable one is logged and answered with 400. Logs
 * also support GET to list the stored transactions and DELETE to clear them.
 */
package app.relay

import ge.devtool.app.NetworkLogStore
import ge.devtool.app.NetworkStreamStore
import ge.devtool.app.model.NetworkTransaction
import ge.devtool.app.storage.AppLogger
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route

fun Route.networkLogRoutes() {
    route("/api/network-logs") { installNetworkLogRoutes() }
}

fun Route.networkStreamRoutes() {
    route("/api/network-streams") { installNetworkStreamRoutes() }
}

private fun Route.installNetworkLogRoutes() {
    RouteTagger.tag(this, "network")
    post {
        // The header is recorded before the body is parsed, so even rejected payloads record it;
        // an absent header passes null.
        ScenarioRecorder.recordInterceptorClient(call.request.headers["X-DevScenario-Interceptor"])
        // runCatching sends any deserialization exception to the 400 branch instead of failing the
        // request.
        runCatching { call.receive<NetworkTransaction>() }
            .onSuccess { transaction ->
                ScenarioRecorder.logTransaction(transaction)
                call.respond(HttpStatusCode.NoContent)
            }
            .onFailure { error ->
                AppLogger.w("NetworkLogRoutes", "Invalid payload", error)
                // The status is set first so that the plain-text body that follows goes out as
                // 400.
                call.response.status(HttpStatusCode.BadRequest)
                call.respond("Invalid payload")
            }
    }

    get { call.respond(NetworkLogStore.getTransactions()) }

    delete {
        NetworkLogStore.clear()
        call.respond(HttpStatusCode.NoContent)
    }
}

private fun Route.installNetworkStreamRoutes() {
    RouteTagger.tag(this, "network")
    post {
        // Unlike the log route, this route records the header through NetworkLogStore rather than
        // ScenarioRecorder.
        NetworkLogStore.recordInterceptorClient(call.request.headers["X-DevScenario-Interceptor"])
        runCatching { call.receive<StreamPayload>() }
            .onSuccess { payload ->
                NetworkStreamStore.appendMessages(payload.messages())
                call.respond(HttpStatusCode.NoContent)
            }
            .onFailure { error ->
                AppLogger.w("NetworkLogRoutes", "Invalid payload", error)
                call.response.status(HttpStatusCode.BadRequest)
                call.respond("Invalid payload")
            }
    }
}
