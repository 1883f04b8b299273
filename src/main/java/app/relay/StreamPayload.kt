/*
 * messages() hands out the list that the serializer fills from the messages key.
 */
package app.relay

import ge.devtool.app.model.NetworkStreamMessage
import kotlinx.serialization.Serializable

/**
 * The body of POST /api/network-streams: {"messages":[...]}.
 */
@Serializable
class StreamPayload(private val messages: List<NetworkStreamMessage>) {
    fun messages(): List<NetworkStreamMessage> = messages
}
