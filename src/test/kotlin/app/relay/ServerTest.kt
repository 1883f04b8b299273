/*
 * Starts a real server on free ports to check that every extra port is served. It also captures
 * stderr to check that the request log writes exactly one line per call.
 */
package app.relay

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URI
import kotlin.test.Test
import kotlin.test.assertEquals
import io.ktor.client.request.get

class ServerTest {
    /**
     * Binding port 0 yields a free port, which is released at once so the server can take it.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    private fun status(port: Int): Int =
        (URI("http://127.0.0.1:$port/api/network-logs").toURL().openConnection() as HttpURLConnection).responseCode

    @Test
    fun `server answers on its port and each extra port`() {
        val port = freePort()
        val extra = freePort()
        val server = ServerLauncher.createServer(port, listOf(extra)).start(wait = false)
        try {
            assertEquals(200, status(port))
            assertEquals(200, status(extra))
        } finally {
            server.stop(0, 0)
        }
    }

    @Test
    fun `each answered call is logged once`() {
        val captured = ByteArrayOutputStream()
        val stderr = System.err
        // AppLogger writes to System.err, so swapping the stream captures the log; the finally
        // block restores it even when the test fails.
        System.setErr(PrintStream(captured, true))
        try {
            relayTest { client.get("/api/network-logs") }
        } finally {
            System.setErr(stderr)
        }
        val lines = captured.toString().lines().filter { it.contains("GET /api/network-logs") }
        assertEquals(listOf("I/Request: GET /api/network-logs -> 200"), lines)
    }
}
