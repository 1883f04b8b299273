/*
 * An application plugin that logs one info line per sent response through AppLogger, for example
 * "I/Request: GET /api/network-logs -> 200". It is built once and handed out by plugin().
 */
package app.relay

import ge.devtool.app.storage.AppLogger
import io.ktor.server.application.ApplicationPlugin
import io.ktor.server.application.createApplicationPlugin
import io.ktor.server.application.hooks.ResponseSent
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path

object RequestLogPlugin {
    private val plugin = createApplicationPlugin("RequestLog") {
        on(ResponseSent) { call ->
            AppLogger.i("Request", "${call.request.httpMethod.value} ${call.request.path()} -> ${call.response.status()?.value}")
        }
    }

    fun plugin(): ApplicationPlugin<Unit> = plugin
}
