/*
 * Serves the /ws endpoint. Each connecting client is registered with the shared DesktopRelay.
 * Every text frame is decoded as a RelayRequest and passed to completeRequest, and the session is
 * unregistered when the frame loop ends.
 */
package app.relay

import ge.devtool.app.storage.AppLogger
import io.ktor.server.routing.Route
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.serialization.decodeFromString

object WebSocketRoutes {

    fun registerWebSocket(
        routing: Route,
        sessions: DesktopRelay
    ) {
        routing.webSocket("/ws") {
            AppLogger.i("WebSocketRoute", "desktop client connected")
            sessions.onSessionConnected(this)
            try {
                for (frame in incoming) {
                    // Non-text frames, such as binary ones, are skipped.
                    if (frame is Frame.Text) {
                        val text = frame.readText()
                        try {
                            val message = AppJson.json().decodeFromString<RelayRequest>(text)
                            sessions.completeRequest(message)
                        } catch (error: Exception) {
                            // A frame that fails to decode, or whose completion throws, is logged
                            // and skipped, so one bad message does not close the socket.
                            AppLogger.e("WebSocketRoute", "failed to parse WebSocket message", error)
                        }
                    }
                }
            } finally {
                // Runs whether incoming ends normally or with an error, so the disconnect is
                // always reported.
                AppLogger.i("WebSocketRoute", "desktop client disconnected")
                // this@webSocket is the session itself, the same object given to
                // onSessionConnected.
                sessions.onSessionDisconnected(this@webSocket)
            }
        }
    }
}
