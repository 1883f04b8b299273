/*
 * Gates routes by plugin id with a route-scoped plugin; tag installs it with the id. PluginGate is
 * asked on every call rather than at install time, so turning a plugin off or on takes effect on
 * the next request. The 403 carries PluginGate's error body for that id.
 */
package app.relay

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.createRouteScopedPlugin
import io.ktor.server.response.respond
import io.ktor.server.routing.Route

object RouteTagger {
    class Config {
        var pluginId: String = ""
    }

    private val gate = createRouteScopedPlugin("PluginGate", ::Config) {
        val pluginId = pluginConfig.pluginId
        onCall { call ->
            if (!PluginGate.isPluginEnabled(pluginId)) {
                call.respond(HttpStatusCode.Forbidden, PluginGate.disabledPluginError(pluginId))
            }
        }
    }

    /**
     * Tags the route with a plugin id: it and every route under it answer 403 while that plugin
     * is disabled.
     */
    fun tag(route: Route, pluginId: String) {
        route.install(gate) { this.pluginId = pluginId }
    }
}
