package app.relay

import kotlinx.serialization.json.JsonElement

/**
 * A field read by a JsonFieldAccessor.
 */
data class ResolvedField(val key: String, val value: JsonElement?)
