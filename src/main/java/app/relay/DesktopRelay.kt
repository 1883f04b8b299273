/*
 * Carries JSON payloads to one desktop WebSocket session and routes its replies back by request
 * id. A newly connected session replaces any earlier one. relay registers a deferred under a fresh
 * UUID, sends the request frame and suspends on that deferred. completeRequest completes the
 * deferred whose id the reply carries; a reply whose id is not pending is ignored. A disconnect of
 * the current session completes every waiter with null.
 */
package app.relay

import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonElement
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration.Companion.seconds

/**
 * Holds the connected desktop session and the requests waiting for its replies.
 */
class DesktopRelay {
    private val session = AtomicReference<WebSocketSession?>(null)

    // A request completes with the desktop's reply, or with null when the desktop goes away.
    private val pending = ConcurrentHashMap<String, CompletableDeferred<RelayRequest?>>()

    fun onSessionConnected(session: WebSocketSession) {
        this.session.set(session)
    }

    fun onSessionDisconnected(session: WebSocketSession) {
        // Only the current session may clear state, so a replaced session that disconnects late
        // leaves the new session and its waiters alone.
        if (!this.session.compareAndSet(session, null)) return
        pending.values.forEach { it.complete(null) }
    }

    fun completeRequest(message: RelayRequest) {
        pending[message.id]?.complete(message)
    }

    /**
     * Sends the payload to the desktop and waits up to 30 s for its reply. Returns null when no
     * desktop is connected or it disconnects first; throws TimeoutCancellationException on timeout.
     */
    suspend fun relay(payload: JsonElement): RelayRequest? {
        val current = session.get() ?: return null
        val request = RelayRequest(UUID.randomUUID().toString(), payload)
        val reply = CompletableDeferred<RelayRequest?>()
        // The deferred is registered before the frame goes out, so a reply that arrives at once
        // still finds it.
        pending[request.id] = reply
        try {
            current.send(Frame.Text(AppJson.json().encodeToString(RelayRequest.serializer(), request)))
            return withTimeout(30.seconds) { reply.await() }
        } finally {
            pending.remove(request.id)
        }
    }
}
