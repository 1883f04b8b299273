package app.relay

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The frame on /ws, both ways: a request to the desktop and its reply share the id.
 */
@Serializable
data class RelayRequest(val id: String, val payload: JsonElement? = null)
