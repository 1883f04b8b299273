/*
 * Tests the network log and stream routes and the stores behind them. The cases cover posting,
 * listing, writing to the file and clearing transactions, 400 handling, stream message ordering,
 * the 200-entry cap, host exclusion and recording, and the network plugin gate. Some cases call
 * the stores directly without starting a server.
 */
package app.relay

import ge.devtool.app.InterceptorClient
import ge.devtool.app.NetworkLogStore
import ge.devtool.app.NetworkStreamStore
import ge.devtool.app.model.NetworkTransaction
import ge.devtool.app.storage.AppPaths
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class NetworkLogRoutesTest {
    /**
     * The stores are global objects, so each test starts from empty state; otherwise entries from
     * one case would leak into the next.
     */
    @BeforeTest
    fun reset() = resetStores()

    private fun transaction(id: String, url: String = "https://api.example.com/items") =
        NetworkTransaction(id = id, method = "GET", url = url, timestamp = 1L)

    private fun transactionJson(id: String) =
        """{"id":"$id","method":"GET","url":"https://api.example.com/items","timestamp":1}"""

    private fun streamJson(vararg messages: String) = """{"messages":[${messages.joinToString(",")}]}"""

    /**
     * data is "d" plus the sequence, for example "d3" for sequence 3.
     */
    private fun message(id: String, kind: String, sequence: Long) =
        """{"transactionId":"$id","kind":"$kind","sequence":$sequence,"data":"d$sequence"}"""

    @Test
    fun `a logged transaction is listed with its run context, written to the file, and cleared`() = relayTest {
        // The current run context is stamped onto each transaction logged while it is set, as the
        // listing below expects.
        RunContextHolder.setCurrent(RunContextHolder.RunContext("run-1", null, "flow-1", "Login", 2))
        val posted = client.post("/api/network-logs") {
            header("X-DevScenario-Interceptor", "android/1.2.3")
            contentType(ContentType.Application.Json)
            setBody(transactionJson("t1"))
        }
        assertEquals(HttpStatusCode.NoContent, posted.status)
        // The interceptor header "android/1.2.3" is split at the slash into a name and a version.
        assertEquals(InterceptorClient("android", "1.2.3"), NetworkLogStore.interceptorClient.value)

        val listed = AppJson.json().decodeFromString<List<NetworkTransaction>>(client.get("/api/network-logs").bodyAsText())
        assertEquals(listOf(transaction("t1").copy(runId = "run-1", flowId = "flow-1", flowName = "Login", stepIndex = 2)), listed)
        val deadline = System.currentTimeMillis() + 5_000
        // Writing to the file may trail the response, so the test polls every 20 ms for up to 5 s
        // until the run id appears.
        while (!AppPaths.networkLog().let { it.exists() && it.readText().contains("\"run-1\"") }) {
            check(System.currentTimeMillis() < deadline) { "the line never reached the log file" }
            Thread.sleep(20)
        }

        client.postJson("/api/network-streams", streamJson(message("t1", "event", 1)))
        // Clearing the log also drops stream messages, as the stream posted for t1 just before
        // shows.
        assertEquals(HttpStatusCode.NoContent, client.delete("/api/network-logs").status)
        assertEquals("[]", client.get("/api/network-logs").bodyAsText())
        assertTrue(NetworkStreamStore.streams.value.isEmpty())
    }

    @Test
    fun `bad bodies get 400 and change nothing`() = relayTest {
        val log = client.postJson("/api/network-logs", """{"id":"t1"}""")
        assertEquals(HttpStatusCode.BadRequest, log.status)
        // A transaction that lacks method, url and timestamp is rejected with a bare message, and
        // nothing is stored.
        assertEquals("Invalid payload", log.bodyAsText())
        assertTrue(NetworkLogStore.getTransactions().isEmpty())

        // messages must be an array, so a string fails decoding.
        val stream = client.postJson("/api/network-streams", """{"messages":"none"}""")
        assertEquals(HttpStatusCode.BadRequest, stream.status)
        assertTrue(NetworkStreamStore.streams.value.isEmpty())
    }

    @Test
    fun `stream messages keep rising sequences of logged transactions and a closed message`() = relayTest {
        NetworkLogStore.addTransaction(transaction("t1"))
        val response = client.postJson(
            "/api/network-streams",
            streamJson(
                message("t1", "event", 1),
                message("t1", "event", 3),
                message("t1", "frame", 2),
                message("unknown", "event", 1),
                message("t1", "closed", 4),
            ),
        )
        assertEquals(HttpStatusCode.NoContent, response.status)
        val streams = NetworkStreamStore.streams.value
        // Only the logged t1 gets a stream. Its events keep sequences 1 and 3, closed holds 4, and
        // the message for the unknown id leaves no entry.
        assertEquals(setOf("t1"), streams.keys)
        assertEquals(listOf(1L, 3L), streams.getValue("t1").events.map { it.sequence })
        assertEquals(4L, streams.getValue("t1").closed?.sequence)
    }

    @Test
    fun `the store keeps the last 200 and replaces a known id in place`() {
        (1..201).forEach { NetworkLogStore.addTransaction(transaction("t$it")) }
        // Adding 201 transactions drops t1, so t2 comes first. Re-adding t5 replaces it in place
        // at index 3 (t2, t3, t4, t5) instead of appending, and the size stays 200.
        NetworkLogStore.addTransaction(transaction("t5", url = "https://api.example.com/changed"))
        val kept = NetworkLogStore.getTransactions()
        assertEquals(200, kept.size)
        assertEquals("t2", kept.first().id)
        assertEquals("https://api.example.com/changed", kept[3].url)
    }

    @Test
    fun `excluded hosts and recording off keep transactions out`() {
        // t1's host is excluded, and t3 arrives after recording is turned off, so only t2 is kept.
        NetworkLogStore.setExcludedHosts(setOf("skip.example.com"))
        NetworkLogStore.addTransaction(transaction("t1", url = "https://skip.example.com/a"))
        NetworkLogStore.addTransaction(transaction("t2", url = "https://keep.example.com/a"))
        NetworkLogStore.setRecording(false)
        NetworkLogStore.addTransaction(transaction("t3"))
        assertEquals(listOf("t2"), NetworkLogStore.getTransactions().map { it.id })
    }

    @Test
    fun `network routes answer 403 while the plugin is off`() = relayTest {
        // The lambda reports every plugin id except network as enabled, which closes the network
        // gate.
        PluginGate.setStore(StringFilter { it != "network" })
        val expected = AppJson.json().encodeToString(PluginGate.disabledPluginError("network"))
        // Every tagged network path answers the same 403 body, and the check below shows that no
        // transaction got through.
        listOf("/api/network-logs", "/api/network-streams", "/api/network-mocks", "/api/process").forEach { path ->
            val response = client.postJson(path, transactionJson("t1"))
            assertEquals(HttpStatusCode.Forbidden, response.status, path)
            assertEquals(AppJson.json().parseToJsonElement(expected), AppJson.json().parseToJsonElement(response.bodyAsText()))
        }
        assertTrue(NetworkLogStore.getTransactions().isEmpty())
        // Untagged routes stay open.
        assertEquals(HttpStatusCode.ServiceUnavailable, client.postJson("/api/execute", "{}").status)
    }
}
