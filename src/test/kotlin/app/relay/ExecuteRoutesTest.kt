/*
 * Drives /api/execute end to end. The test opens /ws as the desktop, posts a request concurrently,
 * reads the relayed frame, sends a malformed frame and then a reply with the same id, and checks
 * that the HTTP answer is the reply payload. A second case checks the 503 body when no desktop is
 * connected.
 */
package app.relay

import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlin.test.Test
import kotlin.test.assertEquals

class ExecuteRoutesTest {
    @Test
    fun `a request is relayed to the desktop and answered with its reply`() = relayTest {
        val desktop = createClient { install(WebSockets) }
        desktop.webSocket("/ws") {
            val answer = async {
                // The server may not hold the session yet when the socket opens.
                var response: HttpResponse
                // Retries every 20 ms while the answer is 503; without this, a post that races the
                // socket setup would fail the test.
                do {
                    response = client.postJson("/api/execute", """{"action":"ping"}""")
                    if (response.status == HttpStatusCode.ServiceUnavailable) delay(20)
                } while (response.status == HttpStatusCode.ServiceUnavailable)
                response
            }
            // The first frame the desktop receives is the relay request, whose fresh id the reply
            // must echo to complete the waiting post.
            val request = AppJson.json().decodeFromString<RelayRequest>((incoming.receive() as Frame.Text).readText())
            assertEquals("""{"action":"ping"}""", request.payload.toString())
            // A malformed frame is logged and the session goes on reading.
            send(Frame.Text("not json"))
            val reply = RelayRequest(request.id, buildJsonObject { put("result", JsonPrimitive("pong")) })
            send(Frame.Text(AppJson.json().encodeToString(RelayRequest.serializer(), reply)))

            // The post completes only now, because relay was suspended until a reply with the
            // matching id arrived.
            val response = answer.await()
            assertEquals(HttpStatusCode.OK, response.status)
            assertEquals(reply.payload, AppJson.json().parseToJsonElement(response.bodyAsText()))
        }
    }

    @Test
    fun `execute answers 503 with no desktop connected`() = relayTest {
        val response = client.postJson("/api/execute", """{"action":"ping"}""")
        assertEquals(HttpStatusCode.ServiceUnavailable, response.status)
        assertEquals("""{"error":"No desktop client connected"}""", AppJson.json().parseToJsonElement(response.bodyAsText()).toString())
    }
}
