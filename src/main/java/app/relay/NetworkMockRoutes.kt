/*
 * Exposes HTTP endpoints that list, create, update and delete network mocks held in the shared
 * NetworkMockStore, all under one path prefix. Each handler reads or changes the store directly.
 * POST and PUT parse the request body, and answer 400 with the exception message when parsing
 * fails.
 */
package app.relay

import ge.devtool.app.NetworkMockStore
import ge.devtool.app.model.NetworkMock
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route

// Registers the network mock CRUD endpoints under /api/network-mocks.
fun Route.networkMockRoutes() {
    route("/api/network-mocks") {
        installNetworkMockRoutes()
    }
}

private fun Route.installNetworkMockRoutes() {
    RouteTagger.tag(this, "network")

    get {
        call.respond(NetworkMockStore.currentMocks)
    }

    post {
        // Only the body parsing runs inside runCatching, so a malformed payload becomes a 400
        // response instead of an unhandled exception.
        runCatching { call.receive<NetworkMock>() }
            .onSuccess { mock ->
                NetworkMockStore.add(mock)
                // The status is set before respond, so the echoed mock is sent with 201 instead of
                // the default 200.
                call.response.status(HttpStatusCode.Created)
                call.respond(mock)
            }
            .onFailure { e ->
                call.response.status(HttpStatusCode.BadRequest)
                call.respond("Invalid payload: ${e.message}")
            }
    }

    put("/{id}") {
        runCatching { call.receive<NetworkMock>() }
            .onSuccess { mock ->
                NetworkMockStore.update(mock)
                call.response.status(HttpStatusCode.OK)
                call.respond(mock)
            }
            .onFailure { e ->
                call.response.status(HttpStatusCode.BadRequest)
                call.respond("Invalid payload: ${e.message}")
            }
    }

    delete("/{id}") {
        val id = call.parameters["id"]
        // With no id, the handler answers 400 and returns early, so the store is never touched.
        if (id == null) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond("Missing id")
            return@delete
        }
        NetworkMockStore.remove(id)
        call.respond(HttpStatusCode.NoContent)
    }

    // This delete has no id segment, so it removes every mock at once.
    delete {
        NetworkMockStore.clear()
        call.respond(HttpStatusCode.NoContent)
    }
}
