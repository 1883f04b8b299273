/*
 * Test helpers that return the shared global stores to their defaults between tests, start a test
 * application with the app's plugins installed, and post raw JSON strings to it.
 */
package app.relay

import ge.devtool.app.MockGroupStore
import ge.devtool.app.NetworkLogStore
import ge.devtool.app.NetworkMockStore
import ge.devtool.app.PickedMockRules
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication

/** Puts every shared store back to its starting state. */
fun resetStores() {
    PluginGate.setStore(AcceptAllFilter)
    RunContextHolder.clearCurrent()
    // Turns recording back on and empties the host exclusions, so one test's logging settings do
    // not carry over into the next.
    NetworkLogStore.setRecording(true)
    NetworkLogStore.setExcludedHosts(emptySet())
    NetworkLogStore.clear()
    NetworkMockStore.clear()
    MockGroupStore.clear()
    PickedMockRules.release(null)
}

/** An application joined as the server joins it. */
fun relayTest(block: suspend ApplicationTestBuilder.() -> Unit) = testApplication {
    application { AppModule.installPlugins(this) }
    block()
}

suspend fun HttpClient.postJson(path: String, json: String): HttpResponse = post(path) {
    // Without this header, Ktor would label a String body as plain text rather than JSON.
    contentType(ContentType.Application.Json)
    setBody(json)
}
