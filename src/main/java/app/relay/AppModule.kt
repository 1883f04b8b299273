/*
 * Sets up the Ktor application by installing request logging, JSON content negotiation, WebSockets
 * and routing, in that order. One DesktopRelay is created with this object and kept for the life
 * of the process. The same relay instance goes to both the execute and the WebSocket route groups,
 * so both work against one shared relay state.
 */
package app.relay

import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.contentnegotiation.ContentNegotiationConfig
import io.ktor.server.routing.Routing
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlin.time.Duration.Companion.seconds

object AppModule {
    /**
     * getSessions returns this exact instance rather than a new one.
     */
    private val sessions = DesktopRelay()

    fun getSessions(): DesktopRelay = sessions

    fun installPlugins(application: Application) {
        application.install(RequestLogPlugin.plugin())
        application.install(ContentNegotiation) {
            configureContentNegotiation(this)
        }
        application.install(WebSockets) {
            configureWebSockets(this)
        }
        application.routing {
            configureRouting(this)
        }
    }

    private fun configureJson(builder: JsonBuilder) {
        builder.prettyPrint = true
        builder.isLenient = true
    }

    private fun configureContentNegotiation(config: ContentNegotiationConfig) {
        // Starts from AppJson.json() settings and adds pretty printing and lenient parsing for
        // HTTP bodies only; the WebSocket route decodes with AppJson.json() directly.
        config.json(
            Json(AppJson.json()) {
                configureJson(this)
            }
        )
    }

    private fun configureWebSockets(options: WebSockets.WebSocketOptions) {
        // Ping period and timeout are both 15 seconds, so a peer that stops answering pings is
        // closed after roughly that long.
        options.pingPeriodMillis = 15.seconds.inWholeMilliseconds
        options.timeoutMillis = 15.seconds.inWholeMilliseconds
        // 16 * 1024 * 1024 = 16,777,216 bytes is the largest frame accepted.
        options.maxFrameSize = 16 * 1024 * 1024L
        // Outgoing frames stay unmasked, as the WebSocket protocol expects from a server.
        options.masking = false
    }

    private fun configureRouting(router: Routing) {
        ExecuteRoutes.registerRoutes(router, sessions)
        WebSocketRoutes.registerWebSocket(router, sessions)
        router.networkLogRoutes()
        router.networkStreamRoutes()
        router.networkMockRoutes()
        ProcessRoutes.processRoutes(router)
    }
}
