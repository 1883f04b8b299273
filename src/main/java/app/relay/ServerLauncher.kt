/*
 * Builds, without starting, an embedded Netty server that runs AppModule's setup. It listens on
 * the loopback address on the main port plus each extra port.
 */
package app.relay

import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.EngineConnectorBuilder
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine

object ServerLauncher {

    fun createServer(
        port: Int,
        extraPorts: List<Int> = emptyList()
    ): EmbeddedServer<NettyApplicationEngine, NettyApplicationEngine.Configuration> {
        return embeddedServer(
            factory = Netty,
            configure = {
                configureConnectors(port, extraPorts, this)
            },
            module = {
                AppModule.installPlugins(this)
            }
        )
    }

    /**
     * Adds one connector per port, main port first; a port repeated in extraPorts gets its own
     * connector again.
     */
    private fun configureConnectors(
        port: Int,
        extraPorts: List<Int>,
        configuration: NettyApplicationEngine.Configuration
    ) {
        (listOf(port) + extraPorts).forEach { currentPort ->
            configuration.connectors.add(
                EngineConnectorBuilder().apply {
                    host = "127.0.0.1"
                    this.port = currentPort
                }
            )
        }
    }
}
